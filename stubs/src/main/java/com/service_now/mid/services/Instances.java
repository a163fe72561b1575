/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.services;

import com.service_now.mid.Instance;

public class Instances {

    private static final Instances INSTANCES = new Instances();
    private final Instance primary = new Instance();

    public static Instances get() {
        return INSTANCES;
    }

    public Instance getPrimaryInstance() {
        return primary;
    }
}
