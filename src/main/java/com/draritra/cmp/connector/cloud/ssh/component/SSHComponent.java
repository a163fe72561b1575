package com.draritra.cmp.connector.cloud.ssh.component;

import java.util.Map;

import com.draritra.cmp.connector.cloud.ssh.provider.SSHConstants;
import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

/**
 * This component is implemented as generic component for secure shell operations.<p>
 * Operations like, SCP, SFTP, & Script execution are supported by this component <p>
 */

public class SSHComponent extends DefaultComponent {

    /**
     * Factory method to create the endpoint.
     * <p>
     * {@inheritDoc}
     */
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {

        Endpoint endpoint = null;
        String endpointType = null;

        String[] uriParts;
        if (remaining != null) {
            // The endpoint type is the text before the first colon of the remaining URI part.
            uriParts = remaining.split(":");
            if (uriParts.length > 0) {
                endpointType = uriParts[0];
            }
        }

        // Any other type leaves the endpoint null, and that null is what gets configured and
        // returned.
        if (endpointType != null && SSHConstants.SSH.endsWith(endpointType)) {
            endpoint = new SSHEndpoint(uri, this);
        }

        /*Unknown key: operation*/
        /*Use header to capture operation*/
        setProperties(endpoint, parameters);
        return endpoint;
    }

}
