/*
 * Dispatches each Camel exchange to a storage provider's customizer according to its operation
 * header. process reads the operation and provider headers, rejects a missing operation at once,
 * picks a customizer by provider name, and calls the customizer method that matches the operation,
 * handing it the exchange and a shared thread pool. Failures from the lookup, the dispatch or the
 * customizer are stored on the exchange and the out message is marked as a fault instead of being
 * thrown. The in headers are then copied onto the out message.
 */
package com.draritra.cmp.connector.cloud.storageserver.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.draritra.cmp.connector.cloud.storageserver.StorageServerConstants;
import com.draritra.cmp.connector.cloud.storageserver.customizer.StorageServerCustomizer;
import com.draritra.cmp.connector.cloud.storageserver.customizer.impl.NetAppStorageServerCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
class StorageServerProducer extends DefaultProducer {

    // Thread pools for Node Execution.
    private ExecutorService fNodeExecutorPool = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat("node-execution-client-%s").build());


    /**
     * The thread pool field above is created once per producer, and because the endpoint keeps a
     * single producer, every exchange sent through that endpoint shares it. Its threads are daemon
     * threads, so they do not keep the JVM alive. They are named node-execution-client-0, -1 and
     * so on, and the cached pool reuses idle ones.
     */
    StorageServerProducer(StorageServerEndpoint storageServerEndpoint) {
        super(storageServerEndpoint);
    }

    /**
     * The cast holds because the only constructor accepts a StorageServerEndpoint and passes it to
     * the superclass.
     */
    @Override
    public StorageServerEndpoint getEndpoint() {
        return (StorageServerEndpoint) super.getEndpoint();
    }

    @Override
    public void process(Exchange exchange) throws Exception {
    	String operation = HeaderUtil.getHeaderValue(exchange, StorageServerConstants.OPERATION);
    	String provider = HeaderUtil.getHeaderValue(exchange, "Provider"); 
    	// A missing operation is thrown straight out of process instead of being stored on the
    	// exchange, so no customizer is built and the headers are not copied. Checking here also
    	// keeps the string switch below from receiving null.
    	if (operation == null) {
            throw new CamelExchangeException(
                    "Operation must be specified in the endpoint URI or as a property on the exchange.",
                    exchange);
    	}
    	// Provider may be null; the lookup then returns no customizer and the else branch records
    	// the failure.
    	StorageServerCustomizer storageServerCustomizer = getStorageServerCustomizer(provider);
        if (storageServerCustomizer != null ) {
            try {
                // Matching uses String.equals, so the operation value must equal one of the
                // constants exactly, including case. The provider check below ignores case, but
                // this one does not.
                switch (operation) {
                    // VServers Related Functions
	                case StorageServerConstants.LIST_VSERVERS:
                    	storageServerCustomizer.listVServers(exchange, fNodeExecutorPool);
	                    break;
	                case StorageServerConstants.LIST_VSERVER_PEERS:
	                	storageServerCustomizer.listVServerPeers(exchange, fNodeExecutorPool);
	                    break;
	                case StorageServerConstants.LIST_NODES:
	                	storageServerCustomizer.listNodes(exchange, fNodeExecutorPool);
	                    break;
	                case StorageServerConstants.LIST_AGGREGATES:
	                	storageServerCustomizer.listAggregates(exchange, fNodeExecutorPool);
	                    break;
	                case StorageServerConstants.LIST_EXPORT_RULES:
	                	storageServerCustomizer.listExportRules(exchange, fNodeExecutorPool);
	                    break;
	                case StorageServerConstants.LIST_LIFS:
	                	storageServerCustomizer.listLIFs(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_MIRROR_POLICIES:
	                	storageServerCustomizer.listMirrorPolicies(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_NFS:
	                	storageServerCustomizer.listNFS(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_NIS:
	                	storageServerCustomizer.listNIS(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_SCHEDULE_POLICIES:
	                	storageServerCustomizer.listSchedulePolicies(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_SNAPSHOT_POLICIES:
	                	storageServerCustomizer.listSnapshotPolicies(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_STORAGE_ACCESS_POLICIES:
	                	storageServerCustomizer.listStorageAccessPolicies(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_USERS:
	                	storageServerCustomizer.listUsers(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_ROLES:
	                	storageServerCustomizer.listRoles(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_LUNS:
	                	storageServerCustomizer.listLUNs(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.LIST_FILESHARES:
	                	storageServerCustomizer.listFileshares(exchange, fNodeExecutorPool);
	                	break;
	                // Write APIs
	                case StorageServerConstants.CREATE_EXPORT_POLICY:
	                	storageServerCustomizer.createExportPolicy(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.DELETE_EXPORT_POLICY:
	                	storageServerCustomizer.deleteExportPolicy(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.CREATE_EXPORT_RULE:
	                	storageServerCustomizer.createExportRules(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.DELETE_EXPORT_RULE:
	                	storageServerCustomizer.deleteExportRules(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.CREATE_LIF:
	                	storageServerCustomizer.createLif(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.DELETE_LIF:
	                	storageServerCustomizer.deleteLif(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.ADD_ISCSI_INITIATOR:
	                	storageServerCustomizer.addISCSIInitiator(exchange, fNodeExecutorPool);
	                	break;
	                case StorageServerConstants.DELETE_ISCSI_INITIATOR:
	                	storageServerCustomizer.deleteISCSIInitiator(exchange, fNodeExecutorPool);
	                	break;
	                // An unrecognised operation is recorded on the exchange as a fault through the
	                // catch below, and the headers are still copied.
	                default:
	                	throw new StorageServerException("Unsupported operation: " + operation);
                }
            } catch (Exception storageServerException) {
                exchange.setException(storageServerException);
                exchange.getOut().setFault(true);
            }

        } else {
            // Reached when the provider header is absent or names anything other than
            // netapp-ontap, in any letter case.
            StorageServerException storageServerException = new StorageServerException("Could not find a valid customizer for the provider");
            exchange.setException(storageServerException);
            exchange.getOut().setFault(true);
        }

        // Runs after a success and after either recorded failure, so the out message carries the
        // in headers, including operation and provider, in every case except the early throw for a
        // missing operation.
        exchange.getOut().setHeaders(exchange.getIn().getHeaders());
    }
    
    /**
     * Returns the StorageServerCustomizer. In the current scope, returns only NetApp.
     * @param provider
     * @return
     */
    private StorageServerCustomizer getStorageServerCustomizer(String provider) {
		StorageServerCustomizer storageServerCustomizer = null;
		// Provider names are compared ignoring case, so netapp-ontap and NetApp-ONTAP both match,
		// and a null provider matches nothing. A new customizer is built for each exchange.
		if(StringUtils.equalsIgnoreCase("netapp-ontap", provider)) {
			storageServerCustomizer = new NetAppStorageServerCustomizer();
		} 
		return storageServerCustomizer;
	}

}
