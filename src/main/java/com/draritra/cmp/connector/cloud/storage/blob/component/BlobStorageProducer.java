package com.draritra.cmp.connector.cloud.storage.blob.component;

import com.draritra.cmp.connector.cloud.storage.blob.BlobStorageConstants;
import com.draritra.cmp.connector.cloud.storage.blob.customizer.BlobStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.blob.customizer.impl.AWSBlobStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.blob.customizer.impl.OpenStackBlobStorageCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

/**
 * Invokes Blob Store providers. Responsible for invoking the customizer APIs.
 */
class BlobStorageProducer extends DefaultProducer {

    BlobStorageProducer(BlobStorageEndpoint blobStorageEndpoint) {
        super(blobStorageEndpoint);
    }

    @Override
    public BlobStorageEndpoint getEndpoint() {
        return (BlobStorageEndpoint) super.getEndpoint();
    }

    // Indicates the operation that needs to be performed
    // Refer to BlobStorageConstants class for the constants
    private static final String OPERATION = "BlobStorageOperation";
    // Indicates the provider name for which the operation needs to be performed
    private static final String PROVIDER = "Provider";

    /**
     * @see Exchange Processes and invokes the various blob store apis based on the headers
     */
    @Override
    public void process(Exchange exchange) throws Exception {

        // Extract headers and other required data from the exchange and invoke provider classes
        String operation = HeaderUtil.getHeaderValue(exchange, OPERATION);
        // The Provider header selects the customizer. The OPERATION header name used here must
        // match BlobStorageConstants.OPERATION.
        String provider = HeaderUtil.getHeaderValue(exchange, PROVIDER);

        // A missing operation fails the exchange by throwing. The failures below are recorded on
        // the exchange instead.
        if (operation == null) {
            throw new CamelExchangeException(
                "Operation must be specified in the endpoint URI or as a property on the exchange.",
                exchange);
        }

        BlobStorageCustomizer storageCustomizer = getBlobStorageCustomizer(provider);

        if (storageCustomizer != null) {
            try {
                // An operation that matches none of these cases is recorded on the exchange as a
                // failure, like the customizer errors below.
                switch (operation) {
                case BlobStorageConstants.LIST_CONTAINERS:
                    storageCustomizer.listStorageContainers(exchange);
                    break;
                case BlobStorageConstants.CREATE_CONTAINER:
                    storageCustomizer.createContainer(exchange);
                    break;
                case BlobStorageConstants.DELETE_CONTAINER:
                    storageCustomizer.deleteContainer(exchange);
                    break;
                case BlobStorageConstants.GET_OBJECT:
                    storageCustomizer.getObject(exchange);
                    break;
                case BlobStorageConstants.PUT_OBJECT:
                    storageCustomizer.putObject(exchange);
                    break;
                case BlobStorageConstants.DELETE_OBJECT:
                    storageCustomizer.deleteObject(exchange);
                    break;
                default:
                    throw new BlobStorageException("Unsupported operation: " + operation);
                }
            } catch (Exception blobStorageException) {
                // Customizer errors are stored on the exchange, not rethrown, so process returns
                // normally and the headers are still copied below.
                exchange.getOut().setFault(true);
                exchange.setException(blobStorageException);
            }
        } else {
            BlobStorageException blobStorageException = new BlobStorageException(
                "Could not find a valid customizer for the provider");
            exchange.getOut().setFault(true);
            exchange.setException(blobStorageException);
        }

        // Copy the headers
        exchange.getOut().setHeaders(exchange.getIn().getHeaders());
    }

    /**
     * Provider matching ignores case, so "AWS-S3" also matches. A null or unknown provider yields
     * null. A new customizer is built for every message.
     */
    private BlobStorageCustomizer getBlobStorageCustomizer(String provider) {
        BlobStorageCustomizer blobStorageCustomizer = null;

        if (StringUtils.equalsIgnoreCase("aws-s3", provider)) {
            blobStorageCustomizer = new AWSBlobStorageCustomizer();
        } else if (StringUtils.equalsIgnoreCase("openstack-swift", provider)) {
            blobStorageCustomizer = new OpenStackBlobStorageCustomizer();
        }

        return blobStorageCustomizer;
    }

}
