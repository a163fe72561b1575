/*
 * Runs SSH work described by Camel exchange headers. process reads the operation, host list,
 * credentials and file or script settings, then executeThreadPoolCommand splits the
 * comma-separated hosts and submits one task per distinct host to a pooled executor. Each task
 * calls SecureShellHelper for SCP, SFTP or script execution and turns a caught failure into an
 * ExecutionResponse, so one bad host does not stop the others. The caller waits on a latch until
 * every task has finished, then puts one response per host into the out body.
 */
package com.draritra.cmp.connector.cloud.ssh.component;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.draritra.cmp.connector.cloud.ssh.provider.SSHConstants;
import com.draritra.cmp.connector.cloud.ssh.provider.SecureShellHelper;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.camel.CamelException;
import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class SSHProducer extends DefaultProducer {

    private static final Logger fLogger = LoggerFactory.getLogger(SSHProducer.class);

    /**
     * Cached pool from the Camel context, shared by every exchange this producer handles; it adds
     * threads for concurrent host tasks and reuses idle ones.
     */
    private ExecutorService fExecutorService;

    public SSHProducer(SSHEndpoint sshEndpoint) {
        super(sshEndpoint);
        fExecutorService = getEndpoint().getCamelContext().getExecutorServiceManager().newCachedThreadPool(this, "SSHProducer Pool");
    }

    @Override
    public SSHEndpoint getEndpoint() {
        return (SSHEndpoint) super.getEndpoint();
    }

    /**
     * A missing operation or blank host is thrown straight out of process. Anything thrown inside
     * the later try is attached to the exchange instead. An operation matching none of the three
     * values leaves the out body unset, but the headers are still copied.
     */
    public void process(final Exchange exchange) throws Exception {
        // Get the input headers
        String operation = HeaderUtil.getHeaderValue(exchange, SSHConstants.OPERATION);
        if (operation == null) {
            throw new CamelExchangeException("Operation must be specified in the endpoint URI or as a property on the exchange.", exchange);
        }

        String script = HeaderUtil.getHeaderValue(exchange, SSHConstants.SCRIPT);
        String parameters = HeaderUtil.getHeaderValue(exchange, SSHConstants.PARAMETERS);
        String host = HeaderUtil.getHeaderValue(exchange, SSHConstants.HOST);
        String port = HeaderUtil.getHeaderValue(exchange, SSHConstants.PORT);
        String userName = HeaderUtil.getHeaderValue(exchange, SSHConstants.USER_NAME);
        String password = HeaderUtil.getHeaderValue(exchange, SSHConstants.PASSWORD);
        String privateKey = HeaderUtil.getHeaderValue(exchange, SSHConstants.PRIVATE_KEY);
        String useSudo = HeaderUtil.getHeaderValue(exchange, SSHConstants.USE_SUDO);
        String triggerReaper = HeaderUtil.getHeaderValue(exchange, SSHConstants.TRIGGER_REAPER);
        String interpreter = HeaderUtil.getHeaderValue(exchange, SSHConstants.INTERPRETER);

        // Read as a raw map header rather than through HeaderUtil, and passed unchanged to every
        // host task; it is null when the header is absent.
        @SuppressWarnings("unchecked")
        Map<String, String> proxyInfo = (Map<String, String>) exchange.getIn().getHeader("mid.capi.proxyInfo");

        if (StringUtils.isBlank(host)) {
            throw new CamelExchangeException("Host has not been specified. Aborting operation", exchange);
        }

        // Any key text containing "null" becomes an empty string. A null key stays null because
        // contains returns false for null input.
        if (StringUtils.contains(privateKey, "null")) {
            privateKey = "";
        }

        // A blank port defaults to 22. A non-numeric port makes Integer.parseInt throw inside the
        // try, so it becomes the exchange exception.
        if (StringUtils.isBlank(port)) {
            port = "22";
        }

        try {
            if (StringUtils.equalsIgnoreCase(operation, SSHConstants.SCP) || StringUtils.equalsIgnoreCase(operation, SSHConstants.SFTP)) {
                String srcFile = HeaderUtil.getHeaderValue(exchange, SSHConstants.SRC_FILE);
                String destFile = HeaderUtil.getHeaderValue(exchange, SSHConstants.DEST_FILE);
                String filePerms = HeaderUtil.getHeaderValue(exchange, SSHConstants.FILE_PERMS);

                String directionStr = HeaderUtil.getHeaderValue(exchange, SSHConstants.DIRECTION);

                // Only a plain digit string is used, e.g. "2" gives INBOUND. "", "-1" or "up" fall
                // back to OUTBOUND because isNumeric rejects signs and letters.
                int direction = StringUtils.isNotEmpty(directionStr) && StringUtils.isNumeric(directionStr) ? Integer.parseInt(directionStr) : SSHConstants.OUTBOUND;

                // Successful copies show up in this list as empty ExecutionResponse objects, since
                // the copy helpers return nothing to the task.
                exchange.getOut().setBody(executeThreadPoolCommand(operation, host, Integer.parseInt(port), userName, password, privateKey, srcFile, destFile, filePerms, script, triggerReaper, useSudo, direction, interpreter, proxyInfo));

            } else if (StringUtils.equalsIgnoreCase(operation, SSHConstants.EXECUTE_SCRIPT)) {

                if (StringUtils.isBlank(script)) {
                    throw new CamelExchangeException("Cannot execute null scripts", exchange);
                }

                // Example: script "deploy.sh " with parameters " -v 3" becomes "deploy.sh -v 3".
                // The script is trimmed only when parameters are present.
                if (StringUtils.isNotBlank(parameters)) {
                    // Parameters are appended after the trimmed script and one space.
                    script = StringUtils.trim(script);
                    /**
                     * Below condition is to make sure, we are not appending
                     * parameters to the end-point calls that gets replaced by
                     * runtime values.
                     */
                    if (!StringUtils.contains(parameters, ".endpoint.") && !isJson(parameters)) {
                        // Parameters that parse as a JSON object or array are skipped too, leaving
                        // the trimmed script unchanged.
                        script += " " + StringUtils.trim(parameters);
                    }
                }
                List<ExecutionResponse> scriptOutput;

                try {
                    // Direction 0 and the null file fields are ignored on the script path. A
                    // CamelException is rewrapped so that it carries the exchange.
                    scriptOutput = executeThreadPoolCommand(SSHConstants.EXECUTE_SCRIPT, host, Integer.parseInt(port), userName, password, privateKey, null, null, null, script, triggerReaper, useSudo, 0, interpreter, proxyInfo);
                } catch (CamelException ce) {
                    throw new CamelExchangeException(ce.getMessage(), exchange);
                }

                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Script output : " + scriptOutput);
                }
                exchange.getOut().setBody(scriptOutput);
            }
        } catch (Exception sshException) {
            // The failure is recorded and the out message flagged as a fault, so process returns
            // normally.
            exchange.setException(sshException);
            exchange.getOut().setFault(true);
        }

        // Runs after success and failure alike, so later route steps still see the input headers
        // on the out message.
        exchange.getOut().setHeaders(exchange.getIn().getHeaders());

    }

    /**
     * True when Jackson can parse the text as a JSON object or array; plain values such as "42"
     * or "true" do not count.
     */
    private boolean isJson(String jsonStr) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Object value = mapper.readValue(jsonStr, java.lang.Object.class);
            return value instanceof Map || value instanceof List;
        } catch(Exception e){
            return false;
        }
    }

    /**
     * Returns one response per distinct host, in HashMap iteration order rather than input order;
     * copyDirection is only read by SCP and SFTP.
     */
    private List<ExecutionResponse> executeThreadPoolCommand(final String operation, final String hosts, final int port, final String userName, final String password, final String privateKey, final String srcFile, final String destFile, final String filePerms, final String script, final String triggerReaper, final String useSudo, final int copyDirection, final String interpreter, final Map<String, String> proxyInfo) throws Exception {
        //remove the white spaces from the hosts
        Set<String> allHosts = Sets.newHashSet(Splitter.on(',').omitEmptyStrings().trimResults().split(hosts));
        final SecureShellHelper helper = new SecureShellHelper();
        String FAILURE = "failure";
        // Example: "a, b,,a" gives {a, b}, so two tasks run and the latch starts at 2. A value
        // such as "," yields no hosts, a zero latch and an empty list.
        int nodeCount = Iterables.size(allHosts);

        List<ExecutionResponse> commandOutputs = new ArrayList<ExecutionResponse>(nodeCount);
        Map<String, Future<ExecutionResponse>> outputMonitors = new HashMap<String, Future<ExecutionResponse>>(nodeCount);

        // Initialize count down latch so that thread should wait for all threads to finish
        final CountDownLatch countDownLatch = new CountDownLatch(nodeCount);

        for (final String host : allHosts) {
            Future<ExecutionResponse> taskOutput = fExecutorService.submit(new Callable<ExecutionResponse>() {
                @Override
                public ExecutionResponse call() {
                    ExecutionResponse commandOutput = null;
                    try {
                        if (StringUtils.equalsIgnoreCase(operation, SSHConstants.SCP)) {
                            helper.executeScp(host, port, userName, password, privateKey, srcFile, destFile, filePerms, copyDirection, proxyInfo);
                        } else if (StringUtils.equalsIgnoreCase(operation, SSHConstants.SFTP)) {
                            helper.executeSftp(host, port, userName, password, privateKey, srcFile, destFile, filePerms, copyDirection, proxyInfo);
                        } else if (StringUtils.equalsIgnoreCase(operation, SSHConstants.EXECUTE_SCRIPT)) {
                            commandOutput = helper.executeCommand(host, port, userName, password, privateKey, script, interpreter, Boolean.parseBoolean(triggerReaper), Boolean.parseBoolean(useSudo), false, proxyInfo);
                        }
                    } catch (Exception e) {
                        if (SSHProducer.fLogger.isWarnEnabled()) {
                            SSHProducer.fLogger.warn("Error when executing SCP/SFTP to host '" + host + "'. Error Details -" + e);
                        }

                        // Failure is reported as a response holding "failure - <message>" and "1"
                        // rather than as an exception, so the other hosts still run and report.
                        commandOutput = new ExecutionResponse(host, "", FAILURE + " - " + e.getMessage(), "1");
                    }
                    // Counted down after the work, on both the normal and the caught-error path,
                    // so the latch releases the caller once every host is done.
                    countDownLatch.countDown();
                    return commandOutput;
                }
            });
            outputMonitors.put(host, taskOutput);
        }

        //Wait for all node to finish
        if (fLogger.isInfoEnabled()) {
            fLogger.info("Waiting for scripts to finish execution");
        }

        // Blocks the exchange thread with no timeout until every task has counted down.
        countDownLatch.await();

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Gathering command execution results");
        }

        for (String nodeId : outputMonitors.keySet()) {
            // Each task counts down just before it returns, so get may still wait briefly; it
            // rethrows if the task failed outside its own catch.
            ExecutionResponse executionStatus = outputMonitors.get(nodeId).get();
            // A null result comes from a successful copy; it is replaced with an empty response so
            // the list keeps one entry per host.
            if (executionStatus == null) {
                executionStatus = new ExecutionResponse();
            }

            commandOutputs.add(executionStatus);
            // A non-blank stderr only changes the log level; the response is added to the list
            // either way.
            if (StringUtils.isNotBlank(executionStatus.getStdErr())) {
                if (fLogger.isWarnEnabled()) {
                    fLogger.warn("Failed to execute command '" + operation + "' on node '" + nodeId + "'");
                }
            } else {
                if (fLogger.isInfoEnabled()) {
                    fLogger.info("Finished executing command '" + operation + "' on node '" + nodeId + "'");
                }
            }
        }
        return commandOutputs;
    }
}
