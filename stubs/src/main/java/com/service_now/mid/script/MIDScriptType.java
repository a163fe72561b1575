/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.script;

public enum MIDScriptType {
    AD_HOC
}
