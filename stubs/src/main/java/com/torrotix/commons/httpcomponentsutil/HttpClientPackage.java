/*
 * Stand-in for the maker's HTTP client package: a configured Apache HttpClient builder that
 * builds a client on demand.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientPackage {

    private final HttpClientBuilder builder;

    HttpClientPackage(HttpClientBuilder builder) {
        this.builder = builder;
    }

    /**
     * Build a new client; the caller closes it.
     */
    public CloseableHttpClient build() {
        return builder.build();
    }
}
