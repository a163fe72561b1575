/*
 * Adapts Camel exchanges to OpenStack block-storage operations. Each supported method takes all
 * incoming message headers as the parameter map, creates a new OpenStackBlockStorageProvider for
 * that call, and sets the provider's return value as the outgoing message body. Depending on the
 * operation, the next route step therefore receives a Set of VolumeType, a List of Volume, a
 * single Volume, a VolumeAttachment or a Snapshot. No fields are held, so calls share no state and
 * need no order, and the four array operations throw a plain Exception instead.
 */
package com.draritra.cmp.connector.cloud.storage.block.customizer.impl;

import com.draritra.cmp.connector.cloud.storage.block.customizer.BlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.cloud.storage.block.provider.impl.OpenStackBlockStorageProvider;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;
import com.draritra.cmp.connector.dto.VolumeType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;

public class OpenStackBlockStorageCustomizer implements BlockStorageCustomizer {

	@Override
	public void listVolumeTypes(Exchange exchange) throws Exception {
			// The whole header map is passed on, so any keys the provider reads must already be
			// set as headers by the route before this processor runs.
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			// Because a new provider is built on every call, this class reuses no provider object
			// across exchanges.
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
	        Set<VolumeType> volumeTypes = storageProvider.listVolumeTypes(parameters);
	        exchange.getOut().setBody(volumeTypes);
	}

	@Override
	public void listVolumes(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
	        List<Volume> volumes = storageProvider.listVolumes(parameters);
	        exchange.getOut().setBody(volumes);
	}

	@Override
	public void createVolume(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
			Volume volume = storageProvider.createVolume(parameters);
			exchange.getOut().setBody(volume);

	}

	@Override
	public void associateVolume(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
			// The attachment object, not the volume, becomes the body, so later steps must expect
			// a VolumeAttachment here.
			VolumeAttachment volumeAttachment = storageProvider.associateVolume(parameters);
			exchange.getOut().setBody(volumeAttachment);
	}

	@Override
	public void extendVolume(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
			Volume volume = storageProvider.extendVolume(parameters);
			exchange.getOut().setBody(volume);
	}

	@Override
	public void snapshotVolume(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
			Snapshot snapshot = storageProvider.snapshotVolume(parameters);
			exchange.getOut().setBody(snapshot);
	}

	@Override
	public void deleteSnapshotVolume(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
			// Deleting a snapshot still sets the provider's returned Snapshot as the body, and
			// whatever it returns, including null, is passed on unchanged.
			Snapshot snapshot = storageProvider.deleteSnapshotVolume(parameters);
			exchange.getOut().setBody(snapshot);
	}

	@Override
	public void disassociateVolume(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
			VolumeAttachment volumeAttachment = storageProvider.disassociateVolume(parameters);
			exchange.getOut().setBody(volumeAttachment);
	}

	@Override
	public void deleteVolume(Exchange exchange) throws Exception {
			Map<String, Object> parameters = exchange.getIn().getHeaders();
			BlockStorageProvider storageProvider = new OpenStackBlockStorageProvider();
			Volume volume = storageProvider.deleteVolume(parameters);
			exchange.getOut().setBody(volume);
	}

	@Override
	public void createVolumeArray(Exchange exchange) throws Exception {
		// Array operations are refused outright: the exception leaves the out message unset and
		// stops normal routing of this exchange.
		throw new Exception("Operation not yet supported for openstack");
	}

	@Override
	public void associateVolumeArray(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for openstack");
	}

	@Override
	public void disassociateVolumeArray(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for openstack");
	}

	@Override
	public void deleteVolumeArray(Exchange exchange) throws Exception {
		throw new Exception("Operation not yet supported for openstack");
	}

}
