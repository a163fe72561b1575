/*
 * Reads inventory from a vSphere server through the vim25 API and turns it into connector DTOs:
 * per-VM snapshot lists, customization specs, and storage pods with their member datastores. Each
 * public call opens a session from the stored connection parameters, keeps it in a shared field,
 * and then works with it. The snapshot and datastore calls end that session in a finally block.
 * Bulk property fetches go through PropertyCollectorUtil, and the returned property tables are
 * copied into DTOs by key-matching helpers.
 */
package com.draritra.cmp.connector.util;

import com.draritra.cmp.connector.dto.ClusterDatastore;
import com.draritra.cmp.connector.dto.CustomizationSpec;
import com.draritra.cmp.connector.dto.DataStore;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 
 * Class retrieves information from vSphere
 * 
 */
public class VMwareBrowser {

	private static final Logger fLogger = LoggerFactory.getLogger(VMwareBrowser.class); 

	private final VMUtils vmUtils = new VMUtils();
	private final Map<String,String> connectionParams;
	/**
	 * Holds the session opened by the most recent public call; each call overwrites it before use.
	 */
	private ServiceInstance serviceInstance;
	
	public VMwareBrowser(Map<String,String> connectionParams) throws Exception {
		this.connectionParams = connectionParams;
	}
	
	/**
	 * Retrieves all snapshots from VMs
	 * 
	 * @param datacenterName
	 */
	public Map<String,List<Snapshot>> getAllVMSnapshots(String datacenterName) throws Exception{
		Map<String,List<Snapshot>> snapshotList = new HashMap<>();
		try {
			serviceInstance = vmUtils.getServiceInstance(connectionParams);
			Datacenter datacenter = vmUtils.findDatacenter(serviceInstance.getRootFolder(), datacenterName);
			ManagedEntity[] entities = new InventoryNavigator(datacenter).searchManagedEntities("VirtualMachine");
			// One property table comes back per VM, holding only the requested snapshot and name
			// values.
			Hashtable<Object,Object>[] vmProperties = PropertyCollectorUtil.retrieveProperties((ManagedObject[]) entities, "VirtualMachine", new String[] { "snapshot", "name" });
			for(Hashtable<Object,Object> vmProperty : vmProperties) {
				String name = (String) vmProperty.get("name");
				VirtualMachineSnapshotInfo snapshot = (VirtualMachineSnapshotInfo) vmProperty.get("snapshot");
				// VMs with no snapshot info are left out of the result map entirely, rather than
				// mapped to an empty list.
				if (snapshot != null) {
					VirtualMachineSnapshotTree[] rootSnapshotList = snapshot.getRootSnapshotList();
					List<Snapshot> snapshots = new ArrayList<Snapshot>();
					traversAllSnapshots(snapshots,rootSnapshotList);
					// The map is keyed by VM name, so two VMs sharing a name leave only the later
					// one's snapshots.
					snapshotList.put(name, snapshots);
				}
			}
		}
		finally {
			vmUtils.logout(serviceInstance);
		}
		return snapshotList;
	}

	/**
	 * Walks the snapshot forest depth-first, adding each node before its children. For example, a
	 * root A with child B and a second root C yields A, B, C.
	 */
	private void traversAllSnapshots(List<Snapshot> snapshots, VirtualMachineSnapshotTree[] tree) {
		if(tree == null) return;
		for(VirtualMachineSnapshotTree node : tree){
			Snapshot dto = new Snapshot();
			dto.setSnapshotName(node.getName());
			dto.setDescription(node.getDescription());
			dto.setStartDate(node.getCreateTime());
			dto.setQuiesced(node.isQuiesced());
			// The id joins the snapshot name and its numeric id, so snapshot "base" with id 3
			// becomes "base_3".
			dto.setSnapshotId(node.getName() + "_" + node.getId());
			snapshots.add(dto);
			traversAllSnapshots(snapshots, node.getChildSnapshotList());
		}
	}
	
	public Map<String,String> getConnectionParams() {
		return this.connectionParams;
	}

	/**
	 * Retrieves VMware Customization Specs
	 * @throws Exception
	 */
	public List<CustomizationSpec> listCustomizationSpecs(Map<String, Object> metadata) throws Exception {
		List<CustomizationSpec> specNames = new ArrayList<CustomizationSpec>();
		serviceInstance = vmUtils.getServiceInstance(connectionParams);
        // A null result from the spec manager yields an empty list.
        CustomizationSpecInfo[] customizationSpecs = serviceInstance.getCustomizationSpecManager().getInfo();
        if (customizationSpecs != null) {
        	for (CustomizationSpecInfo customizationSpecInfo : customizationSpecs) {
        		CustomizationSpec spec = new CustomizationSpec();
    			spec.setSpecName(customizationSpecInfo.getName());
    			spec.setSpecDescription(customizationSpecInfo.getDescription());
    			spec.setSpecType(customizationSpecInfo.getType());
    			spec.setVersion(customizationSpecInfo.getChangeVersion());
    			spec.setLastUpdated(customizationSpecInfo.getLastUpdateTime().getTime());
				specNames.add(spec);
			}
		}
		return specNames;
	}
	
	public List<ClusterDatastore> getAllClusterDataStores(String datacenter) throws Exception{
		try {
			serviceInstance = vmUtils.getServiceInstance(connectionParams);
			// The public path always requests the full (non-light) property sets.
			return getAllClusterDataStores(vmUtils.findDatacenter(serviceInstance.getRootFolder(), datacenter),false);
		}
		finally {
			vmUtils.logout(serviceInstance);
		}
	}
	
	private List<ClusterDatastore> getAllClusterDataStores(Datacenter datacenter, boolean light) throws Exception {
		// Stays null when no storage pods are found or no properties come back, so callers can
		// receive null instead of an empty list.
		List<ClusterDatastore> stores = null;
		Hashtable<Object,Object> properties;
		ManagedEntity[] entities = new InventoryNavigator(datacenter).searchManagedEntities("StoragePod");
		if(entities != null) {
			Hashtable<Object,Object>[] storeProperties = PropertyCollectorUtil.retrieveProperties((ManagedObject[]) entities, "StoragePod", vmUtils.getClusterDatastoreProperties(light));
			if(storeProperties != null) {
				stores = new ArrayList<ClusterDatastore>(storeProperties.length);
				for(int j = 0; j < storeProperties.length; j++) {
					ClusterDatastore clstore = new ClusterDatastore();
					properties = storeProperties[j];
					clstore.setDatacenter(datacenter.getName());
					// The DTO is added before its datastores are filled in; the later
					// setDatastores call still reaches it through the same reference.
					stores.add(setClusterStoreProperties(properties, clstore));

					// Indexing entities by j assumes the property tables come back in the same
					// order as the entities passed in.
					ManagedEntity[] dataStoreEntities = ((StoragePod)entities[j]).getChildEntity();
					if(dataStoreEntities != null) {
						Hashtable<Object,Object>[] dsstoreProperties = PropertyCollectorUtil.retrieveProperties((ManagedObject[]) dataStoreEntities, "Datastore", vmUtils.getDatastoreProperties(light));
						if(dsstoreProperties != null) {
							List<DataStore> dsstores = new ArrayList<DataStore>(dsstoreProperties.length);
							for(int i = 0; i < dsstoreProperties.length; i++) {
								properties = dsstoreProperties[i];
								DataStore store = new DataStore();
								// Likewise pairs datastore i's managed object reference with
								// property table i, so both arrays must stay aligned.
								store.setVendorInternalId(dataStoreEntities[i].getMOR().get_value());
								store.setDatacenter(datacenter.getName());
								dsstores.add(setStoreProperties(properties, store));
							}
							clstore.setDatastores(dsstores);
						}
					}
				}
			}
		}
		fLogger.debug("found cluster datastores : "+stores);
		return stores;
	}
	
	/**
	 * Copies only the recognised property paths into the DTO and ignores any other keys. A key
	 * absent from the table leaves that field unset, and capacity and free space are expected to
	 * arrive as Long values.
	 */
	private DataStore setStoreProperties(Hashtable<Object,Object> properties, DataStore store) {
		for (Object property : properties.keySet()) {
			if ("info.name".equals(property)) {
				store.setName((String)properties.get(property));
			}
			else if ("summary.capacity".equals(property)) {
				store.setCapacity((Long)properties.get(property));
			}
			else if ("summary.type".equals(property)) {
				store.setType((String)properties.get(property));
			}
			else if ("summary.freeSpace".equals(property)) {
				store.setFree((Long)properties.get(property));
	    	}
		}
		return store;
	}
	
	/**
	 * Same key matching as the datastore helper, but the pod name comes from summary.name and
	 * there is no type field.
	 */
	private ClusterDatastore setClusterStoreProperties(Hashtable<Object,Object> properties, ClusterDatastore store) {
		for (Object property : properties.keySet()) {
			if ("summary.name".equals(property)) {
				store.setName((String)properties.get(property));
			}
			else if ("summary.capacity".equals(property)) {
				store.setCapacity((Long)properties.get(property));
			}
			else if ("summary.freeSpace".equals(property)) {
				store.setFree((Long)properties.get(property));
	    	}
		}
		return store;
	}
}
