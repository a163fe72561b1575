package com.draritra.cmp.connector.cloud.ipam.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.draritra.cmp.connector.cloud.ipam.IPAMConstants;
import com.draritra.cmp.connector.cloud.ipam.customizer.IPAMCustomizer;
import com.draritra.cmp.connector.cloud.ipam.customizer.impl.InfobloxIPAMCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

/**
 * Handles the actual network exchange for ip management by binding to {@link IPAMCustomizer} implementations for
 * provider specific handling.
 */
class IPAMProducer extends DefaultProducer {
	/** Indicates the executor service to subsequent operations on the nodes */
	private ExecutorService fNodeExecutorPool;

	/**
	 * This constructor leaves fNodeExecutorPool null, so customizers would receive a null pool.
	 * IPAMEndpoint uses only the package-private constructor.
	 */
	public IPAMProducer(final Endpoint endpoint) {
		super(endpoint);
	}

	/**
	 * Creates an instance of {@link IPAMProducer}.
	 * 
	 * @param ipamEndpoint
	 *            The endpoint from where this producer forwards the exchange messages for further processing
	 */
	IPAMProducer(IPAMEndpoint ipamEndpoint) {
		super(ipamEndpoint);
		// Cached pool of daemon threads. Threads are created on demand and reused when idle, and
		// they never keep the JVM alive. Nothing here shuts the pool down.
		this.fNodeExecutorPool = Executors
				.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("node-execution-client-%s").build());
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see org.apache.camel.Processor#process(org.apache.camel.Exchange)
	 */
	@Override
	public void process(Exchange exchange) throws Exception {
		final String operation = HeaderUtil.getHeaderValue(exchange, IPAMConstants.OPERATION);
		final String provider = HeaderUtil.getHeaderValue(exchange, "Provider");
		// Only the operation is required here. A null or unsupported provider is not thrown. It is
		// reported below as a fault on the exchange.
		if (operation == null) {
			throw new CamelExchangeException("Operation must be specified in the endpoint URI or as a property on the exchange.",
					exchange);
		}

		/* Get the IPAM customizer using the provider type */
		IPAMCustomizer ipamCustomizer = getIPAMCustomizer(provider);

		if (ipamCustomizer != null) {
			try {
				switch (operation) {
					case IPAMConstants.CREATE_NETWORK_CONTAINER:
						ipamCustomizer.createNetworkContainer(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.DELETE_NETWORK_CONTAINER:
						ipamCustomizer.deleteNetworkContainer(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.GET_NEXT_NETWORK:
						ipamCustomizer.createNextAvailableNetwork(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.RELEASE_NETWORK:
						ipamCustomizer.deleteNetwork(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.CREATE_HOST_RECORD:
						ipamCustomizer.createHostRecord(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.CREATE_HOST_RECORDS:
						ipamCustomizer.createHostRecords(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.DELETE_HOST_RECORD:
						ipamCustomizer.deleteHostRecord(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.DELETE_HOST_RECORDS:
						ipamCustomizer.deleteHostRecords(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.CREATE_CNAME_RECORD:
						ipamCustomizer.createCNameRecord(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.DELETE_CNAME_RECORD:
						ipamCustomizer.deleteCNameRecord(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.GET_NEXT_IP:
						ipamCustomizer.getNextIP(exchange, this.fNodeExecutorPool);
						break;

					case IPAMConstants.GET_NEXT_IP_BY_INDEX:
						ipamCustomizer.getNextIPByIndex(exchange, this.fNodeExecutorPool);
						break;

					// An unknown operation name is reported as a fault on the exchange by the catch below.
					default:
						throw new IPAMException("Unsupported operation: " + operation);
				}
			}
			catch (Exception ipamException) {
				// Failures are recorded on the exchange rather than rethrown, so callers must
				// check the exchange for an exception.
				exchange.getOut().setFault(true);
				exchange.setException(ipamException);
				
			}
		} else {
			final IPAMException ipamException = new IPAMException(
					"Could not find a valid customizer for the provider");
			exchange.getOut().setFault(true);
			exchange.setException(ipamException);
		}
		// Runs on every path, including faults, so the request headers always travel with the out
		// message next to any result.
		exchange.getOut().setHeaders(exchange.getIn().getHeaders());
	}


	/**
	 * Method that performs resolution of the Customizer for a particular IPAM provider.
	 * 
	 * @param provider
	 *            The IPAM provider name
	 * @return The matching customizer, or null if the provider is not supported
	 */
	private IPAMCustomizer getIPAMCustomizer(String provider) {
		// The provider is matched against "infoblox" ignoring case, so "Infoblox" and "INFOBLOX"
		// both select it. A new customizer is created on every call.
		IPAMCustomizer ipamCustomizer = null;
		/* If Infoblox IPAM*/
		if (StringUtils.equalsIgnoreCase("infoblox", provider)) {
			ipamCustomizer = new InfobloxIPAMCustomizer();
		}
		
		return ipamCustomizer;
	}

}
