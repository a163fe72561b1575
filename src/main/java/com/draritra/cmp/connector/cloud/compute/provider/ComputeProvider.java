package com.draritra.cmp.connector.cloud.compute.provider;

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

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ComputeProvider {
	
	/**
	 * Provides support for provisioning virtual machines on the cloud / virtualization platform. 
	 * @param in
	 * 			Key        	  			Value
	 * 		   resourceName    		=	name of the resource 
	 * 		   defaultUserAccount 	=	default user account to be used
	 * 		   virtualDcName		=	name of the virtual datacenter where VM is to be created,
	 *		   cluster				= 	name of cluster where VM is to be created, 
	 *		   resourcePool			= 	name of resourcePool where VM is to be created,
	 *		   snapshotFileLoc		=	Location/folder where VM is to be created,
	 *		   datastore			=	datastore name where VM is to be created,
	 *		   cpu 					= 	required number of CPUs, (Need to specify only from management UI)
	 *		   ram					=	ram in GB, to be allocated. (Need to specify only from management UI)
	 *		   imageID				=	Unique identifier for the image,
	 *		   OS					=	Operating system,
	 *		   networkAddress		=	IP address of network(if any).
	 *		   computeResourceId	=	Unique Id of the resource in cloud. 
	 *		   ipNetworkId			=	IP address of network(if any). 
	 *		   hardwareId			=	Unique Id of hardware in cloud.
	 *         duplex				= 	duplex or half duplex.
	 *		   domainName			=	Name of the domain to which this node belongs (if any).
	 *		   dNSServers			= 	Server address  (if any).
	 *		   licenseKey			=	License key (if any).
	 *		   timeZone				= 	timezone used by node.
	 *		   nIC					= 	Network Interface Card.
	 *		   customizationSpec	=	Customization specification.
	 *		   configurationSpec	=	Configuration Specification
	 *		   managementServer		= 	User defined management group.
	 * @return
	 * 		the created node.
	 * @throws Exception
	 */
	CloudCompute createNode(Map<String,Object> in) throws Exception ;
    
	
	/**
	 * Starts the VM / Node  on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to start the VM.
	 * 		 In most time, only nodeId is sufficient to start the node.  
	 *        Key        	  			Value
	 *        nodeId 					= Unique Id of VM/Node or resource in cloud environment.
	 *        cloudProvider 			= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName			= account user name
	 *        accountPassword 			= account password
	 *        virtualDcName				= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl				= management url of virtual data center (if any)
	 *        computeResourceId			= Unique Id of compute resource
	 *        launchConfigurationSpec	= launch configuration spec of node
	 *  @return
	 * 		the started node.
	 * 	@throws Exception
	 * 
	 */
	CloudCompute startNode(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * Stops the VM / Node  on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to stop the VM.
	 * 		 In most time, only nodeId is sufficient to stop the node.  
	 *        Key        	  			Value
	 *        nodeId 					= Unique Id of VM/Node or resource in cloud environment.
	 *        cloudProvider 			= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName			= account user name
	 *        accountPassword 			= account password
	 *        virtualDcName				= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl				= management url of virtual data center (if any)
	 *        computeResourceId			= Unique Id of compute resource
	 *        launchConfigurationSpec	= launch configuration spec of node
	 *        useVFC					= boolean value, true if node is to be stopped using provision link.
	 *  @return
	 * 		Map of key value pairs.
	 * 	@throws Exception
	 * 
	 */
	Map<String, Object> stopNode(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * Destroys the VM / Node  on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to destroy the VM.
	 * 		 In most time, only nodeId is sufficient to destroy the node.  
	 *        Key        	  			Value
	 *        nodeId 					= Unique Id of VM/Node or resource in cloud environment.
	 *        cloudProvider 			= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName			= account user name
	 *        accountPassword 			= account password
	 *        virtualDcName				= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl				= management url of virtual data center (if any)
	 *        computeResourceId			= Unique Id of compute resource
	 *        launchConfigurationSpec	= launch configuration spec of node
	 *  @return
	 * 		Map of key value pairs.
	 * 	@throws Exception
	 * 
	 */
	Map<String, Object> destroyNode(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * Lists hardware available on VM on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to list the hardware.
	 *        Key        	  			Value
	 *        nodeId 					= Unique Id of VM/Node or resource in cloud environment.
	 *        cloudProvider 			= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName			= account user name
	 *        accountPassword 			= account password
	 *        virtualDcName				= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl				= management url of virtual data center (if any)
	 *        computeResourceId			= Unique Id of compute resource
	 *        launchConfigurationSpec	= launch configuration spec of node
	 *  @return
	 * 		List of hardware.
	 * 	@throws Exception
	 * 
	 */
	List<Hardware> listHardware(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List available virtual machine images on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of images.
	 * 		 In most time, only nodeId is sufficient to list the images.  
	 *        Key        	  			Value
	 *        nodeId 					= Unique Id of VM/Node or resource in cloud environment.
	 *        cloudProvider 			= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName			= account user name
	 *        accountPassword 			= account password
	 *        virtualDcName				= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl				= management url of virtual data center (if any)
	 *        computeResourceId			= Unique Id of compute resource
	 *        launchConfigurationSpec	= launch configuration spec of node
	 *        isLibItem					= boolean value, true if listing ISO images from ContentLibrary 
	 *        contentLibraryName		= name of the content library, if applicable.
	 *        otherOnly					= boolean value, true if listing other ovf local items from ContentLibrary 
	 * @return
	 * 		List of images.
	 * @throws Exception
	 * 
	 */
	List<Image> listImages(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List all nodes in cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of nodes.
	 *        Key        	  			Value
	 *        nodeId 					= Unique Id of VM/Node or resource in cloud environment.
	 *        cloudProvider 			= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName			= account user name
	 *        accountPassword 			= account password
	 *        virtualDcName				= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl				= management url of virtual data center (if any)
	 *        computeResourceId			= Unique Id of compute resource
	 *        launchConfigurationSpec	= launch configuration spec of node
	 * @return
	 * 		List of nodes.
	 * @throws Exception
	 * 
	 */
	List<CloudCompute> listNodes(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List all the available zones in cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of zones and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= Unique Id of compute resource
	 * @return
	 * 		List of zones.
	 * @throws Exception
	 * 
	 */
	List<Location>  listAvailabilityZones(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List all the security groups in cloud provider
	 * @param in
	 * 		 Map containing information for cloud provider to get list of security groups and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= Unique Id of compute resource
	 *        vpcId								= Unique Id of VPC, if applicable
	 * @return
	 * 		List of security groups.
	 * @throws Exception
	 * 
	 */
	List<Firewall> listSecurityGroups(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * Associate an IP address to a virtual machine/compute node.
	 * @param in
	 * 		 Map containing information for cloud provider to associate the IP address and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= Unique Id of compute resource
	 *        vpcId								= Unique Id of VPC, if applicable
	 * @throws Exception
	 * 
	 */
	void associateIPToNode(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List snapshots of VMs on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of snapshots and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= Unique Id of compute resource
	 *        vpcId								= Unique Id of VPC, if applicable
	 * @return
	 * 		Map of snapshot lists.
	 * @throws Exception
	 * 
	 */
	Map<String, List<Snapshot>> listSnapshots(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List IP addresses present on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of IP addresses and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 * @return
	 * 		List of IP addresses.
	 * @throws Exception
	 * 
	 */
	List<Address> listIPAddresses(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List all the folders present on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of folders and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 * @return
	 * 		List of folders.
	 * @throws Exception
	 * 
	 */
	List<Folder> listFolders(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List customization specs available for creation of VMs on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of customization specs and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        vmName							= name of the virtual machine 
	 *        specName							= name of the customizations spec
	 * @return
	 * 		List of customization specs.
	 * @throws Exception
	 * 
	 */
	List<CustomizationSpec> listCustomizationSpecs(Map<String, Object> in) throws Exception ;
	
	
	/**
	 * List all available KeyPairs on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of key pairs and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= Unique Id of compute resource
	 *        managementResourceId				= Unique Id of management resource
	 *        credentialKeyPair					= credential key pair used
	 * @return
	 * 		Set of key pairs.
	 * @throws Exception
	 * 
	 */
	Set<?> listKeyPairs(Map<String, Object> in) throws Exception ; 
	
	
	/**
	 * List available datacenters on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of datacenters and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= Unique Id of compute resource
	 * @return
	 * 		List of datacenters.
	 * @throws Exception
	 * 
	 */
	List<Location> listDatacenters(Map<String, Object> in) throws Exception ;
	

	/**
	 * List available datastore clusters on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to get list of datastore clusters and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 * @return
	 * 		Set of datastore clusters.
	 * @throws Exception
	 * 
	 */
	Set<?> listClusterDatastores(Map<String, Object> in) throws Exception ;
	

	/**
	 * Creates a new security group on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to create the security group and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= Unique Id of compute resource.
	 *        regionId							= region where firewall security group is to be created
	 *        securityGroupName					= name of the security group to be created
	 *        desc								= Firewall security group description.
	 *        vpcId								= Virtual Private Cloud ID.
	 *        
	 * @return
	 * 		the created security group.
	 * @throws Exception
	 * 
	 */
	Firewall createSecurityGroup(Map<String, Object> in) throws Exception ; 
	
	
	/**
	 * Deletes a security group on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to delete the security group and other parameters.
	 *        Key        	  					Value
	 *        cloudProvider 					= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName					= account user name
	 *        accountPassword 					= account password
	 *        virtualDcName						= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl						= management url of virtual data center (if any)
	 *        computeResourceId					= compute Resource ID 
	 *        vpcId								= Virtual Private Cloud ID
	 *        securityGroupName					= security group name
	 *        regionId							= region ID
	 * @return
	 * 		the deleted security group.
	 * @throws Exception
	 * 
	 */
	Firewall deleteSecurityGroup(Map<String, Object> in) throws Exception ; 

	void createSnapshot(Map<String,Object> in) throws Exception;

	void associateVolumeToNode(Map<String, Object> in) throws Exception;

	void associateNodeToNetwork(Map<String, Object> in) throws Exception;

	void blockUntilReady(Map<String,Object> in) throws Exception;

	CloudCompute reboot(Map<String,Object> in) throws Exception;
	
	
	/**
	 * Restarts the VM / Node  on cloud provider.
	 * @param in
	 * 		 Map containing information for cloud provider to restart the VM.
	 * 		 In most time, only nodeId is sufficient to restart the node.  
	 *        Key        	  			Value
	 *        nodeId 					= Unique Id of VM/Node or resource in cloud environment.
	 *        cloudProvider 			= Name of the cloud provider, e.g. AWS, VMware vSphere etc.
	 *        accountUserName			= account user name
	 *        accountPassword 			= account password
	 *        virtualDcName				= Name of the virtual data center in management software (if any)
	 *        virtualDcUrl				= management url of virtual data center (if any)
	 *        computeResourceId			= Unique Id of compute resource
	 *        launchConfigurationSpec	= launch configuration spec of node
	 *  @return
	 * 		the restarted node.
	 * 	@throws Exception
	 * 
	 */
	CloudCompute restartNode(Map<String, Object> in) throws Exception ;

	/**
	 * Resize the VM / Node  on cloud provider
	 * @param nodeId
	 * @param parameter
	 * @return the resized node.
	 * @throws Exception
	 */
	CloudCompute resizeNode(String nodeId,Map<String, String> parameter) throws Exception ;
	
	List<LaunchConfiguration> listLaunchConfiguration(Map<String,Object> in) throws Exception;
}
