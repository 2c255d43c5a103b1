/*
 * Uploads each added file as an HTTP PUT to the service URL joined with the set id, with the
 * metadata JSON in the X-Codestation-File header and the content as the body. put appends the
 * content's MD5 digest to the body, names the algorithm in the digest header, and turns any status
 * but 204 into an IOException; the metadata-only subclass reuses put.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.exceptions.Errors.CallResult;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * An artifact set builder that sends each file, its metadata in the
 * <code>X-Codestation-File</code> header.
 */
class ArtifactSetBuilderClientData implements ArtifactSetBuilder {
    
    static final String FILE_HEADER = "X-Codestation-File"; //$NON-NLS-1$
    
    
    private final UUID artifactSetId;
    
    private final HttpClientWrapper client;
    
    private final String setUrl;
    
    
    ArtifactSetBuilderClientData(UUID artifactSetId, HttpClientWrapper client, String serviceUrl) {
        this.artifactSetId = artifactSetId;
        this.client = client;
        // Joined as given, with no slash handling: a service URL ending in '/' gives a double
        // slash.
        setUrl = serviceUrl + "/" + artifactSetId; //$NON-NLS-1$
    }
    
    
    @Override
    public void add(FileMetadata meta, InputStream content) throws IOException {
        HttpPut req = new HttpPut(setUrl);
        req.setHeader(FILE_HEADER, meta.toJSON().toString());
        put(req, content, ContentType.APPLICATION_OCTET_STREAM);
    }
    
    /**
     * Sends the request with the content and its digest.
     */
    void put(HttpPut req, InputStream content, ContentType type) throws IOException {
        MessageDigest dig = IO.md5Digester();
        req.setHeader(CodestationClient.DIGEST_HEADER, dig.getAlgorithm());
        // Length -1 marks the body length as unknown; the stream yields the content, then the 16
        // MD5 bytes.
        req.setEntity(new InputStreamEntity(new HashInjectingInputStream(content, dig), -1, type));
        
        CallResult result = new CallResult("PUT", req.getURI().toString(), req, client.execute(req)); //$NON-NLS-1$
        try {
            if (result.res.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                throw CodestationClient.errors.defaultArtifactSetErrorSwitch(artifactSetId, result);
            }
        }
        finally {
            // Runs on success and on the thrown error alike, so the response entity is always
            // consumed.
            EntityUtils.consumeQuietly(result.res.getEntity());
        }
    }
}
