/*
 * Handles each exchange sent to a CfgMgmtEndpoint: it reads the operation and provider headers,
 * picks a customizer for the provider, and calls the customizer method that matches the operation.
 * The customizer puts its result in the out body. Any exception inside the dispatch is caught and
 * stored on the exchange, and the out message is marked as a fault instead of the exception being
 * thrown. Except when the operation header is missing, the in headers are copied to the out
 * message at the end.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.component;

import com.draritra.cmp.connector.cloud.cfgmgmt.CfgMgmtConstants;
import com.draritra.cmp.connector.cloud.cfgmgmt.customizer.CfgMgmtCustomizer;
import com.draritra.cmp.connector.cloud.cfgmgmt.customizer.impl.ChefServerCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

class CfgMgmtProducer extends DefaultProducer {

	
	CfgMgmtProducer(CfgMgmtEndpoint cfgMgmtEndpoint) {
		super(cfgMgmtEndpoint);
	}
	
	public CfgMgmtEndpoint getEndpoint() {
		return (CfgMgmtEndpoint) super.getEndpoint();
	}
	
    public void process(Exchange exchange) throws Exception {
        CfgMgmtCustomizer cfgMgmtCustomizer = null;

        String operation = HeaderUtil.getHeaderValue(exchange, CfgMgmtConstants.OPERATION);
        String provider = HeaderUtil.getHeaderValue(exchange, "Provider");
        // A missing operation is thrown straight to Camel, unlike the errors below, which are only
        // recorded on the exchange.
        if (operation == null) {
            throw new CamelExchangeException("Operation must be specified in the endpoint URI or as a property on the exchange.", exchange);
        }
       
        cfgMgmtCustomizer = getCfgMgmtCustomizer(provider);

    	try {
            // An unknown or null provider leaves the customizer null, so no operation runs and no
            // exception is set; the exchange only gets its headers copied.
            if(cfgMgmtCustomizer != null) {
	            if(CfgMgmtConstants.BOOTSTRAP_NODE.equals(operation)) {
	        		cfgMgmtCustomizer.bootstrapNode(exchange);
	            }
	            else if (CfgMgmtConstants.REGISTER_NODE.equals(operation)) {
	            	cfgMgmtCustomizer.registerNode(exchange);
	            }
	            else if (CfgMgmtConstants.EXECUTE_CONFIG_PACKAGES.equals(operation)) {
	            	cfgMgmtCustomizer.executeConfigPackages(exchange);
	            }
	            else if (CfgMgmtConstants.DISCOVER.equals(operation)) {
                    cfgMgmtCustomizer.discoverChefServer(exchange);
                }
                else if (CfgMgmtConstants.DEREGISTER_NODE.equals(operation)) {
                    cfgMgmtCustomizer.deregisterNode(exchange);
                }
	            else
	        		throw new CfgMgmtException("Could not find a valid customizer for the provider");
            }
        }
        catch (Exception cfgMgmtException) {
            exchange.getOut().setFault(true);
            exchange.setException(cfgMgmtException);
        }
        // The customizers remove AccountAliasName from the live in-header map, so the out headers
        // copied here lack that entry too.
        exchange.getOut().setHeaders(exchange.getIn().getHeaders());
    }
    
    // Maps the provider to its customizer; returns null for unknown providers
    private CfgMgmtCustomizer getCfgMgmtCustomizer(String provider) {
    	CfgMgmtCustomizer cfgMgmtCustomizer = null;
    	
    	// The match ignores case, so Chef-Server also selects Chef; a null provider compares false
    	// and falls through to null.
    	if(StringUtils.equalsIgnoreCase("chef-server", provider))
    		cfgMgmtCustomizer = new ChefServerCustomizer();    	
    	return cfgMgmtCustomizer;
    }
}
