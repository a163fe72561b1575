/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.probe;

import com.draritra.automation_common.integration.exceptions.AAutomationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the probe's parameters and its output. queue() sends a record (parameters and output) at
 * once; after probe() the agent sends one last record unless cancelResponse() was called.
 */
public abstract class AProbe {

    private final Map<String, String> parameters;
    private String output = "";
    private boolean cancelled;
    private final List<Map<String, String>> records = new ArrayList<>();

    protected AProbe(Map<String, String> parameters) {
        this.parameters = new LinkedHashMap<>(parameters);
    }

    public abstract void probe() throws AAutomationException;

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /** The base64 payload of the next record; a later call replaces it. */
    public void createOutputResult(String output) {
        this.output = output;
    }

    public void queue() {
        Map<String, String> record = new LinkedHashMap<>(parameters);
        record.put("output", output);
        records.add(record);
    }

    public void cancelResponse() {
        cancelled = true;
    }

    /** What the agent does around probe(): runs it and returns the records it sends back. */
    public List<Map<String, String>> run() throws AAutomationException {
        probe();
        if (!cancelled) {
            queue();
        }
        return records;
    }
}
