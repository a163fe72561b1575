/*
 * Runs a named Python script for a Camel exchange and places the result in the out message body.
 * process reads the ScriptName header and resolves that name to a file path. It turns the
 * remaining headers into key=value environment entries through ScriptUtil, then starts the
 * interpreter on that path with a ProcessRunner. The exit code, stderr and stdout are wrapped in
 * an ExecutionResponse. Any failure, including a missing script name, is caught and recorded on
 * the exchange instead of being thrown to the caller.
 */
package com.draritra.cmp.connector.cloud.script.python;

import com.glide.util.ProcessRunner;
import com.glide.util.SystemUtil;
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

public class PythonProducer extends AbstractScriptProducer {

    private final transient Logger log = LoggerFactory.getLogger(PythonProducer.class);

    public PythonProducer(ScriptEndpoint scriptEndpoint) {
        super(scriptEndpoint);
    }

    @Override
    public PythonEndpoint getEndpoint() {
        return (PythonEndpoint) super.getEndpoint();
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        try {
            String scriptName = HeaderUtil.getHeaderValue(exchange, "ScriptName");
            // A null, empty or whitespace-only name is rejected here, and the exception is handled
            // by the catch below.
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
            // setEnv is skipped when no parameters survive the filter, for example when the only
            // header is ScriptName.
            if (scriptParameters.size() > 0) {
                processRunner.setEnv(scriptParameters.toArray(new String[scriptParameters.size()]));
            }
            String[] command = new String[] {getPythonCommand(), scriptPath};
            // The interpreter comes first and the script path is its single argument; the numeric
            // exit code is kept as text, so 0 becomes "0".
            String exitCode = String.valueOf(processRunner.runCommand(command));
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
            // The out message is flagged as a fault, so a caller can tell a failed run from a
            // body-less success.
            exchange.getOut().setFault(true);
            // Unwraps one level: a wrapped failure is stored as its cause, while one with no
            // cause, such as the blank-name error, is stored as itself.
            exchange.setException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Non-Windows hosts use a fixed absolute interpreter path; on Windows the bare name "python"
     * is left for the system search path to resolve.
     */
    private String getPythonCommand() {
        String pythonPath = "/usr/bin/python";
        if (SystemUtil.isWindows()) {
            pythonPath = "python";
        }
        return pythonPath;
    }

}
