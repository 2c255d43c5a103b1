package com.ibm.uclab.csrepl.http;

import com.torrotix.commons.httpcomponentsutil.HttpClientPackage;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Holds the HTTP client built from a client package while started, and
 * applies the timeouts to every request.
 */
public class HttpClientWrapper {
    
    private final HttpClientPackage clientPackage;
    
    private RequestConfig config = RequestConfig.DEFAULT;
    
    private CloseableHttpClient client;
    
    
    public HttpClientWrapper(HttpClientPackage clientPackage) {
        this.clientPackage = clientPackage;
    }
    
    
    /**
     * Sets the connect and socket timeouts, in milliseconds.
     */
    public void setTimeout(int connectMillis, int socketMillis) {
        config = RequestConfig.custom().setConnectTimeout(connectMillis)
            .setSocketTimeout(socketMillis).build();
    }
    
    /**
     * Builds the client, unless it is already started.
     */
    public synchronized void start() {
        if (client == null) {
            client = clientPackage.build();
        }
    }
    
    /**
     * Closes the client.
     */
    public synchronized void stop() {
        IOUtils.closeQuietly(client);
        client = null;
    }
    
    public synchronized CloseableHttpClient getClient() {
        return client;
    }
    
    public HttpResponse execute(HttpUriRequest req) throws IOException {
        if (req instanceof HttpRequestBase) {
            ((HttpRequestBase) req).setConfig(config);
        }
        return getClient().execute(req);
    }
}
