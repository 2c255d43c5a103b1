/*
 * Stand-in for the maker's HTTP client builder: proxy, basic credentials (sent with every request
 * when preemptive) and trust-all TLS, handed on to Apache HttpClient 4.5.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

public class HttpClientBuilder2 {

    private String proxyHost;
    private int proxyPort;
    private String username;
    private String password;
    private boolean trustAllCerts;
    private boolean preemptiveAuthentication;

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    public HttpClientPackage buildClientPackage() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (proxyHost != null) {
            builder.setProxy(new HttpHost(proxyHost, proxyPort));
        }
        if (username != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            builder.setDefaultCredentialsProvider(credentials);
            if (preemptiveAuthentication) {
                String basic = "Basic " + Base64.encodeBase64String(
                        (username + ":" + password).getBytes(StandardCharsets.UTF_8));
                builder.addInterceptorFirst((HttpRequestInterceptor) (req, ctx) ->
                        req.setHeader(HttpHeaders.AUTHORIZATION, basic));
            }
        }
        if (trustAllCerts) {
            try {
                builder.setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build());
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return new HttpClientPackage(builder);
    }
}
