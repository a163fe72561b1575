/*
 * Camel endpoint that can only produce. Each createProducer call returns the one ShellProducer
 * held by this endpoint, and asking for a consumer throws a ScriptException, so routes can send to
 * it but never read from it.
 */
package com.draritra.cmp.connector.cloud.script.shell;

import com.draritra.cmp.connector.cloud.script.component.ScriptComponent;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.component.ScriptException;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;

public class ShellEndpoint extends ScriptEndpoint {

    /**
     * Created together with the endpoint and handed out on every producer request instead of a
     * fresh instance.
     */
    private ShellProducer shellProducer = new ShellProducer(this);

    public ShellEndpoint(String uri, ScriptComponent scriptComponent) {
        super(uri, scriptComponent);
    }

    @Override
    public Producer createProducer() throws Exception {
        return shellProducer;
    }

    @Override
    public Consumer createConsumer(Processor processor) throws Exception {
        throw new ScriptException("Consumer not supported for ShellEndpoint");
    }

}
