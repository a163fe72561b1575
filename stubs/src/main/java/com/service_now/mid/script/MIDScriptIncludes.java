/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.script;

import com.service_now.mid.services.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The script includes the instance syncs to the agent: <name>.js in the folder named by the
 * property mid.script_includes (default stubs/script_includes).
 */
public class MIDScriptIncludes {

    public String getScriptInclude(String name) {
        String folder = Config.get().getProperty("mid.script_includes");
        File file = new File(folder == null ? "stubs/script_includes" : folder, name + ".js");
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read script include " + name, e);
        }
    }
}
