/*
 * Declares the compute operations a cloud connector offers to Camel routes. Every method takes the
 * Exchange that carries the request headers, plus an ExecutorService, returns void and may throw
 * Exception, so each result travels back on the exchange itself. The AWS implementation reads the
 * inbound headers and writes each outcome to the out message body.
 */
package com.draritra.cmp.connector.cloud.compute.customizer;

import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

/**
 * Implementations decide what each operation puts on the exchange, so callers must read results
 * from the exchange rather than from a return value.
 */
public interface ComputeCustomizer {

	/**
	 * In the AWS implementation, an error reported by the provider makes this throw instead of
	 * setting a body.
	 */
	public void createNode(Exchange exchange, ExecutorService executorService) throws Exception;
    void startNode(Exchange exchange, ExecutorService executorService) throws Exception;
    /**
     * In the AWS implementation, the body is the provider's result map with the requested node id
     * added under nodeId; destroyNode does the same.
     */
    void stopNode(Exchange exchange, ExecutorService executorService) throws Exception;
	void destroyNode(Exchange exchange, ExecutorService executorService) throws Exception;
    void listHardware(Exchange exchange, ExecutorService executorService) throws Exception;
    void listImages(Exchange exchange, ExecutorService executorService) throws Exception;
    void listNodes(Exchange exchange, ExecutorService executorService) throws Exception;
    void listAvailabilityZones(Exchange exchange, ExecutorService executorService) throws Exception;
    void listSecurityGroups(Exchange exchange, ExecutorService executorService) throws Exception;
    /**
     * In the AWS implementation this sets no out body, so success shows only as the absence of an
     * exception.
     */
    void associateIPToNode(Exchange exchange, ExecutorService executorService) throws Exception;
    void listSnapshots(Exchange exchange, ExecutorService executorService) throws Exception;
    void listIPAddresses(Exchange exchange, ExecutorService executorService) throws Exception;
    void listFolders(Exchange exchange, ExecutorService executorService) throws Exception;
    void listCustomizationSpecs(Exchange exchange, ExecutorService executorService) throws Exception;
    void listKeyPairs(Exchange exchange, ExecutorService executorService) throws Exception;
    void listDatacenters(Exchange exchange, ExecutorService executorService) throws Exception;
    void listClusterDatastores(Exchange exchange, ExecutorService executorService) throws Exception;
    public void createSecurityGroup(Exchange exchange, ExecutorService executorService) throws Exception;
    public void deleteSecurityGroup(Exchange exchange, ExecutorService executorService) throws Exception;
    /**
     * In the AWS implementation this one and the two association methods answer with an empty
     * string body.
     */
    public void createSnapshot(Exchange exchange, ExecutorService executorService) throws Exception;
    public void associateVolumeToNode(Exchange exchange, ExecutorService executorService) throws Exception;
    public void associateNodeToNetwork(Exchange exchange, ExecutorService executorService) throws Exception;
    /**
     * The AWS implementation runs the provider call synchronously, so this returns only after that
     * call returns.
     */
    public void blockUntilReady(Exchange exchange, ExecutorService executorService) throws Exception;
    public void reboot(Exchange exchange, ExecutorService executorService) throws Exception;
    void restartNode(Exchange exchange, ExecutorService executorService) throws Exception;

    void listLaunchConfiguration(Exchange exchange, ExecutorService executorService) throws Exception;

}
