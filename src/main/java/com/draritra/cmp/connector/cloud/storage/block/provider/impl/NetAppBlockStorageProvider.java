/*
 * Implements the block-storage contract for NetApp by delegating the work. Listing calls
 * VServerUtil.showVolumes with connection values pulled from the parameter map, while creation and
 * deletion go to a NetAppStorageServerImpl built for each call. The class holds no fields, so
 * calls are independent of each other, and every other operation throws a plain Exception.
 */
package com.draritra.cmp.connector.cloud.storage.block.provider.impl;

import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.cloud.storageserver.VServerUtil;
import com.draritra.cmp.connector.cloud.storageserver.provider.impl.NetAppStorageServerImpl;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;
import com.draritra.cmp.connector.dto.VolumeType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetAppBlockStorageProvider implements BlockStorageProvider {

	@Override
	public Set<VolumeType> listVolumeTypes(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public List<Volume> listVolumes(Map<String, Object> parameters) throws Exception {
		// String.valueOf turns a missing key into the text "null" rather than a null reference, so
		// an absent header reaches showVolumes as that four-letter string.
		String endpoint = String.valueOf(parameters.get("Endpoint"));
		String identity = String.valueOf(parameters.get("Identity"));
		// The key is "Credentials" in the plural although the local variable is singular, so the
		// route must set that exact header name.
		String credential = String.valueOf(parameters.get("Credentials"));
		String vserverName = String.valueOf(parameters.get("VServerName"));
		String volumeName = String.valueOf(parameters.get("VolumeName"));

		// no volume name filter: lists every volume of the vserver
		List<Volume> volList = VServerUtil.showVolumes(endpoint, identity, credential, vserverName, null);
		// The list is returned as showVolumes produced it, with no further filtering here.
		return volList;
	}

	@Override
	public Volume createVolume(Map<String, Object> parameters) throws Exception {
		NetAppStorageServerImpl netAppStoreProvider = new NetAppStorageServerImpl();
		// The whole parameter map is forwarded, and whatever Volume the server implementation
		// builds, or any exception it throws, passes straight back to the caller.
		return netAppStoreProvider.createVolume(parameters);

	}

	@Override
	public VolumeAttachment associateVolume(Map<String, Object> parameters) throws Exception {
		// TODO-Not Yet implemented
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public Volume extendVolume(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public Snapshot snapshotVolume(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public Snapshot deleteSnapshotVolume(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public VolumeAttachment disassociateVolume(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public Volume deleteVolume(Map<String, Object> parameters) throws Exception {
		NetAppStorageServerImpl netAppStoreProvider = new NetAppStorageServerImpl();
		netAppStoreProvider.deleteVolume(parameters);
		// Whatever the server-side delete produces is not passed on: this method always returns
		// null, so the NetApp customizer puts a null body on the exchange.
		return null;
	}

	@Override
	public List<Volume> createVolumeArray(Map<String, Object> parameters) throws Exception {
		// Unsupported calls throw before reading the parameters, so for them even a null map makes
		// no difference.
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public List<VolumeAttachment> associateVolumeArray(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public List<VolumeAttachment> disassociateVolumeArray(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

	@Override
	public Volume deleteVolumeArray(Map<String, Object> parameters) throws Exception {
		throw new Exception("Operation not yet supported for netapp");
	}

}
