package com.draritra.cmp.connector.cloud.cfgmgmt.dto;

/**
 * Result of a configuration management call that only reports text output.
 */
public class CfgMgmtDTO {

    private String output;

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
