/*
 * Header names and operation values shared by the producer and the providers. The producer
 * switches on the operation values, and the providers read the object and container names from the
 * exchange's header map.
 */
package com.draritra.cmp.connector.cloud.storage.blob;

public interface BlobStorageConstants {

    String OPERATION = "BlobStorageOperation";
    String LIST_CONTAINERS = "ListStorageContainers";
    String PUT_OBJECT = "PutObject";
    String GET_OBJECT = "GetObject";
    String DELETE_OBJECT = "DeleteObject";
    String CREATE_CONTAINER = "CreateContainer";
    String DELETE_CONTAINER = "DeleteContainer";
    String OBJECT_NAME = "ObjectName";
    String OBJECT_CONTENT = "ObjectContent";
    String CONTAINER_NAME = "ContainerName";

}
