/*
 * Camel endpoint that can only produce. Each createProducer call returns the single PythonProducer
 * held by this endpoint, and asking for a consumer throws a ScriptException, so routes can send to
 * it but never read from it.
 */
package com.draritra.cmp.connector.cloud.script.python;

import com.draritra.cmp.connector.cloud.script.component.ScriptComponent;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.component.ScriptException;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;

public class PythonEndpoint extends ScriptEndpoint {

    /**
     * Built once with the endpoint and shared by every producer request; it is never recreated.
     */
    private PythonProducer pythonProducer = new PythonProducer(this);

    public PythonEndpoint(String uri, ScriptComponent scriptComponent) {
        super(uri, scriptComponent);
    }

    public Producer createProducer() throws Exception {
        return pythonProducer;
    }

    public Consumer createConsumer(Processor processor) throws Exception {
        throw new ScriptException("Consumer not supported for PythonEndpoint");
    }

}
