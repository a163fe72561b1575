/*
 * Adapts Camel exchanges to NetApp volume operations. Each supported method reads the incoming
 * message headers as its parameter map, hands them to a provider built for that call, and puts the
 * provider's result on the outgoing message body. Listing goes through the storage-server
 * provider, while creation and deletion go through the block-storage provider. The class keeps no
 * state between calls, so its methods need no particular order, and every other operation throws a
 * plain Exception that fails the route at that step.
 */
package com.draritra.cmp.connector.cloud.storage.block.customizer.impl;

import com.draritra.cmp.connector.cloud.storage.block.customizer.BlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.cloud.storage.block.provider.impl.NetAppBlockStorageProvider;
import com.draritra.cmp.connector.cloud.storageserver.provider.StorageServerProvider;
import com.draritra.cmp.connector.cloud.storageserver.provider.impl.NetAppStorageServerProvider;
import com.draritra.cmp.connector.dto.Volume;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;

public class NetAppBlockStorageCustomizer implements BlockStorageCustomizer {

	@Override
	public void listVolumeTypes(Exchange exchange) throws Exception {
		// The checked Exception propagates out of the processor, so the exchange fails instead of
		// moving on with an empty body.
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void listVolumes(Exchange exchange) throws Exception {
		Map<String, Object> parameters = exchange.getIn().getHeaders();
		// Volumes are listed through the storage-server provider, not the block-storage provider
		// that createVolume and deleteVolume use, and the headers are passed to it unchanged.
		StorageServerProvider storageServerProvider = new NetAppStorageServerProvider();
        List<Volume>volumes = storageServerProvider.listVolumes(parameters);
        exchange.getOut().setBody(volumes);	
	}

	@Override
	public void createVolume(Exchange exchange) throws Exception {
		Map<String, Object> parameters = exchange.getIn().getHeaders();
		BlockStorageProvider storageProvider = new NetAppBlockStorageProvider();
        Volume volume = storageProvider.createVolume(parameters);
        exchange.getOut().setBody(volume);	
	}

	@Override
	public void associateVolume(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void extendVolume(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void snapshotVolume(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void deleteSnapshotVolume(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void disassociateVolume(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
		
	}

	@Override
	public void deleteVolume(Exchange exchange) throws Exception {
		
Map<String, Object> parameters = exchange.getIn().getHeaders();
		
		BlockStorageProvider storageProvider = new NetAppBlockStorageProvider();
        // NetAppBlockStorageProvider.deleteVolume returns null after the delete, so the outgoing
        // body ends up null rather than holding a Volume.
        Volume volume = storageProvider.deleteVolume(parameters);
        exchange.getOut().setBody(volume);
              
		
	}

	@Override
	public void createVolumeArray(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void associateVolumeArray(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void disassociateVolumeArray(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

	@Override
	public void deleteVolumeArray(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for NetApp");
	}

}
