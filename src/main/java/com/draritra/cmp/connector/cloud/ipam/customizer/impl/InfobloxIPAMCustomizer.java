/*
 * Adapts Camel exchanges to Infoblox calls for every IPAM operation the producer dispatches. Each
 * method takes the in-message header map, creates a new InfobloxIPAMProvider, passes the whole map
 * to the provider method of the same name, and in most cases stores the returned value as the
 * out-message body. The class has no fields, so nothing is held between calls. Any exception from
 * the provider escapes to IPAMProducer.process, which marks the out message as a fault and
 * attaches the exception to the exchange.
 */
package com.draritra.cmp.connector.cloud.ipam.customizer.impl;

import com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer;
import com.draritra.cmp.connector.cloud.ipam.provider.impl.InfobloxIPAMProvider;
import com.draritra.cmp.connector.dto.Network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

/**
 * Provides Infoblox implementation of the customizer contract.
 * 
 * @see IPAMCustomizer for further information.
 */
public class InfobloxIPAMCustomizer implements IPAMCustomizer {

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#createNetworkContainer(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void createNetworkContainer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		// The provider gets the whole in-header map rather than selected values, so any input it
		// needs must arrive as a header on the in message.
		Map<String, Object> map = exchange.getIn().getHeaders();
			// Because a new provider is built for each call, nothing carries over from one
			// exchange to the next through this class.
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			Network network = infobloxIPAMProvider.createNetworkContainer(map);
			// The Network result becomes the out body; process later copies the in headers onto
			// this same out message, which leaves this body in place.
			exchange.getOut().setBody(network);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#deleteNetworkContainer(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void deleteNetworkContainer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// If the delete call throws, this body is never set and the exchange carries only the
			// exception recorded by the producer.
			Map<String, String> deleteResult = infobloxIPAMProvider.deleteNetworkContainer(map);
			exchange.getOut().setBody(deleteResult);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#createNextAvailableNetwork(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void createNextAvailableNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// Same shape as container creation: the out body is the Network the provider returns
			// for the next available network.
			Network network = infobloxIPAMProvider.createNextAvailableNetwork(map);
			exchange.getOut().setBody(network);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#deleteNetwork(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void deleteNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// The result map of the network delete becomes the out body as the provider returns
			// it.
			Map<String, String> deleteResult = infobloxIPAMProvider.deleteNetwork(map);
			exchange.getOut().setBody(deleteResult);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#createHostRecord(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void createHostRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// For a single host record the out body is one string map; createHostRecords returns a
			// list of such maps instead.
			Map<String, String> hostRecordMap = infobloxIPAMProvider.createHostRecord(map);
			exchange.getOut().setBody(hostRecordMap);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#createHostRecords(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void createHostRecords(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// The out body here is a list of string maps, so a caller expecting the single-map
			// shape of createHostRecord must handle a list.
			List<Map<String, String>> hostRecordsMap = infobloxIPAMProvider.createHostRecords(map);
			exchange.getOut().setBody(hostRecordsMap);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#deleteHostRecord(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void deleteHostRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// Like the other deletes, the provider's result map is put on the out body unchanged.
			Map<String, String> deleteResult = infobloxIPAMProvider.deleteHostRecord(map);
			exchange.getOut().setBody(deleteResult);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see
	 * com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#deleteHostRecords(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void deleteHostRecords(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// The provider's return value, if any, is not read, so this operation sets no out body
			// and callers see only the copied headers.
			infobloxIPAMProvider.deleteHostRecords(map);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#createCNameRecord(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void createCNameRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// As with deleteHostRecords, nothing is placed on the out body; success shows only as
			// the absence of an exception on the exchange.
			infobloxIPAMProvider.createCNameRecord(map);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#deleteCNameRecord(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void deleteCNameRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// Deleting a CNAME record, unlike creating one, puts the provider's result map on the
			// out body.
			Map<String, String> deleteResult = infobloxIPAMProvider.deleteCNameRecord(map);
			exchange.getOut().setBody(deleteResult);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#getNextIP(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void getNextIP(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// The next-IP result is a string map placed on the out body as returned.
			Map<String, String> ipAddressMap = infobloxIPAMProvider.getNextIP(map);
			exchange.getOut().setBody(ipAddressMap);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer#getNextIPByIndex(org.apache.camel.Exchange,
	 * java.util.concurrent.ExecutorService)
	 */
	@Override
	public void getNextIPByIndex(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
			InfobloxIPAMProvider infobloxIPAMProvider = new InfobloxIPAMProvider();
			// Works as getNextIP except for the provider method called; the index input must come
			// from the headers, since no other argument is passed.
			Map<String, String> ipAddressMap = infobloxIPAMProvider.getNextIPByIndex(map); 
			exchange.getOut().setBody(ipAddressMap);
	}
}
