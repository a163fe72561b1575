/*
 * Works out, for a set of vSphere networks, which ones are distributed port groups and which
 * distributed switch each group belongs to, so callers can find a group by a "group (switch)"
 * name. A caller builds the mapper from network references or from network objects, calls map(),
 * then reads the results through the getters. Before map() runs, the lookup map is empty and the
 * list is null. map() collects the port groups and fetches each group's switch, name and key in
 * one property query. It keeps the groups the request names, then resolves their switches to fill
 * in each switch's name and UUID.
 */
package com.draritra.cmp.connector.util;

import com.draritra.cmp.connector.dto.VMwareRequest;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NetworkPortMapper {
    /**
     * Guards map() so the vSphere queries run once per instance.
     */
    boolean mapped = false;
    /**
     * Keyed by "portGroupName (switchName)" and filled only at the very end of map().
     */
    Map<String,PortNameAndSwitchMap> portNameAndSwitchMappedByFullName = new HashMap<>();
    private ManagedEntity[] networks ;
    private ManagedObjectReference[] networkMors ;
    private  ServerConnection serverConnection;
    private VMwareRequest vmrequest;
    private ArrayList<PortNameAndSwitchMap> portNameAndSwitchMaps;

    /**
     * with arrays of managed object references of the networks, we are able to
     * distinguish the port groups and switches used by the network adapters
     *
     * @param networks
     * @param serverConnection
     * @param request
     */
    public NetworkPortMapper(ManagedObjectReference[] networks, ServerConnection serverConnection, VMwareRequest request) {
        // Only the references are kept here; map() turns them into managed entities the first time
        // it runs.
        networkMors = networks;
        this.serverConnection = serverConnection;
        this.vmrequest = request;
    }
    
    public NetworkPortMapper(com.vmware.vim25.mo.Network[] networks, ServerConnection serverConnection,VMwareRequest vmrequest) {
        // The array cast is a widening one, since every Network is a ManagedEntity; networkMors
        // stays null, and map() does not read it because networks is already set.
        this.networks= (ManagedEntity[]) networks;
        this.serverConnection= serverConnection;
        this.vmrequest= vmrequest;
    }

    public void map() throws Exception {
        if (mapped == true) {
            return;
        }
        // The flag is set before any query, so if the work below throws, later calls return at
        // once without retrying and the results stay as far as they got.
        mapped = true;

        if (networks == null) {
            networks = MorUtil.createManagedEntities(serverConnection, networkMors);

        }

        ArrayList<DistributedVirtualPortgroup> distributedNetworkPGs = new ArrayList<>();

        // Standard networks are skipped; only distributed port groups have a switch to resolve.
        for (int i = 0; i < networks.length; i++) {
            ManagedEntity n = networks[i];

            if (n instanceof DistributedVirtualPortgroup) {
                DistributedVirtualPortgroup group = (DistributedVirtualPortgroup) n;
                distributedNetworkPGs.add(group);
            }
        }

        // Returns one table per port group, in the order of the array passed in, each holding the
        // three requested properties.
        Hashtable[] vds4PGs = PropertyCollectorUtil.retrieveProperties(distributedNetworkPGs.toArray(new DistributedVirtualPortgroup[distributedNetworkPGs.size()]), "DistributedVirtualPortgroup", new String[]{"config.distributedVirtualSwitch", "name", "key"});
        ArrayList<ManagedObjectReference> allDSMOROnHost = new ArrayList<>();

        this.portNameAndSwitchMaps = new ArrayList<>();

        for (int i = 0; i < vds4PGs.length; i++) {

            String portGroupName = (String) vds4PGs[i].get("name");


            //with a request only the port groups named by one of its network adapters are mapped,
            //without one every port group is mapped
            if (vmrequest != null) {

                // Each test is a substring check on an adapter's network name, so an adapter set
                // to "Prod (dvs01)" selects the group named "Prod".
                if (((vmrequest.getNwAdapter1NetworkName() != null) && (vmrequest.getNwAdapter1NetworkName().contains(portGroupName)))
                        || ((vmrequest.getNwAdapter2NetworkName() != null) && (vmrequest.getNwAdapter2NetworkName().contains(portGroupName)))
                        || ((vmrequest.getNwAdapter3NetworkName() != null) && (vmrequest.getNwAdapter3NetworkName().contains(portGroupName)))
                        || ((vmrequest.getNwAdapter4NetworkName() != null) && (vmrequest.getNwAdapter4NetworkName().contains(portGroupName)))
                   ) {
                    ManagedObjectReference vdsManagedObjectReference = (ManagedObjectReference) vds4PGs[i].get("config.distributedVirtualSwitch");
                    // Switch references are added in step with portNameAndSwitchMaps, one per kept
                    // group, so index i in both lists refers to the same group; the pairing loop
                    // below depends on this.
                    allDSMOROnHost.add(vdsManagedObjectReference);


                    PortNameAndSwitchMap map = new PortNameAndSwitchMap();
                    map.setPortGroupName(portGroupName);
                    map.setDistributedVirtualSwitchMor(vdsManagedObjectReference);
                    map.setPortGroupId((String)vds4PGs[i].get("key"));
                    portNameAndSwitchMaps.add(map);
                }
            }
            else {
                ManagedObjectReference vdsManagedObjectReference = (ManagedObjectReference) vds4PGs[i].get("config.distributedVirtualSwitch");
                allDSMOROnHost.add(vdsManagedObjectReference);


                PortNameAndSwitchMap map = new PortNameAndSwitchMap();
                map.setPortGroupName(portGroupName);
                map.setDistributedVirtualSwitchMor(vdsManagedObjectReference);
                map.setPortGroupId((String)vds4PGs[i].get("key"));
                portNameAndSwitchMaps.add(map);
            }
        }

        ManagedObjectReference[] allDistributedSwitchesOnHost = new ManagedObjectReference[allDSMOROnHost.size()];

        allDistributedSwitchesOnHost = allDSMOROnHost.toArray(allDistributedSwitchesOnHost);

        // All switches are resolved in one call; a switch shared by two kept groups appears twice,
        // once for each group.
        ManagedEntity[] dvs = MorUtil.createManagedEntities(serverConnection, allDistributedSwitchesOnHost);

        for (int i = 0; i < dvs.length; i++) {
            // The i-th entity is paired with the i-th map, which relies on the entities coming
            // back in the order of the references passed in.
            PortNameAndSwitchMap portNameAndSwitchMap = portNameAndSwitchMaps.get(i);
            portNameAndSwitchMap.setSwitchUuid(((DistributedVirtualSwitch) dvs[i]).getUuid());
            portNameAndSwitchMap.setSwitchName(dvs[i].getName());
        }


        for (PortNameAndSwitchMap map : portNameAndSwitchMaps) {
            // Builds the same key as PortNameAndSwitchMap.getFullName, so group "Prod" on switch
            // "dvs01" gives "Prod (dvs01)"; when two maps share a key, the last one wins.
            portNameAndSwitchMappedByFullName.put(StringUtils.join(new String[]{
                    map.getPortGroupName(), " (", map.getSwitchName(), ")"
            }), map);
        }
    }

    /**
     * @return the portNameAndSwitchMappedByFullName
     */
    public Map<String,PortNameAndSwitchMap> getPortNameAndSwitchMappedByFullName() {
        return portNameAndSwitchMappedByFullName;
    }

    /**
     * @param portNameAndSwitchMappedByFullName the portNameAndSwitchMappedByFullName to set
     */
    public void setPortNameAndSwitchMappedByFullName(Map<String,PortNameAndSwitchMap> portNameAndSwitchMappedByFullName) {
        // A map set here is still written into by a later first call to map(), since map() adds to
        // whatever map this field holds.
        this.portNameAndSwitchMappedByFullName = portNameAndSwitchMappedByFullName;
    }


    public ArrayList<PortNameAndSwitchMap> getPortNameAndSwitchMaps() {
        return portNameAndSwitchMaps;
    }

    public void setPortNameAndSwitchMaps(ArrayList<PortNameAndSwitchMap> portNameAndSwitchMaps) {
        this.portNameAndSwitchMaps = portNameAndSwitchMaps;
    }
}
