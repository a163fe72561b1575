/*
 * Camel producer that runs one cloud compute operation per exchange: it reads the CloudOperation
 * and Provider headers, builds a customizer for the provider, and calls the customizer method
 * named by the operation, passing the exchange and a shared thread pool. Only a missing operation
 * is thrown out of process; an unknown provider, an unknown operation or any customizer exception
 * is stored on the exchange with the out message marked as a fault. Once past that check, the in
 * headers are copied to the out message on every path.
 */
package com.draritra.cmp.connector.cloud.compute.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.draritra.cmp.connector.cloud.compute.CloudConstants;
import com.draritra.cmp.connector.cloud.compute.customizer.ComputeCustomizer;
import com.draritra.cmp.connector.cloud.compute.customizer.impl.AWSComputeCustomizer;
import com.draritra.cmp.connector.cloud.compute.customizer.impl.OpenStackComputeCustomizer;
import com.draritra.cmp.connector.cloud.compute.customizer.impl.vSphereComputeCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

public class CloudComputeProducer extends DefaultProducer {
	
    /**
     * Created once per producer and handed to every customizer call, so all exchanges through this
     * endpoint share these threads.
     */
    private ExecutorService fNodeExecutorPool;

	public CloudComputeProducer(CloudComputeEndpoint cloudComputeEndpoint) {
		super(cloudComputeEndpoint);
	    // Cached pool: threads are created on demand and idle ones reused; daemon threads do not
	    // keep the JVM alive, and the names run node-execution-client-0, node-execution-client-1
	    // and so on.
	    this.fNodeExecutorPool = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("node-execution-client-%s").build());
	}
	
	@Override
	public CloudComputeEndpoint getEndpoint() {
		return (CloudComputeEndpoint) super.getEndpoint();
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		//----------- Identify the Operation. For now used Header as Operation.
		String operation =  HeaderUtil.getHeaderValue(exchange, CloudConstants.OPERATION);
        // The header name is a literal, not a CloudConstants value; a null provider is allowed
        // here and leads to the no-customizer fault below.
        String provider =  HeaderUtil.getHeaderValue(exchange, "Provider");
        
        // Thrown to Camel rather than stored, so in this case the header copy at the end never
        // runs.
        if (operation == null) {
            throw new CamelExchangeException("Operation must be specified in the endpoint URI or as a property on the exchange.",exchange);
        }
        
        // A new customizer is built for every exchange; none is cached on the producer.
        ComputeCustomizer computeCustomizer = getComputeCustomizer(provider);
        
        if(computeCustomizer != null){
	        try{
		        // Case-sensitive match. An operation that matches no branch is recorded on the
		        // exchange as a fault.
		        if(CloudConstants.CREATE_NODE.equals(operation)){
		        		// Each call is synchronous: process returns only after the customizer
		        		// method returns or throws.
		        		computeCustomizer.createNode(exchange, fNodeExecutorPool);
				} else if(CloudConstants.DELETE_NODE.equals(operation)){
						computeCustomizer.destroyNode(exchange, fNodeExecutorPool);
				} else if(CloudConstants.START_NODE.equals(operation)){
						computeCustomizer.startNode(exchange, fNodeExecutorPool);
				} else if(CloudConstants.STOP_NODE.equals(operation)){
						computeCustomizer.stopNode(exchange, fNodeExecutorPool);
				 } else if(CloudConstants.LIST_IMAGES.equals(operation)) {
		            	computeCustomizer.listImages(exchange, fNodeExecutorPool);
				} else if(CloudConstants.LIST_HARDWARE_TYPES.equals(operation)) {
	            	computeCustomizer.listHardware(exchange, fNodeExecutorPool);
		        }  else if(CloudConstants.LIST_NODES.equals(operation)){
	            	computeCustomizer.listNodes(exchange, fNodeExecutorPool);
		        } else if(CloudConstants.LIST_AVAILABILITY_ZONES.equals(operation)){
	            	computeCustomizer.listAvailabilityZones(exchange, fNodeExecutorPool);
		        } else if(CloudConstants.LIST_SECURITY_GROUPS.equals(operation)){
		            	computeCustomizer.listSecurityGroups(exchange, fNodeExecutorPool);
			    } else if(CloudConstants.ASSOCIATEIPTONODE.equals(operation)){
	            	computeCustomizer.associateIPToNode(exchange, fNodeExecutorPool);
		        } else if(CloudConstants.LIST_SNAPSHOTS.equals(operation)){
	            	computeCustomizer.listSnapshots(exchange, fNodeExecutorPool);
		        } else if (CloudConstants.LIST_IPADDRESSES.equals(operation)) {
					computeCustomizer.listIPAddresses(exchange, fNodeExecutorPool);
		        } else if (CloudConstants.LIST_FOLDERS.equals(operation)) {
				    computeCustomizer.listFolders(exchange, fNodeExecutorPool);
		        } else if (CloudConstants.LIST_CUSTOMIZATIONSPECS.equals(operation)) {
			        computeCustomizer.listCustomizationSpecs(exchange, fNodeExecutorPool);
		        } else if (CloudConstants.LIST_KEYPAIRS.equals(operation)) {
			        computeCustomizer.listKeyPairs(exchange, fNodeExecutorPool);
		        } else if (CloudConstants.LIST_DATACENTERS.equals(operation)) {
				    computeCustomizer.listDatacenters(exchange, fNodeExecutorPool);
		        } else if (CloudConstants.LIST_CLUSTERDATASTORES.equals(operation)) {
				    computeCustomizer.listClusterDatastores(exchange, fNodeExecutorPool);
		        } else if (CloudConstants.CREATE_SECURITYGROUP.equals(operation)) {
					computeCustomizer.createSecurityGroup(exchange, fNodeExecutorPool);
				} else if (CloudConstants.DELETE_SECURITYGROUP.equals(operation)) {
					computeCustomizer.deleteSecurityGroup(exchange, fNodeExecutorPool);
				} else if (CloudConstants.CREATE_SNAPSHOT.equals(operation)) {
					computeCustomizer.createSnapshot(exchange, fNodeExecutorPool);
				} else if (CloudConstants.ASSOCIATE_VOLUMENODE.equals(operation)) {
					computeCustomizer.associateVolumeToNode(exchange, fNodeExecutorPool);
				} else if (CloudConstants.ASSOCIATENODETONETWORK.equals(operation)) {
					computeCustomizer.associateNodeToNetwork(exchange, fNodeExecutorPool);
				} else if (CloudConstants.BLOCKUNTILREADY.equals(operation)) {
					computeCustomizer.blockUntilReady(exchange, fNodeExecutorPool);
				} else if (CloudConstants.REBOOT.equals(operation)) {
					computeCustomizer.reboot(exchange, fNodeExecutorPool);
				} else if (CloudConstants.RESTARTNODE.equals(operation)) {
					computeCustomizer.restartNode(exchange, fNodeExecutorPool);
				}else if (CloudConstants.LIST_LAUNCHCONFIGURATION.equals(operation)) {
					computeCustomizer.listLaunchConfiguration(exchange, fNodeExecutorPool);
				} else {
					// Thrown inside the try, so it is caught just below and recorded as a fault
					// like any customizer error instead of propagating.
					throw new CloudComputeException("Unsupported operation: " + operation);
				}
	        } catch(Exception computeException){
	     		exchange.getOut().setFault(true);
	     		exchange.setException(computeException);
	        }
        } else {
        	// Reached when the provider is null or matches none of the three names in
        	// getComputeCustomizer.
        	CloudComputeException computeException = new CloudComputeException("Could not find a valid customizer for the provider");
     		exchange.getOut().setFault(true);
     		exchange.setException(computeException);
        }
		// Runs after success and after both fault paths, so downstream steps still see
		// CloudOperation, Provider and the other inbound headers; any headers already on the out
		// message are replaced by this map.
		exchange.getOut().setHeaders(exchange.getIn().getHeaders());

	}

	/**
	 * Compares ignoring case and null-safely: aws-ec2 gives AWSComputeCustomizer, vmware-compute
	 * gives vSphereComputeCustomizer, openstack-nova gives OpenStackComputeCustomizer. For
	 * example, AWS-EC2 matches the first branch, while null or any other string returns null.
	 */
	private ComputeCustomizer getComputeCustomizer(String provider) {
		ComputeCustomizer computeCustomizer = null;
		
		if(StringUtils.equalsIgnoreCase("aws-ec2", provider)){
			computeCustomizer = new AWSComputeCustomizer();
		}else if(StringUtils.equalsIgnoreCase("vmware-compute", provider)){
			computeCustomizer = new vSphereComputeCustomizer();
		}else if(StringUtils.equalsIgnoreCase("openstack-nova", provider)){
			computeCustomizer = new OpenStackComputeCustomizer();
		}
		return computeCustomizer;
	}

	
}
