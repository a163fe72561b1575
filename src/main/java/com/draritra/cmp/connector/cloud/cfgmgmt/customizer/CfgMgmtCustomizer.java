/*
 * Operations a configuration management provider offers, each working on the Camel exchange.
 * CfgMgmtProducer dispatches to five of them and never calls pushConfigPackages or
 * deprovisionConfigPackages.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.customizer;

import org.apache.camel.Exchange;

public interface CfgMgmtCustomizer {
	public void bootstrapNode(Exchange exchange) throws Exception;
	public void pushConfigPackages(Exchange exchange) throws Exception;
	public void executeConfigPackages(Exchange exchange) throws Exception;
	public void registerNode(Exchange exchange) throws Exception;
	public void deregisterNode(Exchange exchange) throws Exception;
    public void discoverChefServer(Exchange exchange) throws Exception;
	public void deprovisionConfigPackages(Exchange exchange) throws Exception;
}
