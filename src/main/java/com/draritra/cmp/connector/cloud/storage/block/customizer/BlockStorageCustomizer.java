package com.draritra.cmp.connector.cloud.storage.block.customizer;

import org.apache.camel.Exchange;

/**
 * Provides the abstract operations definition for Block Storage If the new operation has to be
 * added add the operation name to this interface and specific provider should implement the operation
 *
 */
public interface BlockStorageCustomizer {

    /**
     * Implementations read their input from the in-message headers and put the result in the out
     * body. Any exception they throw is caught by the producer and recorded as a fault on the
     * exchange.
     */
    void listVolumeTypes(Exchange exchange) throws Exception;

    void listVolumes(Exchange exchange) throws Exception;

    void createVolume(Exchange exchange) throws Exception;

    void associateVolume(Exchange exchange) throws Exception;

    void extendVolume(Exchange exchange) throws Exception;

    void snapshotVolume(Exchange exchange) throws Exception;

    void deleteSnapshotVolume(Exchange exchange) throws Exception;

    void disassociateVolume(Exchange exchange) throws Exception;

    void deleteVolume(Exchange exchange) throws Exception;

    void createVolumeArray(Exchange exchange) throws Exception;

    void associateVolumeArray(Exchange exchange) throws Exception;

    void disassociateVolumeArray(Exchange exchange) throws Exception;

    void deleteVolumeArray(Exchange exchange) throws Exception;
}
