/*
 * Stand-in for the agent's step API: the step's input properties and the auth token the agent
 * hands a step in its environment.
 */
package com.torrotix.airplugins;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirPluginTool {

    /**
     * The user name under which the server takes the password as an auth token.
     */
    private static final String AUTH_TOKEN_USERNAME = "AuthToken";

    private final String inputPath;

    public AirPluginTool(String inputPath, String outputPath) {
        this.inputPath = inputPath;
    }

    public Properties getStepProperties() throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(inputPath)) {
            props.load(in);
        }
        return props;
    }

    public String getAuthToken() {
        return System.getenv("AUTH_TOKEN");
    }

    public String getAuthTokenUsername() {
        return AUTH_TOKEN_USERNAME;
    }
}
