/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/** Runs a process to its end, keeping its exit code, output and error output. */
public class ProcessRunner {

    private String[] env = new String[0];
    private String output = "";
    private String error = "";

    /** Variables ("name=value") added to the agent's own environment. */
    public void setEnv(String[] env) {
        this.env = env == null ? new String[0] : env;
    }

    public int runCommand(String command) {
        return runCommand(command.trim().split("\\s+"));
    }

    public int runCommand(String[] command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        for (String variable : env) {
            int equals = variable.indexOf('=');
            if (equals > 0) {
                builder.environment().put(variable.substring(0, equals), variable.substring(equals + 1));
            }
        }
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            output = read(process.getInputStream());
            int exitCode = process.waitFor();
            error = err.join();
            return exitCode;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot run " + command[0], e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + command[0], e);
        }
    }

    private static String read(InputStream in) {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }
}
