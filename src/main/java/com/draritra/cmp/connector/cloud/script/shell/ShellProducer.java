/*
 * Runs a named shell script for a Camel exchange and places the result in the out message body.
 * The flow matches the Python producer: it reads ScriptName, resolves the path, builds environment
 * entries from the other headers, runs the script, and wraps the exit code, stderr and stdout in
 * an ExecutionResponse. The difference is that the script's path alone is passed as the command,
 * with no interpreter named. Failures are caught and set on the exchange, not thrown.
 */
package com.draritra.cmp.connector.cloud.script.shell;

import com.glide.util.ProcessRunner;
import com.service_now.mid.services.FileSystem;
import com.draritra.cmp.connector.cloud.script.component.AbstractScriptProducer;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.util.ScriptUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;

import java.util.List;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellProducer extends AbstractScriptProducer {

    private final transient Logger log = LoggerFactory.getLogger(ShellProducer.class);

    public ShellProducer(ScriptEndpoint scriptEndpoint) {
        super(scriptEndpoint);
    }

    @Override
    public ShellEndpoint getEndpoint() {
        return (ShellEndpoint) super.getEndpoint();
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        try {
            String scriptName = HeaderUtil.getHeaderValue(exchange, "ScriptName");
            // A null, empty or whitespace-only name fails here, and the catch below records the
            // failure on the exchange.
            if (StringUtils.isBlank(scriptName)) {
                throw new CamelExchangeException("Script name was not provided", exchange);
            }
            // Load Script from MID directory
            String scriptPath = FileSystem.get().getScript(scriptName).getPath();
            if (log.isDebugEnabled()) {
                log.debug("About to execute - " + scriptName);
            }
            // Prepare Environment
            List<String> scriptParameters = ScriptUtil.extractScriptParameters(exchange.getIn().getHeaders());
            ExecutionResponse scriptOutput = new ExecutionResponse();
            // Execute Script
            ProcessRunner processRunner = new ProcessRunner();
            // The environment is passed only when at least one non-reserved header remains.
            if (scriptParameters.size() > 0) {
                processRunner.setEnv(scriptParameters.toArray(new String[scriptParameters.size()]));
            }
            // The exit code is kept as a string, so 1 becomes "1".
            String exitCode = String.valueOf(processRunner.runCommand(scriptPath));
            // Append Execution Response
            scriptOutput.setExitCode(exitCode);
            scriptOutput.setStdErr(processRunner.getError());
            scriptOutput.setStdOut(processRunner.getOutput());
            // Set Message Body
            if (log.isDebugEnabled()) {
                log.debug("Executed - " + scriptName + " with results - " + scriptOutput);
            }
            exchange.getOut().setBody(scriptOutput);
        } catch (Exception e) {
            exchange.getOut().setFault(true);
            // Only one level of cause is unwrapped; an exception without a cause is stored
            // unchanged.
            exchange.setException(e.getCause() != null ? e.getCause() : e);
        }
    }

}
