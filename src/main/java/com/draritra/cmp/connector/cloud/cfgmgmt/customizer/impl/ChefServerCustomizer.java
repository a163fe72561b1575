/*
 * Chef server implementation of the customizer. Each supported operation takes the in-message
 * header map, removes AccountAliasName, passes the map to a new ChefServerProvider and puts the
 * returned object in the out body. The body type depends on the operation: ExecutionResponse for
 * bootstrap, register and execute, ChefServerDTO for discover, and CfgMgmtDTO for deregister. The
 * removal changes the in message's own header map, so later readers of the exchange no longer see
 * that entry. pushConfigPackages and deprovisionConfigPackages always throw RuntimeException.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.customizer.impl;

import com.draritra.cmp.connector.cloud.cfgmgmt.customizer.CfgMgmtCustomizer;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CfgMgmtDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.ChefServerDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.provider.impl.ChefServerProvider;
import com.draritra.cmp.connector.util.model.ExecutionResponse;

import java.util.Map;

import org.apache.camel.Exchange;

public class ChefServerCustomizer implements CfgMgmtCustomizer {

	@Override
	public void bootstrapNode(Exchange exchange)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		// Removing the entry before the provider call keeps the account alias out of the map the
		// provider receives.
		map.remove("AccountAliasName");
		
		ChefServerProvider chefServerProvider = new ChefServerProvider();
		
		// Any exception from the provider propagates; CfgMgmtProducer catches it, stores it on the
		// exchange and marks the out message as a fault.
		ExecutionResponse executionResponse = chefServerProvider.bootstrapNode(map);
		
		exchange.getOut().setBody(executionResponse);
	}

	@Override
	public void pushConfigPackages(Exchange exchange)
			throws Exception {
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public void executeConfigPackages(Exchange exchange)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		map.remove("AccountAliasName");
		
		ChefServerProvider chefServerProvider = new ChefServerProvider();
		
		ExecutionResponse executionResponse = chefServerProvider.executeConfigPackages(map);
		
		exchange.getOut().setBody(executionResponse);
	}

	@Override
	public void registerNode(Exchange exchange)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		map.remove("AccountAliasName");
		
		ChefServerProvider chefServerProvider = new ChefServerProvider();
		
		ExecutionResponse executionResponse = chefServerProvider.registerNode(map);
		
		exchange.getOut().setBody(executionResponse);
	}
	
	public void discoverChefServer(Exchange exchange) throws Exception {
	    Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
	
	    ChefServerProvider chefServerProvider = new ChefServerProvider();
	    // Here the body is a DTO instead of an ExecutionResponse, so route steps that read the
	    // body have to know which operation ran.
	    ChefServerDTO chefServerDTO = chefServerProvider.discoverChefServer(map);
	    
	    exchange.getOut().setBody(chefServerDTO);
	}

	public void deregisterNode(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
    
        ChefServerProvider chefServerProvider = new ChefServerProvider();
        CfgMgmtDTO cfgMgmtDTO = chefServerProvider.deregisterNode(map);
        
        exchange.getOut().setBody(cfgMgmtDTO);
    }
	
	

	@Override
	public void deprovisionConfigPackages(Exchange exchange) throws Exception {
		throw new RuntimeException("Not Implemented");
	}

}
