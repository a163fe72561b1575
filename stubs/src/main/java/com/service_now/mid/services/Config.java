/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's configuration: the properties file config.properties in the agent's home folder
 * (system property mid.home, default stubs/agent); a system property of the same name wins.
 */
public class Config {

    private static Config config;
    private final Properties properties = new Properties();

    private Config() {
        File file = new File(home(), "config.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public static synchronized Config get() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    public static File home() {
        return new File(System.getProperty("mid.home", "stubs/agent"));
    }

    public String getProperty(String name) {
        return System.getProperty(name, properties.getProperty(name));
    }

    public boolean isPropertyDefined(String name) {
        return getProperty(name) != null;
    }

    public boolean getBooleanProperty(String name) {
        return getBooleanProperty(name, false);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
