/*
 * Adapts Camel exchanges to AWS compute operations. Each method takes the inbound message headers
 * as its parameter map, drops the AccountAliasName entry, hands the map to a newly built
 * AWSComputeProvider, and puts whatever the provider returns on the out message body. The class
 * has no fields, so calls share no state beyond the exchange itself. Stop and destroy add the
 * requested node id to the provider's result map, and create turns an error reported by the
 * provider into an exception. Operations whose provider call yields nothing answer with an empty
 * string body, except IP association, which sets no body at all.
 */
package com.draritra.cmp.connector.cloud.compute.customizer.impl;

import com.draritra.cmp.connector.cloud.compute.customizer.ComputeCustomizer;
import com.draritra.cmp.connector.cloud.compute.provider.ComputeProvider;
import com.draritra.cmp.connector.cloud.compute.provider.impl.AWSComputeProvider;
import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.CloudCompute;
import com.draritra.cmp.connector.dto.CustomizationSpec;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.Folder;
import com.draritra.cmp.connector.dto.Hardware;
import com.draritra.cmp.connector.dto.Image;
import com.draritra.cmp.connector.dto.LaunchConfiguration;
import com.draritra.cmp.connector.dto.Location;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.util.HeaderUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;

/**
 * Every operation repeats the same steps: strip the alias header, call the provider with the
 * header map, then write the body. Only the provider method and the handling of its result differ.
 */
public class AWSComputeCustomizer implements ComputeCustomizer {

    /**
     * Any header the provider reads must already be on the in message; nothing here validates or
     * adds headers.
     */
    @Override
    public void createNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        // Removed before the provider call, so this entry is never among the parameters the
        // provider receives. The removal is made on the map that getHeaders returned.
        map.remove("AccountAliasName");
        // A new provider instance is built on every call; this class keeps no provider between
        // operations.
        ComputeProvider computeProvider = new AWSComputeProvider();
        CloudCompute cloudComputeDTO = computeProvider.createNode(map);
        // StringUtils.isNotBlank treats null, empty and whitespace-only text as no error. So a
        // signal error of "  " still yields a normal result, while "limit reached" throws
        // Exception with the message "Could not create node - limit reached".
        if (StringUtils.isNotBlank(cloudComputeDTO.getSignalError()))
            throw new Exception("Could not create node - " + cloudComputeDTO.getSignalError());
        // Reached only when no error was signalled, so the out body is never set for a failed
        // creation.
        exchange.getOut().setBody(cloudComputeDTO);
    }

    @Override
    public void startNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Unlike createNode, the returned CloudCompute is passed on without checking its signal
        // error.
        CloudCompute cloudComputeDTO = computeProvider.startNode(map);
        exchange.getOut().setBody(cloudComputeDTO);
    }

    @Override
    public void stopNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        // Read through HeaderUtil before the provider call, so the id the caller asked for is
        // reported even if the provider's result map lacks it.
        String nodeId = HeaderUtil.getHeaderValue(exchange, "NodeID");
        ComputeProvider computeProvider = new AWSComputeProvider();
        Map<String, Object> result = computeProvider.stopNode(map);
        // Overwrites any nodeId key the provider already put in the map. The provider must return
        // a non-null map that accepts writes.
        result.put("nodeId", nodeId);
        exchange.getOut().setBody(result);
    }

    @Override
    public void destroyNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        // Same id echo as stopNode: the destroy result map gets the caller's NodeID header under
        // the key nodeId.
        String nodeId = HeaderUtil.getHeaderValue(exchange, "NodeID");
        ComputeProvider computeProvider = new AWSComputeProvider();
        Map<String, Object> result = computeProvider.destroyNode(map);
        result.put("nodeId", nodeId);
        exchange.getOut().setBody(result);
    }

    @Override
    public void listHardware(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The provider's hardware list becomes the body as returned, with no filtering or sorting
        // here.
        List<Hardware> hardwareList = computeProvider.listHardware(map);
        exchange.getOut().setBody(hardwareList);
    }

    @Override
    public void listImages(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        List<Image> imageList = computeProvider.listImages(map);
        exchange.getOut().setBody(imageList);

    }

    @Override
    public void listNodes(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The CloudCompute list is set as the body exactly as the provider returns it, whether
        // empty or null.
        List<CloudCompute> cloudComputeList = computeProvider.listNodes(map);
        exchange.getOut().setBody(cloudComputeList);
    }

    @Override
    public void listAvailabilityZones(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Availability zones come back as Location objects; listDatacenters uses the same type
        // through a separate provider method.
        List<Location> locationList = computeProvider.listAvailabilityZones(map);
        exchange.getOut().setBody(locationList);

    }

    @Override
    public void listSecurityGroups(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Security groups are represented by the Firewall type, both here and in the create and
        // delete operations.
        List<Firewall> firewallList = computeProvider.listSecurityGroups(map);
        exchange.getOut().setBody(firewallList);
    }

    @Override
    public void associateIPToNode(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The provider call's outcome is not placed on the exchange and no out message is created.
        computeProvider.associateIPToNode(map);
    }

    @Override
    public void listSnapshots(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The body is a map from string keys to snapshot lists, as the provider groups them, not a
        // flat list.
        Map<String, List<Snapshot>> snapshotList = computeProvider.listSnapshots(map);
        exchange.getOut().setBody(snapshotList);
    }

    @Override
    public void listIPAddresses(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        List<Address> addressList = computeProvider.listIPAddresses(map);
        exchange.getOut().setBody(addressList);
    }

    @Override
    public void listFolders(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        List<Folder> folderList = computeProvider.listFolders(map);
        exchange.getOut().setBody(folderList);
    }

    @Override
    public void listCustomizationSpecs(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        List<CustomizationSpec> customizationSpecList = computeProvider.listCustomizationSpecs(map);
        exchange.getOut().setBody(customizationSpecList);
    }

    @Override
    public void listKeyPairs(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Declared as a raw Set, so this code does not fix the element type; consumers must know
        // what the provider puts in it.
        Set keyPairs = computeProvider.listKeyPairs(map);
        exchange.getOut().setBody(keyPairs);
    }

    @Override
    public void listDatacenters(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        List<Location> locationList = computeProvider.listDatacenters(map);
        exchange.getOut().setBody(locationList);

    }

    @Override
    public void listClusterDatastores(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Also a raw Set, passed through unchanged as the body.
        Set clusterDatastoresList = computeProvider.listClusterDatastores(map);
        exchange.getOut().setBody(clusterDatastoresList);
    }

    @Override
    public void createSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The body is the created group as the provider describes it in a Firewall.
        Firewall firewall = computeProvider.createSecurityGroup(map);
        exchange.getOut().setBody(firewall);
    }

    @Override
    public void deleteSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The Firewall the provider returns for the deleted group becomes the body.
        Firewall firewall = computeProvider.deleteSecurityGroup(map);
        exchange.getOut().setBody(firewall);
    }

    @Override
    public void createSnapshot(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        computeProvider.createSnapshot(map);
        // The provider call returns nothing used here, so an empty string body is the only success
        // signal for the route.
        exchange.getOut().setBody("");
    }

    @Override
    public void associateVolumeToNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Same empty-body acknowledgement as createSnapshot.
        computeProvider.associateVolumeToNode(map);
        exchange.getOut().setBody("");
    }

    @Override
    public void associateNodeToNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Same empty-body acknowledgement as createSnapshot.
        computeProvider.associateNodeToNetwork(map);
        exchange.getOut().setBody("");
    }

    @Override
    public void blockUntilReady(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // Returns only after the provider call returns, so a route step placed after this one runs
        // once that wait ends. The empty body carries no readiness details.
        computeProvider.blockUntilReady(map);
        exchange.getOut().setBody("");
    }

    @Override
    public void reboot(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // reboot and restartNode call different provider methods, but both put the returned
        // CloudCompute on the body.
        CloudCompute cloudComputeDTO = computeProvider.reboot(map);
        exchange.getOut().setBody(cloudComputeDTO);
    }

    @Override
    public void restartNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The result is not checked for a signal error before it becomes the body.
        CloudCompute cloudComputeDTO = computeProvider.restartNode(map);
        exchange.getOut().setBody(cloudComputeDTO);
    }

    @Override
    public void listLaunchConfiguration(Exchange exchange, ExecutorService executorService) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        map.remove("AccountAliasName");
        ComputeProvider computeProvider = new AWSComputeProvider();
        // The provider's launch configuration list becomes the body as returned.
        List<LaunchConfiguration> launchConfigurations = computeProvider.listLaunchConfiguration(map);
        exchange.getOut().setBody(launchConfigurations);
    }

}
