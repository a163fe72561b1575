/*
 * Handles each exchange sent to a block-storage endpoint. It reads the operation and provider
 * headers, picks a customizer for that provider, and calls the single customizer method that
 * matches the operation; that method puts its result in the out body. A missing operation header
 * throws out of process. An unknown provider, an unsupported operation or any customizer failure
 * is instead recorded on the exchange as a fault with the exception set. When process returns, the
 * in headers are copied to the out message, so later steps still see the request parameters.
 */
package com.draritra.cmp.connector.cloud.storage.block.component;

import com.draritra.cmp.connector.cloud.storage.block.BlockStorageConstants;
import com.draritra.cmp.connector.cloud.storage.block.customizer.BlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.customizer.impl.AWSBlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.customizer.impl.NetAppBlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.customizer.impl.OpenStackBlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.customizer.impl.vSphereBlockStorageCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

/**
 * The producer to process all the BlockStorage operations and set the response on to outgoing
 * exchange.
 *
 */
class BlockStorageProducer extends DefaultProducer {


    /**
     * One producer is built per endpoint and reused for every exchange; it keeps no per-exchange
     * state.
     */
    BlockStorageProducer (BlockStorageEndpoint blockStorageEndpoint){
        super(blockStorageEndpoint);
    }

    @Override
    public BlockStorageEndpoint getEndpoint() {
        // The cast holds because the only constructor takes a BlockStorageEndpoint.
        return (BlockStorageEndpoint) super.getEndpoint();
    }

    public void process(Exchange exchange) throws Exception {
        String operation = HeaderUtil.getHeaderValue(exchange, BlockStorageConstants.OPERATION);
        // The provider key is a literal here rather than one of the shared constants.
        String provider = HeaderUtil.getHeaderValue(exchange, "Provider");

        // This is the only case that escapes process as a thrown exception, and it leaves before
        // the headers are copied to the out message.
        if (operation == null)
            throw new CamelExchangeException("Operation must be specified in the "
                    + "endpoint URI or as a property on the exchange.", exchange);

        // A null result means the provider header matched none of the four known names; the else
        // branch below records that as a fault.
        BlockStorageCustomizer storageCustomizer = getBlockStorageCustomizer(provider);

        // An operation that matches no branch below is recorded on the exchange as a fault.
        if (storageCustomizer != null){
            try {
                // based on the operation it does necessary changes
                if (BlockStorageConstants.LIST_VOLUME_TYPES.equals(operation)){
                    storageCustomizer.listVolumeTypes(exchange);
                } else if (BlockStorageConstants.LIST_VOLUMES.equals(operation)){
                    storageCustomizer.listVolumes(exchange);
                } else if (BlockStorageConstants.CREATE_VOLUME.equals(operation)){
                    storageCustomizer.createVolume(exchange);
                } else if (BlockStorageConstants.ASSOCIATE_VOLUME.equals(operation)){
                    storageCustomizer.associateVolume(exchange);
                } else if (BlockStorageConstants.EXTEND_VOLUME.equals(operation)){
                    storageCustomizer.extendVolume(exchange);
                } else if (BlockStorageConstants.SNAPSHOT_VOLUME.equals(operation)){
                    storageCustomizer.snapshotVolume(exchange);
                } else if (BlockStorageConstants.DELETE_SNAPSHOT_VOLUME.equals(operation)){
                    storageCustomizer.deleteSnapshotVolume(exchange);
                } else if (BlockStorageConstants.DISASSOCIATE_VOLUME.equals(operation)){
                    storageCustomizer.disassociateVolume(exchange);
                } else if (BlockStorageConstants.DELETE_VOLUME.equals(operation)){
                    storageCustomizer.deleteVolume(exchange);
                } else if (BlockStorageConstants.CREATE_VOLUME_ARRAY.equals(operation) ||
                        BlockStorageConstants.ADD_VOLUMES.equals(operation)){
                    // Creating an array and adding volumes to one reach the same customizer
                    // method.
                    storageCustomizer.createVolumeArray(exchange);
                }else if (BlockStorageConstants.ASSOCIATE_VOLUME_ARRAY.equals(operation)){
                    storageCustomizer.associateVolumeArray(exchange);
                } else if (BlockStorageConstants.DISASSOCIATE_VOLUME_ARRAY.equals(operation)){
                    storageCustomizer.disassociateVolumeArray(exchange);
                } else if (BlockStorageConstants.DELETE_VOLUME_ARRAY.equals(operation) ||
                        BlockStorageConstants.REMOVE_VOLUMES.equals(operation)){
                    // Deleting an array and removing volumes from one also share one method.
                    storageCustomizer.deleteVolumeArray(exchange);
                } else {
                    // Thrown inside the try, so the catch below turns it into a fault in the same
                    // way as a provider error.
                    throw new BlockStorageException("Unsupported operation: " + operation);
                }
            } catch (Exception blockStorageException) {
                // catches all the exception,
                // sets the fault to true in the out message and exception on the exchange
                exchange.getOut().setFault(true);
                // The exception is set, not rethrown, so process returns normally and callers must
                // check the exchange for the exception.
                exchange.setException(blockStorageException);
            }
        } else {
            BlockStorageException blockStorageException =
                    new BlockStorageException("Could not find a valid customizer for the provider");
            exchange.getOut().setFault(true);
            // The no-customizer case is marked the same way as a failed operation, with no call
            // made to any provider.
            exchange.setException(blockStorageException);
        }

        // Always set the headers to the out exchange for further processing
        exchange.getOut().setHeaders(exchange.getIn().getHeaders());
    }

    /**
     * Provide the BlockStorageCustomizer based on the provider
     * @param provider
     * @return customizer, or null if the provider is not supported
     */
    private BlockStorageCustomizer getBlockStorageCustomizer(String provider){
        BlockStorageCustomizer blockStorageCustomizer = null;

        // Matching ignores case, so AWS-EBS also selects the AWS customizer; a null provider
        // matches nothing and the method returns null.
        if (StringUtils.equalsIgnoreCase("aws-ebs", provider)){
            // A new customizer is built for each exchange, so no customizer instance is shared
            // between calls.
            blockStorageCustomizer = new AWSBlockStorageCustomizer();
        } else if (StringUtils.equalsIgnoreCase("vmware-vdisk", provider)){
            blockStorageCustomizer = new vSphereBlockStorageCustomizer();
        } else if (StringUtils.equalsIgnoreCase("netapp-ontap", provider)){
            blockStorageCustomizer = new NetAppBlockStorageCustomizer();
        } else if (StringUtils.equalsIgnoreCase("openstack-cinder", provider)){
            blockStorageCustomizer = new OpenStackBlockStorageCustomizer();
        }

        return blockStorageCustomizer;
    }
}
