/*
 * Adapts Camel exchanges to OpenStack compute operations. Each handler reads the inbound message
 * headers as its parameter map, creates a new OpenStackComputeProvider, calls the provider method
 * of the same name, and writes the result to the out message body. The class has no fields, so
 * nothing carries over between calls, and no handler uses the ExecutorService argument it
 * receives. Operations that return nothing set an empty string body, and associateIPToNode sets no
 * body at all. Only createNode inspects the result for an error signal and turns it into an
 * exception.
 */
package com.draritra.cmp.connector.cloud.compute.customizer.impl;

import com.draritra.cmp.connector.cloud.compute.customizer.ComputeCustomizer;
import com.draritra.cmp.connector.cloud.compute.provider.ComputeProvider;
import com.draritra.cmp.connector.cloud.compute.provider.impl.OpenStackComputeProvider;
import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.CloudCompute;
import com.draritra.cmp.connector.dto.CustomizationSpec;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.Folder;
import com.draritra.cmp.connector.dto.Hardware;
import com.draritra.cmp.connector.dto.Image;
import com.draritra.cmp.connector.dto.Location;
import com.draritra.cmp.connector.dto.Snapshot;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields; every handler keeps its state in local variables and in a provider instance
 * created for that call alone.
 */
public class OpenStackComputeCustomizer implements ComputeCustomizer {

    @Override
    public void createNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        // The header map is handed to the provider as it stands, so every input the provider reads
        // must arrive as an inbound header on the exchange.
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        CloudCompute cloudComputeDTO=computeProvider.createNode(map);
        // isNotBlank treats null, an empty string and whitespace-only text alike as no error. A
        // signal of "quota exceeded" throws "Could not create node - quota exceeded", while a
        // signal of "  " passes through as success.
        if (StringUtils.isNotBlank(cloudComputeDTO.getSignalError())) {
            throw new Exception("Could not create node - " + cloudComputeDTO.getSignalError());
        }
        // Reached only when no error was signalled, because the throw above leaves the out body
        // unset. The DTO goes on the out message so the next step of the route reads it as its
        // body.
        exchange.getOut().setBody(cloudComputeDTO);
    }

    @Override
    public void startNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Unlike createNode, this handler does not inspect the returned DTO's signal error, so any
        // error the DTO carries reaches the body unchanged.
        CloudCompute cloudComputeDTO=computeProvider.startNode(map);
        exchange.getOut().setBody(cloudComputeDTO);
    }

    @Override
    public void stopNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Stop returns a plain map instead of a CloudCompute DTO, so routes that consume this body
        // must expect a different shape than start or create produce.
        Map<String, Object> result=computeProvider.stopNode(map);
        exchange.getOut().setBody(result);
    }

    @Override
    public void destroyNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Destroy also yields a generic map, as stop does, and places it on the body without
        // checking it.
        Map<String, Object> result=computeProvider.destroyNode(map);
        exchange.getOut().setBody(result);
    }

    @Override
    public void listLaunchConfiguration(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
    }

    @Override
    public void listHardware(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        List<Hardware> hardwareList=computeProvider.listHardware(map);
        exchange.getOut().setBody(hardwareList);   
    }

    @Override
    public void listImages(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        List<Image> imageList=computeProvider.listImages(map);
        exchange.getOut().setBody(imageList);
    }

    @Override
    public void listNodes(Exchange exchange, ExecutorService executorService) throws Exception 
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // The node list is placed on the body as returned by the provider; this handler does no
        // filtering or conversion.
        List<CloudCompute> cloudComputeList=computeProvider.listNodes(map);
        exchange.getOut().setBody(cloudComputeList);
    }

    @Override
    public void listAvailabilityZones(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Availability zones are expressed as Location objects, the same type listDatacenters puts
        // on the body, so a consumer cannot tell the two apart by type alone.
        List<Location> locationList=computeProvider.listAvailabilityZones(map);
        exchange.getOut().setBody(locationList);
    }

    @Override
    public void listSecurityGroups(Exchange exchange, ExecutorService executorService) throws Exception {
       Map<String, Object> map = exchange.getIn().getHeaders();
       ComputeProvider computeProvider = new OpenStackComputeProvider();
       List<Firewall> firewallList=computeProvider.listSecurityGroups(map);
       exchange.getOut().setBody(firewallList);
    }

    @Override
    public void associateIPToNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // The provider's result, if any, is discarded, and the out body is never written here.
        computeProvider.associateIPToNode(map);
    }

    @Override
    public void listSnapshots(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // The provider groups snapshots into lists under string keys, and the whole map becomes
        // the body without being flattened.
        Map<String,List<Snapshot>> snapshotList=computeProvider.listSnapshots(map);
        exchange.getOut().setBody(snapshotList);
    }

    @Override
    public void listIPAddresses(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        List<Address> addressList=computeProvider.listIPAddresses(map);
        exchange.getOut().setBody(addressList);          
    }

    @Override
    public void listFolders(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        List<Folder> folderList=computeProvider.listFolders(map);
        exchange.getOut().setBody(folderList);   
    }

    @Override
    public void listCustomizationSpecs(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        List<CustomizationSpec> customizationSpecList=computeProvider.listCustomizationSpecs(map);
        exchange.getOut().setBody(customizationSpecList);   
    }

    @Override
    public void listKeyPairs(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // The provider returns a raw Set, so nothing in this code fixes the element type that
        // consumers of the body will receive.
        Set keyPairs=computeProvider.listKeyPairs(map);
        exchange.getOut().setBody(keyPairs);   
    }

    @Override
    public void listDatacenters(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        List<Location> locationList=computeProvider.listDatacenters(map);
        exchange.getOut().setBody(locationList);   
    }

    @Override
    public void listClusterDatastores(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Like listKeyPairs, this passes a raw Set through, so the element type depends entirely
        // on the provider.
        Set clusterDatastoresList=computeProvider.listClusterDatastores(map);
        exchange.getOut().setBody(clusterDatastoresList);   
    }

    @Override
    public void createSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Creation returns the resulting Firewall, which becomes the body for the route's next
        // step.
        Firewall firewall=computeProvider.createSecurityGroup(map);
        exchange.getOut().setBody(firewall); 
    }

    @Override
    public void deleteSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Deletion also returns a Firewall rather than a status, and that object is placed on the
        // body just as creation's result is.
        Firewall firewall=computeProvider.deleteSecurityGroup(map);
        exchange.getOut().setBody(firewall); 

    }

    @Override
    public void createSnapshot(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        computeProvider.createSnapshot(map);
        // The provider call returns nothing here, so an empty string is set to give downstream
        // steps a non-null body.
        exchange.getOut().setBody("");

    }

    @Override
    public void associateVolumeToNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // The same empty-string body pattern applies: success is signalled only by the absence of
        // an exception from the provider.
        computeProvider.associateVolumeToNode(map);
        exchange.getOut().setBody("");
    }

    @Override
    public void associateNodeToNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        computeProvider.associateNodeToNetwork(map);
        exchange.getOut().setBody("");
    }

    @Override
    public void blockUntilReady(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // The provider call runs on the calling route thread, because the executor argument is not
        // used, so the exchange waits until the provider returns.
        computeProvider.blockUntilReady(map);
        exchange.getOut().setBody("");
    }

    @Override
    public void reboot(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // Reboot and restartNode call separate provider methods, and both return a CloudCompute
        // DTO as the body.
        CloudCompute cloudComputeDTO=computeProvider.reboot(map);
        exchange.getOut().setBody(cloudComputeDTO);
    }

    @Override
    public void restartNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        ComputeProvider computeProvider = new OpenStackComputeProvider();
        // As with reboot, the signal error on the returned DTO is not checked before the DTO is
        // placed on the body.
        CloudCompute cloudComputeDTO=computeProvider.restartNode(map);
        exchange.getOut().setBody(cloudComputeDTO);
    }

}
