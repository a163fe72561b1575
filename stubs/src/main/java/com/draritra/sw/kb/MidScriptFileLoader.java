/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.sw.kb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MidScriptFileLoader {

    public static List<String> readMidScriptFileLines(String path) {
        try {
            return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read script " + path, e);
        }
    }
}
