/*
 * Stand-in for the deployment server's version client: looks up a version's id by component and
 * version name through GET {server}/versions/id.
 */
package com.torrotix.ud.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class VersionClient {

    private final URI server;
    private final HttpClientBuilder2 builder = new HttpClientBuilder2();

    public VersionClient(URI server, String user, String password) {
        this.server = server;
        builder.setUsername(user);
        builder.setPassword(password);
        builder.setPreemptiveAuthentication(true);
    }

    public UUID getVersionId(String component, String version) throws IOException {
        try (CloseableHttpClient client = builder.buildClientPackage().build()) {
            URI uri = new URIBuilder(server).setPath(server.getPath() + "/versions/id")
                    .addParameter("component", component).addParameter("version", version).build();
            try (CloseableHttpResponse res = client.execute(new HttpGet(uri))) {
                String body = EntityUtils.toString(res.getEntity());
                if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("Version " + version + " of component " + component + " not found: "
                            + res.getStatusLine());
                }
                return UUID.fromString(body.trim());
            }
        }
        catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
