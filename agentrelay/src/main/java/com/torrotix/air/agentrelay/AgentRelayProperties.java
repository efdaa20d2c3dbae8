/*
 * Loads the properties file once, in the constructor, and answers lookups with a fallback value;
 * later edits to the file are not seen.
 */
package com.torrotix.air.agentrelay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The relay's settings, read from its properties file.
 */
public class AgentRelayProperties {

    private final Properties properties = new Properties();

    public AgentRelayProperties(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // Properties.load reads the bytes as ISO 8859-1, with backslash escapes.
            properties.load(in);
        }
        finally {
            in.close();
        }
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
