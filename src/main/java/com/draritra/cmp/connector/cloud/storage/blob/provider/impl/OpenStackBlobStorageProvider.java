/*
 * Runs container and object operations against OpenStack object storage from a header-style
 * metadata map and turns the results into StorageContainer and BlobStore DTOs. Each public method
 * reads names with HeaderUtil, gets an OpenStackUtil for the same map and calls init before any
 * storage call. It then performs one operation and either reads the state back through the two
 * private builders or returns a stub DTO. The builders list a container's objects, fetch each
 * object's content as a string and map the name, hash and last_modified fields. The public methods
 * catch only BlobStorageException and rethrow it with an operation-specific message; other
 * exceptions pass up unchanged.
 */
package com.draritra.cmp.connector.cloud.storage.blob.provider.impl;

import com.draritra.cmp.connector.cloud.storage.blob.component.BlobStorageException;
import com.draritra.cmp.connector.cloud.storage.blob.provider.BlobStorageProvider;
import com.draritra.cmp.connector.dto.BlobStore;
import com.draritra.cmp.connector.dto.StorageContainer;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.OpenStackUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenStackBlobStorageProvider implements BlobStorageProvider {

    private static final Logger fLogger = LoggerFactory.getLogger(OpenStackBlobStorageProvider.class);

    @Override
    public List<StorageContainer> listStorageContainers(Map<String, Object> metaData) throws Exception {
        try {
            List<StorageContainer> storageContainers = new ArrayList<StorageContainer>();

            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Listing Storage Containers from openstack");
            }

            // Every method here repeats this pair, because init has to run before listContainers
            // or any other storage call on the util.
            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metaData);
            openStackUtil.init();
            // The list is raw, so each element is cast to a map and its name entry read;
            // String.valueOf turns a missing name into the text "null" instead of throwing.
            List list = openStackUtil.listContainers();
            list.forEach(s -> {
                Map<String, String> map = (Map<String, String>) s;
                String containerName = String.valueOf(map.get("name"));
                // Each container is built by the shared builder, so the result holds every object
                // with its content, not just the container names.
                storageContainers.add(buildStorageContainerObject(openStackUtil, containerName));
            });
            return storageContainers;
        } catch (BlobStorageException ex) {
            fLogger.error("Could not list containers from openstack. Error Details - " + ex.getMessage());
            throw new BlobStorageException("Could not list containers from openstack. Error : " + ex.getMessage());
        }
    }

    @Override
    public StorageContainer createContainer(Map<String, Object> metaData) throws Exception {
        // The name is read before the try so that the error message in the catch block can include
        // it.
        String containerName = HeaderUtil.getSafeValue(metaData, "ContainerName");

        try {
            // The level check avoids building the concatenated message when debug logging is off.
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Creating container with name '" + containerName + "'");
            }

            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metaData);
            openStackUtil.init();
            openStackUtil.createContainer(containerName);
            // The container is read back from storage after creation, so the result carries status
            // available together with whatever objects the listing returns.
            return buildStorageContainerObject(openStackUtil, containerName);
        } catch (BlobStorageException ex) {
            fLogger.error("Could not create container in openstack with container name '" + containerName + "'. " +
                    "Error Details - " + ex.getMessage());
            throw new BlobStorageException("Failed to create container with name : " + containerName + ". Error: " +
                    ex.getMessage());
        }
    }

    @Override
    public StorageContainer deleteContainer(Map<String, Object> metaData) throws Exception {
        String containerName = HeaderUtil.getSafeValue(metaData, "ContainerName");

        try {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Deleting container '" + containerName + "'");
            }

            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metaData);
            openStackUtil.init();
            openStackUtil.deleteContainer(containerName);
            // The container is not read back after deletion: the DTO carries only the name and the
            // status deleted, with its other fields null.
            return new StorageContainer(containerName, null, null, "deleted", null);
        } catch (BlobStorageException ex) {
            fLogger.error("Could not delete container from openstack '" + ex.getMessage() + "'");
            throw new BlobStorageException("Could not delete container from openstack : " + ex.getMessage());
        }
    }

    @Override
    public BlobStore getObject(Map<String, Object> metaData) throws Exception {
        String containerName = HeaderUtil.getSafeValue(metaData, "ContainerName");
        String objectName = HeaderUtil.getSafeValue(metaData, "ObjectName");

        try {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Getting object '" + objectName + "' from container '" + containerName);
            }

            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metaData);
            openStackUtil.init();
            // Returns null when no object in the container has the requested name.
            return buildBlobStoreObject(openStackUtil, containerName, objectName);
        } catch (BlobStorageException ex) {
            fLogger.error("Could not retrieve object from container in openstack. " +
                    "Error Details - " + ex.getMessage());
            throw new BlobStorageException("Could not retrieve object from container in openstack : " + ex
                    .getMessage());
        }
    }

    @Override
    public BlobStore putObject(Map<String, Object> metaData) throws Exception {
        String containerName = HeaderUtil.getSafeValue(metaData, "ContainerName");
        String objectName = HeaderUtil.getSafeValue(metaData, "ObjectName");
        // The content arrives as a string header and is uploaded as the object's content.
        String objectContent = HeaderUtil.getSafeValue(metaData, "ObjectContent");
        try {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Creating object '" + objectName + "' in container '" + containerName + "'");
            }

            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metaData);
            openStackUtil.init();
            openStackUtil.putObjectInContainer(containerName, objectName, objectContent);
            // The object is read back after upload, so its hash and last-modified time come from
            // the storage listing, not from the input.
            return buildBlobStoreObject(openStackUtil, containerName, objectName);
        } catch (BlobStorageException ex) {
            fLogger.error("Could not create object '" + objectName
                    + "' in container '" + containerName +
                    "'. Error Details - " + ex.getMessage());
            throw new BlobStorageException("Could not create object in container : " + ex.getMessage());
        }
    }

    @Override
    public BlobStore deleteObject(Map<String, Object> metaData) throws Exception {
        String containerName = HeaderUtil.getSafeValue(metaData, "ContainerName");
        String objectName = HeaderUtil.getSafeValue(metaData, "ObjectName");

        try {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Deleting object '" + objectName + "' from container '" + containerName + "'");
            }
            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metaData);
            openStackUtil.init();
            openStackUtil.deleteObjectFromContainer(containerName, objectName);
            // Only the object and container names are filled in; the remaining three constructor
            // arguments are null.
            return new BlobStore(objectName, containerName, null, null, null);
        } catch (BlobStorageException ex) {
            fLogger.error("Could not delete object '" + objectName
                    + "' in container '" + containerName
                    + "'. Error Details - " + ex.getMessage());
            throw new BlobStorageException("Could not delete object in container. Error : " + ex.getMessage());
        }
    }

    /**
     * Finds blobStoreName by scanning the container listing and comparing each entry's name
     * exactly. The first match is mapped to a BlobStore and returned; null is returned when
     * nothing matches, including for an empty container. Content is fetched with
     * getObjectFromContainer and turned into bytes with the platform default charset. Any
     * exception, such as a failed cast or date parse, becomes a BlobStorageException naming the
     * container.
     */
    private BlobStore buildBlobStoreObject(OpenStackUtil openStackUtil, String containerName, String blobStoreName) {
        try {
            List containerObjects = openStackUtil.getAllObjectsFromContainer(containerName);
            Map<String, String> containerObj;
            String stringonlyObj;
            for (Object o : containerObjects) {
                containerObj = (Map<String, String>) o;
                stringonlyObj = openStackUtil.getObjectFromContainer(containerName, blobStoreName);
                if (String.valueOf(containerObj.get("name")).equals(blobStoreName)) {
                    BlobStore blobStore = new BlobStore();
                    blobStore.setBlobStoreName(String.valueOf(containerObj.get("name")));
                    blobStore.setStorageContainerName(containerName);
                    blobStore.setBlobStoreHash(String.valueOf(containerObj.get("hash")));
                    //Prepare blobStoreContent
                    blobStore.setBlobStoreContent(stringonlyObj.getBytes());
                    // A non-blank value is parsed with LocalDateTime.parse, which expects ISO form
                    // without a zone, and then read as UTC; a blank value leaves lastModified
                    // unset.
                    if (StringUtils.isNotBlank(String.valueOf(containerObj.get("last_modified")))) {
                        blobStore.setLastModified(Date.from(LocalDateTime.parse(containerObj.get("last_modified")
                                .toString()).toInstant((ZoneOffset.UTC))));
                    }
                    return blobStore;
                }
            }
            return null;
        } catch (Exception e) {
            throw new BlobStorageException("Could not list container objects from container "
                    + containerName + " Error: " + e.getMessage());
        }
    }

    /**
     * Builds a container DTO with status available that holds one BlobStore per listed object, in
     * listing order. Each BlobStore gets its name, hash, content and last-modified time mapped the
     * same way as in buildBlobStoreObject. An empty container gives an empty list, not null. Any
     * failure while listing, fetching or parsing aborts the whole build with one
     * BlobStorageException, so no partial container is ever returned.
     */
    private StorageContainer buildStorageContainerObject(OpenStackUtil openStackUtil, String containerName) {
        try {
            List containerObjects = openStackUtil.getAllObjectsFromContainer(containerName);
            Map<String, String> containerObj;
            List<BlobStore> blobStoreList = new ArrayList<>();
            for (Object o : containerObjects) {
                containerObj = (Map<String, String>) o;
                String blobstoreName = String.valueOf(containerObj.get("name"));
                // Content is fetched once per object, so a container with n objects costs n + 1
                // storage calls.
                String stringonlyObj = openStackUtil.getObjectFromContainer(containerName, blobstoreName);
                BlobStore blobStore = new BlobStore();
                blobStore.setBlobStoreName(String.valueOf(containerObj.get("name")));
                blobStore.setStorageContainerName(containerName);
                blobStore.setBlobStoreHash(String.valueOf(containerObj.get("hash")));
                //Prepare blobStoreContent
                blobStore.setBlobStoreContent(stringonlyObj.getBytes());
                if (StringUtils.isNotBlank(String.valueOf(containerObj.get("last_modified")))) {
                    blobStore.setLastModified(Date.from(LocalDateTime.parse(containerObj.get("last_modified")
                            .toString()).toInstant((ZoneOffset.UTC))));
                }
                blobStoreList.add(blobStore);
            }
            // Status is always available here; of the methods shown, only deleteContainer produces
            // the status deleted.
            return new StorageContainer(containerName, null, null, "available", blobStoreList);
        } catch (Exception e) {
            throw new BlobStorageException("Could not list container objects from container "
                    + containerName + " Error: " + e.getMessage());
        }
    }
}
