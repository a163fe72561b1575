/*
 * Camel endpoint that only produces: its constructor builds one SSHProducer, and createProducer
 * returns that same instance every time. Creating a consumer throws, and isSingleton lets one
 * endpoint and its producer serve every exchange for the URI.
 */
package com.draritra.cmp.connector.cloud.ssh.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

public class SSHEndpoint extends DefaultEndpoint{

    private SSHProducer fSSHProducer;

    public SSHEndpoint(String endpointUri, SSHComponent sshComponent) {
        super(endpointUri, sshComponent);
        fSSHProducer = new SSHProducer(this);
    }

    public Producer createProducer() throws Exception
    {
        return fSSHProducer;
    }

    public Consumer createConsumer(Processor processor) throws Exception {
        throw new UnsupportedOperationException("Consumer not supported for SSHEndpoint !");
    }

    public boolean isSingleton() {
        return true;
    }

}
