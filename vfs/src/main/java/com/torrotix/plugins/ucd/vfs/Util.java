/*
 * Static helpers shared by the plugin steps: one sets up log4j output, one builds and starts a
 * Codestation client from environment variables, and the rest parse environment values, text and
 * agent properties or delete directory trees. Environment values go through getenv, which turns
 * blank into null, so the parse helpers only need to treat null as unset. getCharset falls back to
 * getSystemCharset, which reads the agent's installed.properties through loadProperties. The class
 * is never instantiated.
 */
package com.torrotix.plugins.ucd.vfs;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Static helper functions.
 * 
 */
public class Util {
    /**
     * Configure log4j.
     * <ul>
     * <li>only log4j warnings or higher to stdout
     * <li>exclude wire protocol logging
     * </ul>
     */
    public static void configureLogging() {
        // Builds a configuration from scratch and applies it at the end, replacing whatever log4j
        // configuration is active.
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        // Message-only pattern, so output lines carry no timestamp or level prefix.
        AppenderComponentBuilder consoleAppender = builder.newAppender("STDOUT", "Console")
                .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%m%n"));
        
        builder.add(consoleAppender);
        
        // Only the root logger references the appender; the named loggers below reach it through
        // additivity.
        builder.add(builder.newRootLogger(Level.WARN).add(builder.newAppenderRef("STDOUT")));
        
        builder.add(builder.newLogger("httpclient.wire.content", Level.OFF));
        // At INFO, this logger's events still reach STDOUT through the root appender even though
        // root is WARN, because this logger's level, not the parent's, decides what passes.
        builder.add(builder.newLogger("com.ibm.uclab.csrepl.client", Level.INFO));
        
        Configurator.reconfigure(builder.build());
    }

    /**
     * Create a new CodestationClient.
     * 
     * @param mainServerUrl
     *            - the url for the TorroTix server
     * @param forceUseMainServer
     *            - if UC should not be used for code station
     * @param user
     *            - username credential
     * @param password
     *            - password credential
     * @return an instance of a code station client
     */
    public static CodestationClient getCodestationClient(String mainServerUrl, boolean forceUseMainServer,
            String user, String password) {
        // Each lookup returns null for unset or blank variables, so an unset PROXY_PORT becomes 0
        // and unset flags become false; with UC_TLS_VERIFY_CERTS unset, certificates are verified,
        // and only a set value other than "true" trusts all of them.
        String proxyHost = Util.getenv("PROXY_HOST");
        int proxyPort = Util.parseInt(Util.getenv("PROXY_PORT"));
        String codestationUrl = Util.getenv("CODESTATION_URL");
        boolean codestationUseProxy = Util.parseBoolean(Util.getenv("CODESTATION_USE_PROXY"));
        String verifyCertsValue = Util.getenv("UC_TLS_VERIFY_CERTS");
        boolean verifyCerts = verifyCertsValue == null || Util.parseBoolean(verifyCertsValue);
        
        // if no codestation url is present use server url
        // if code-station is present and we should use server as proxy
        boolean useMainServer = forceUseMainServer || (codestationUrl == null) || codestationUseProxy;
        String url = codestationUrl;
        if (useMainServer) {
            url = mainServerUrl;
        }
        url = Util.parseServerUrl(url);
        
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        
        // The proxy applies only when requests go to the main server; a direct Codestation URL is
        // reached without it. A proxy host with no PROXY_PORT is set with port 0.
        if (proxyHost != null && useMainServer) {
            builder.setProxyHost(proxyHost);
            builder.setProxyPort(proxyPort);
        }

        builder.setUsername(user);
        builder.setPassword(password);
        builder.setTrustAllCerts(!verifyCerts);
        // Credentials are sent with the first request rather than after an authentication
        // challenge.
        builder.setPreemptiveAuthentication(true);

        HttpClientWrapper wrapper = new HttpClientWrapper(builder.buildClientPackage());
        wrapper.setTimeout(60000, 300000);
        
        CodestationClient csc = new CodestationClient(url, wrapper);
        // The client is already started when it is returned.
        csc.start();
        return csc;
    }
    
    /**
     * Parse a string into a list of individual items separated by ','.
     * 
     * @param csv
     *            - a list of comma separated items
     * @return a list of individual items
     */
    static List<String> parseCsv(String csv) {
        // Null gives an immutable empty list. Items are not trimmed, and String.split drops
        // trailing empty items: "a,,b" gives [a, , b], "a,b," gives [a, b], and "" gives one empty
        // item.
        if (csv == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(Arrays.asList(csv.split(",")));
    }
    
    /**
     * Get the charset for an agent. The charset is looked for by:
     * <ul>
     * <li>check for charset in properties,
     * <li>if not found set as default system encoding from installed.properties,
     * <li>if not found return <code>null</code>.
     * </ul>
     * 
     * @param props
     * @return charset of the agent environment
     * @throws IOException
     *             if there was a problem accessing agent home
     */
    public static Charset getCharset(Properties props) throws IOException {
        // A non-blank charset property wins after trimming; an unknown name makes Charset.forName
        // throw rather than fall back.
        String charset = props.getProperty("charset");
        if (StringUtils.isNotBlank(charset)) {
            return Charset.forName(charset.trim());
        }
        // May return null when installed.properties has no encoding.
        return getSystemCharset();
    }

    /**
     * Get the default charset of the system.
     * <p>
     * The default system encoding is read from the field,
     * {@code system.default.encoding}, in the agent installed.properties.
     * 
     * @return agent's system encoding or <code>null</code>
     * @throws IOException
     *             if there was a problem accessing agent home
     */
    public static Charset getSystemCharset() throws IOException {
        // A missing encoding yields null, but a missing or blank AGENT_HOME is an unchecked error.
        String agentHomePath = Util.getenv("AGENT_HOME");
        if (agentHomePath == null) {
            throw new RuntimeException("Environment variable AGENT_HOME " +
                    "is either null or empty.");
        }
        File agentHome = new File(agentHomePath);
        // Resolved against the agent home: AGENT_HOME=/opt/agent reads
        // /opt/agent/conf/agent/installed.properties.
        Properties p = loadProperties(new File(agentHome, "conf/agent/installed.properties"));
        String encoding = p.getProperty("system.default.encoding");
        if (StringUtils.isNotBlank(encoding)) {
            return Charset.forName(encoding.trim());
        }
        return null;
    }
    
    /**
     * Get an environment variable.
     * 
     * @param key
     *            - name of environment variable
     * @return a string with the value of a given environment variable
     */
    static String getenv(String key) {
        String value = System.getenv(key);
        // Blank and unset are treated alike, so callers only test for null; non-blank values are
        // returned trimmed.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }
    
    /**
     * Parse the argument as a {@link UUID}.
     * 
     * @param id
     *            string value
     * @return parsed UUID or null if invalid
     */
    static UUID parseUUID(String id) {
        try {
            return UUID.fromString(id);
        }
        catch (IllegalArgumentException ignore) {
            return null;
        }
    }
    
    /**
     * Parse a group of strings separated by newline into a list.
     * 
     * @param s
     * @return a list of the lines of the given string
     */
    static List<String> parseLines(String s) {
        if (s == null) {
            return Collections.emptyList();
        }
        
        BufferedReader in = IO.buffer(IO.reader(s));
        try {
            try {
                List<String> list = new ArrayList<>();
                String line;
                // readLine strips line terminators, so each entry holds the line text only, and a
                // trailing newline adds no empty entry.
                while ((line = in.readLine()) != null) {
                    list.add(line);
                }
                return Collections.unmodifiableList(list);
            }
            finally {
                in.close();
            }
        }
        catch (IOException impossible) {
            // file ops are not possible on strings
            throw new RuntimeException(impossible);
        }
    }
    
    /**
     * Parse a string into a boolean.
     * 
     * @param v
     *            string value representing a boolean
     * @return a boolean value as a result of parsing a string
     */
    static boolean parseBoolean(String v) {
        // Only "true" in any letter case, after trimming, gives true; null and any other text give
        // false.
        return v != null && Boolean.parseBoolean(v.trim());
    }
    
    /**
     * Parse a string into a url version. Assumes urls should not end
     * with a trailing '/'.
     * 
     * @param v
     *            string value representing a url
     * @return well formatted url
     */
    public static String parseServerUrl(String v) {
        while (v.endsWith("/")) {
            // strip trailing '/' characters
            v = v.substring(0, v.length() - 1);
        }
        return v;
    }

    /**
     * Parse a string into an integer.
     * 
     * @param v
     *            - a string value representing an integer
     * @return a parsed integer value from a string
     */
    static int parseInt(String v) {
        if (v == null) {
            return 0;
        }
        // Surrounding whitespace is allowed, but non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(v.trim());
    }
    
    /**
     * Loads property file at the given path.
     * 
     * @param file
     *            path to properties file
     * @return a {@link Properties} instance associated with the given file
     * @throws IOException
     *             if a file error occurs
     */
    static Properties loadProperties(File file) throws IOException {
        Properties p = new Properties();
        // try-with-resources closes the stream even when load fails; Properties.load reads a byte
        // stream as ISO-8859-1.
        try (BufferedInputStream in = IO.openInput(file)) {
            p.load(in);
        }
        return p;
    }
    
    /**
     * Recursively delete a directory and all its sub-directories.
     * It can delete the directory as well as all its contents.
     *
     * @param file - a file object representing a directory
     * @return true if the directory is removed successfully
     */
    public static boolean deleteDir(File file) {
        // Null and nonexistent paths count as already deleted. A regular file returns false and is
        // left in place, so only directories are ever removed.
        if (file == null) {
            return true;
        }
        if (!file.exists()) {
            return true;
        }
        if (!file.isDirectory()) {
            return false;
        }
        return deleteDir0(file);
    }
    
    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. Child results are ignored: a child that could not be removed leaves the parent
     * non-empty, so the final delete, and the returned value, report false.
     */
    private static boolean deleteDir0(File file) {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error; the loop is then skipped and the parent
            // delete decides the result.
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteDir0(f);
                }
            }
        }
        return file.delete();
    }

    /**
     * Private constructor.
     */
    private Util() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException();
    }
}
