/*
 * Sends only metadata: add puts a one-element JSON array of the file's metadata, as UTF-8
 * application/json, to the set's /meta URL through the parent's put, so the MD5 trailer and the
 * 204 check still apply. The content stream is never read and may be null.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.codehaus.jettison.json.JSONArray;

/**
 * An artifact set builder that sends only the files' metadata; the content is
 * not read.
 */
class ArtifactSetBuilderClientMeta extends ArtifactSetBuilderClientData {
    
    private final String metaUrl;
    
    
    ArtifactSetBuilderClientMeta(UUID artifactSetId, HttpClientWrapper client, String serviceUrl) {
        super(artifactSetId, client, serviceUrl);
        metaUrl = serviceUrl + "/" + artifactSetId + "/meta"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    
    @Override
    public void add(FileMetadata meta, InputStream content) throws IOException {
        // toJSON's object is wrapped in an array, then encoded as UTF-8 bytes to match the
        // declared charset.
        byte[] json = new JSONArray().put(meta.toJSON()).toString().getBytes(IO.utf8());
        put(new HttpPut(metaUrl), new ByteArrayInputStream(json),
            ContentType.create("application/json", IO.utf8())); //$NON-NLS-1$
    }
}
