/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.services;

import java.io.File;

/** Resolves script names in the agent's scripts folder (scripts/ in the agent's home). */
public class FileSystem {

    private static final FileSystem FILE_SYSTEM = new FileSystem();

    public static FileSystem get() {
        return FILE_SYSTEM;
    }

    public File getScript(String name) {
        return new File(new File(Config.home(), "scripts"), name);
    }
}
