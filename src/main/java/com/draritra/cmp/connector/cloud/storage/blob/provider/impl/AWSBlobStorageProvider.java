/*
 * Runs the blob operations against Amazon S3 with a client that ComputeServiceUtil builds from the
 * header map on each call. Every public method follows the same order: get the client, validate
 * the container name, check that the bucket exists (delete, get and put), make the S3 call, then
 * build a StorageContainer or BlobStore. A null client skips all of this and reaches the
 * BlobStorageException at the end of the method. Listing and creation also attach the bucket's
 * objects through listStorageObjectsMatchingPrefix with an empty prefix. Get and put read the
 * whole object into memory.
 */
package com.draritra.cmp.connector.cloud.storage.blob.provider.impl;

import static com.draritra.cmp.connector.cloud.storage.blob.BlobStorageConstants.CONTAINER_NAME;
import static com.draritra.cmp.connector.cloud.storage.blob.BlobStorageConstants.OBJECT_CONTENT;
import static com.draritra.cmp.connector.cloud.storage.blob.BlobStorageConstants.OBJECT_NAME;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.draritra.cmp.connector.cloud.storage.blob.component.BlobStorageException;
import com.draritra.cmp.connector.cloud.storage.blob.provider.BlobStorageProvider;
import com.draritra.cmp.connector.dto.BlobStore;
import com.draritra.cmp.connector.dto.StorageContainer;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.HeaderUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSBlobStorageProvider implements BlobStorageProvider {

    private final transient Logger fLogger = LoggerFactory.getLogger(AWSBlobStorageProvider.class);
    /**
     * Builds the S3 client from the headers. The customizer creates a new provider for every
     * operation, so in practice there is one helper per operation.
     */
    private ComputeServiceUtil fComputeServiceUtil;

    public AWSBlobStorageProvider() {
        fComputeServiceUtil = new ComputeServiceUtil();
    }

    @Override
    public List<StorageContainer> listStorageContainers(Map<String, Object> metadata) throws Exception {
        // Get the element (credentials and endpoint) from the Map
        AmazonS3Client s3 = fComputeServiceUtil.getS3Connection(metadata);

        if (s3 != null) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Listing all the S3 buckets");
            }

            // List all the S3 buckets and then populate the StorageContainer object
            List<StorageContainer> storageContainers = new ArrayList<>();
            // Each bucket costs a getBucketLocation call plus a full object listing, so the number
            // of requests grows with both buckets and objects. The status is the fixed string
            // "available", not a value read from S3.
            s3.listBuckets().forEach(bucket -> storageContainers.add(new StorageContainer(bucket.getName(),
                s3.getBucketLocation(bucket.getName()), bucket.getCreationDate(), "available",
                listStorageObjectsMatchingPrefix(s3, bucket.getName(), ""))));

            return storageContainers;
        }

        throw new BlobStorageException("Could not connect to aws s3 with the specified credentials");
    }

    @Override
    public StorageContainer createContainer(Map<String, Object> metadata) throws Exception {
        // Get the element (credentials and endpoint) from the Map
        AmazonS3Client s3 = fComputeServiceUtil.getS3Connection(metadata);

        if (s3 != null) {
            String containerName = HeaderUtil.getSafeValue(metadata, CONTAINER_NAME);
            String location = HeaderUtil.getSafeValue(metadata, "Location");
            String leadingPrefix = HeaderUtil.getSafeValue(metadata, "NamePrefix");
            // A blank location, or any casing of us-east-1 such as "US-EAST-1", becomes null. The
            // null is then passed to CreateBucketRequest in place of a region.
            if (StringUtils.isBlank(location) || StringUtils.equalsIgnoreCase(Regions.US_EAST_1.getName(), location)) {
                location = null;
            }
            // The blank check runs before any prefix or suffix is added, so a prefix alone cannot
            // make up a name.
            if (StringUtils.isBlank(containerName)) {
                throw new BlobStorageException("Please specify a non-empty container name.");
            }

            // Example: prefix "Team_A" and name "Logs" give "Team_A-Logs". A random suffix such as
            // "042" makes "Team_A-Logs042". The underscore becomes a dash, giving
            // "Team-A-Logs042", and lowercasing gives "team-a-logs042". The created name therefore
            // differs from the requested one, and later calls must use the name in the returned
            // StorageContainer. Three random digits allow only 1000 suffixes, so the name is not
            // guaranteed to be unique.
            if (StringUtils.isNotBlank(leadingPrefix)) {
                containerName = leadingPrefix + '-' + containerName;
            }
            // Append a random numeric suffix to the container name
            containerName += RandomStringUtils.randomNumeric(3);

            // AWS S3 bucket name restrictions
            containerName = containerName.replaceAll("[^a-zA-Z0-9-]", "-"); // replace all non-alphanum with dash
            containerName = containerName.toLowerCase(); // lower case all alphas

            fLogger.info("Creating container '" + containerName + "'");

            // The object listing attached below uses the local containerName, which matches
            // bucket.getName() for the bucket just created.
            Bucket bucket = s3.createBucket(new CreateBucketRequest(containerName, location));

            return new StorageContainer(bucket.getName(), s3.getBucketLocation(bucket.getName()),
                bucket.getCreationDate(), "available", listStorageObjectsMatchingPrefix(s3, containerName, ""));
        }

        throw new BlobStorageException("Could not connect to aws s3 with the specified credentials");
    }

    @Override
    public StorageContainer deleteContainer(Map<String, Object> metadata) throws Exception {
        // Get the element (credentials and endpoint) from the Map
        AmazonS3Client s3 = fComputeServiceUtil.getS3Connection(metadata);

        if (s3 != null) {
            String containerName = HeaderUtil.getSafeValue(metadata, CONTAINER_NAME);
            if (StringUtils.isBlank(containerName)) {
                throw new BlobStorageException("Please specify a non-empty container name.");
            }
            // Checking existence first turns a missing bucket into a BlobStorageException with a
            // readable message instead of an S3 error.
            if (!s3.doesBucketExist(containerName)) {
                throw new BlobStorageException(
                    "The specified container doesn't exist. Please specify a valid cotainer name.");
            }
            // The location is read before deletion because the bucket can no longer be queried
            // once it is gone.
            String location = s3.getBucketLocation(containerName);

            fLogger.info("Deleting container '" + containerName + "'");

            // S3 refuses to delete a bucket that still holds objects, so a non-empty container
            // fails here and the SDK exception propagates.
            s3.deleteBucket(containerName);

            // This second existence check only decides whether to log. The result below reports
            // "deleted" whether or not the check passes.
            if (!s3.doesBucketExist(containerName) && fLogger.isInfoEnabled()) {
                fLogger.info("Deleted container '" + containerName + "' from location '" + location + "'");
            }

            // A deleted container has no creation date and no object list, so both are null.
            return new StorageContainer(containerName, location, null, "deleted", null);
        }

        throw new BlobStorageException("Could not connect to aws s3 with the specified credentials");
    }

    @Override
    public BlobStore getObject(Map<String, Object> metadata) throws Exception {
        // Get the element (credentials and endpoint) from the Map
        AmazonS3Client s3 = fComputeServiceUtil.getS3Connection(metadata);

        if (s3 != null) {
            String containerName = HeaderUtil.getSafeValue(metadata, CONTAINER_NAME);
            // Only the container name is validated; the object name goes to S3 as given.
            String blobName = HeaderUtil.getSafeValue(metadata, OBJECT_NAME);

            if (StringUtils.isBlank(containerName)) {
                throw new BlobStorageException("Please specify a non-empty container name.");
            }
            if (!s3.doesBucketExist(containerName)) {
                throw new BlobStorageException(
                    "The specified container doesn't exist. Please specify a valid cotainer name.");
            }
            String location = s3.getBucketLocation(containerName);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Getting blob object '" + blobName + "' from container '" + containerName + "' in location '" + location + "'");
            }
            S3Object s3Object = s3.getObject(containerName, blobName);

            // IOUtils.toByteArray reads the entire object stream, so the full content is held in
            // the heap.
            return new BlobStore(s3Object.getKey(), s3Object.getBucketName(),
                IOUtils.toByteArray(s3Object.getObjectContent()), s3Object.getRedirectLocation(), location);
        }

        throw new BlobStorageException("Could not connect to aws s3 with the specified credentials");
    }

    @Override
    public BlobStore deleteObject(Map<String, Object> metadata) throws Exception {
        // Get the element (credentials and endpoint) from the Map
        AmazonS3Client s3 = fComputeServiceUtil.getS3Connection(metadata);

        if (s3 != null) {
            String containerName = HeaderUtil.getSafeValue(metadata, CONTAINER_NAME);
            String blobName = HeaderUtil.getSafeValue(metadata, OBJECT_NAME);

            if (StringUtils.isBlank(containerName)) {
                throw new BlobStorageException("Please specify a non-empty container name.");
            }
            if (!s3.doesBucketExist(containerName)) {
                throw new BlobStorageException(
                    "The specified container doesn't exist. Please specify a valid cotainer name.");
            }
            String location = s3.getBucketLocation(containerName);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Getting blob object '" + blobName + "' from container '" + containerName + "' in location '" + location + "'");
            }

            s3.deleteObject(containerName, blobName);

            // Built from the request values rather than from an S3 response, so it carries no
            // content or redirect location.
            return new BlobStore(blobName, containerName, null, null, location);
        }

        throw new BlobStorageException("Could not connect to aws s3 with the specified credentials");
    }

    @Override
    public BlobStore putObject(Map<String, Object> metadata) throws Exception {

        // Get the element (credentials and endpoint) from the Map
        AmazonS3Client s3 = fComputeServiceUtil.getS3Connection(metadata);

        if (s3 != null) {
            String containerName = HeaderUtil.getSafeValue(metadata, CONTAINER_NAME);
            String blobName = HeaderUtil.getSafeValue(metadata, OBJECT_NAME);
            // The content comes from a string header and is converted to bytes with the platform
            // default charset. It is read before the container name is validated.
            byte[] blobContent = HeaderUtil.getSafeValue(metadata, OBJECT_CONTENT).getBytes();

            if (StringUtils.isBlank(containerName)) {
                throw new BlobStorageException("Please specify a non-empty container name.");
            }
            if (!s3.doesBucketExist(containerName)) {
                throw new BlobStorageException(
                    "The specified container doesn't exist. Please specify a valid container name.");
            }
            // A bucket location of "US" is reported as an empty string, while "eu-west-1" passes
            // through unchanged. In the non-US case getBucketLocation is called twice.
            String location = (StringUtils.equalsIgnoreCase(s3.getBucketLocation(containerName), "US")) ? ""
                : s3.getBucketLocation(containerName);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Storing blob object '" + blobName + "' in container '" + containerName + "' with location '" + location + "'");
            }
            s3.putObject(new PutObjectRequest(containerName, blobName, new ByteArrayInputStream(blobContent), null));
            // The object is fetched again after the upload, so the returned BlobStore reflects
            // what S3 stored. This costs a second request and a full download of the content.
            S3Object s3Object = s3.getObject(containerName, blobName);

            return new BlobStore(s3Object.getKey(), s3Object.getBucketName(),
                IOUtils.toByteArray(s3Object.getObjectContent()), s3Object.getRedirectLocation(), location);
        }

        throw new BlobStorageException("Could not connect to aws s3 with the specified credentials");
    }

    /**
     * A blank prefix lists the whole bucket; otherwise only keys starting with the prefix are
     * listed. Only the first page of listObjects is read, which is at most 1000 keys. Each summary
     * triggers its own getBucketLocation call. The container is named from the argument: a summary
     * only knows its bucket when the listing names it before its contents, which the AWS stand-in
     * does not.
     */
    private List<BlobStore> listStorageObjectsMatchingPrefix(AmazonS3Client s3, String container, String prefix) {
        List<BlobStore> blobStoreList = new ArrayList<>();

        // Every call in this class passes an empty prefix, so the else branch is the one taken.
        if (StringUtils.isNotBlank(prefix)) {
            s3.listObjects(container, prefix).getObjectSummaries().forEach(s3Object -> blobStoreList.add(new BlobStore(
                s3Object.getKey(), container, s3Object.getLastModified(),
                s3.getBucketLocation(container), s3Object.getSize(), null)));
        } else {
            s3.listObjects(container).getObjectSummaries()
                .forEach(s3Object -> blobStoreList
                    .add(new BlobStore(s3Object.getKey(), container, s3Object.getLastModified(),
                        s3.getBucketLocation(container), s3Object.getSize(), null)));
        }

        // An empty bucket yields an empty list, never null.
        return blobStoreList;
    }

}
