/*
 * Talks to an HTTP artifact service: it fetches an artifact set's file metadata as JSON, opens an
 * artifact set as a multipart stream, and hands out builders that write sets back. A Lifecycle
 * guards the public service calls, so start() must run before them, and stop() or close() stops
 * the shared HttpClientWrapper. Both read calls go through callHttp, which sends a GET when there
 * is no filter and a POST with the filter as JSON otherwise. A response that names a digest
 * algorithm in a header is read through a hash-checking stream. On success the response body is
 * parsed; any other status is turned into an exception.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReaders;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.exceptions.Errors.CallResult;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.streams.AbortingInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * A client for the Codestation service.
 * <p>
 * This object has a lifecycle (i.e., start / stop). Methods that talk to the
 * service check that the object is active before doing any work.
 */
public class CodestationClient implements Closeable {
    
    /**
     * The same header is used both ways: requests name the algorithm of the client's digester, and
     * responses name the algorithm the body is checked against.
     */
    static final String DIGEST_HEADER = "X-Codestation-Digest-Algorithm"; //$NON-NLS-1$
    
    
    /**
     * sanitizeUrl strips this and the artifacts suffix before both are appended again, so a base
     * URL given with or without them gives the same service URL.
     */
    static final String CS_URL_SUFFIX = "/codestation/v1"; //$NON-NLS-1$
    
    static final String ARTIFACTS_URL_SUFFIX = "/artifacts"; //$NON-NLS-1$
    
    
    private static final Logger log = Logger.getLogger(CodestationClient.class);
    
    /*package*/ final static Errors errors = new Errors(log);
    
    
    /**
     * Kept exactly as passed in and returned unchanged by getUrl, unlike serviceUrl.
     */
    private final String url;
    
    private final String serviceUrl;
    
    private final HttpClientWrapper wrapper;
    
    private final Lifecycle lifecycle;
    
    /**
     * Used only as a marker: once getClient has stored the wrapper's client here, later calls skip
     * starting the wrapper again.
     */
    private Object client;
    
    
    /**
     * Nothing is started here; url must not be null, because sanitizeUrl reads its length.
     */
    public CodestationClient(String url, HttpClientWrapper wrapper) {
        this.url = url;
        serviceUrl = sanitizeUrl(url) + CS_URL_SUFFIX + ARTIFACTS_URL_SUFFIX;
        this.wrapper = wrapper;
        
        // The Lifecycle calls back into start0 and stop0, which start and stop the wrapper.
        lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }
            
            @Override
            public void onStop() {
                stop0();
            }
        });
    }
    
    
    public String getUrl() {
        return url;
    }
    
    /**
     * Start this object.
     */
    public void start() {
        lifecycle.start();
    }
    
    /**
     * Stop this object.
     */
    public void stop() {
        lifecycle.stop();
    }
    
    /**
     * Stop this object.
     */
    @Override
    public void close() {
        // Lets try-with-resources stop the client and its wrapper.
        stop();
    }
    
    /**
     * Gets the metadata for the identified artifact set.
     * <p>
     * If filter is not <code>null</code>, it is sent with the request.
     * <p>
     * If the response has no content, the result will be an empty list.
     */
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter)
        throws IOException {
        // Checked before argument validation, so an inactive client fails even when the id is
        // null.
        lifecycle.checkActive();
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId"); //$NON-NLS-1$
        }
        
        // Metadata lives under "<serviceUrl>/<id>/meta", while openArtifactSet uses
        // "<serviceUrl>/<id>".
        String reqUrl = String.format(
            "%s/%s/meta", serviceUrl, artifactSetId); //$NON-NLS-1$
        
        CallResult result = callHttp(reqUrl, filter);
        
        // The finally block drains the entity on every path, including return and throw, so the
        // connection is released.
        try {
            StatusLine status = result.res.getStatusLine();
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK:
                    HttpEntity ent = result.res.getEntity();
                    InputStream in = null;
                    Charset cs = null;
                    if (ent != null) {
                        in = ent.getContent();
                        cs = getCharset(ent);
                    }
                    // A missing entity or stream is treated as an empty result rather than an
                    // error.
                    if ((ent == null) || (in == null)) {
                        // Empty body: Not expected, but just handle it anyway
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                "Request succeeded without content: %s: " //$NON-NLS-1$
                                + "%03d %s", reqUrl, //$NON-NLS-1$
                                status.getStatusCode(),
                                status.getReasonPhrase()));
                        }
                        return new ArrayList<>();
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Request succeeded with content: %s: %03d %s", //$NON-NLS-1$
                            reqUrl, status.getStatusCode(),
                            status.getReasonPhrase()));
                    }
                    
                    // Note: we don't need to abort the stream since we will
                    // completely consume it before returning
                    MessageDigest dig = getResponseDigest(result.res);
                    // The check can cover the whole body because IO.readText reads the stream
                    // through to the end.
                    if (dig != null) {
                        in = new HashCheckingInputStream(in, dig);
                    }
                    
                    String json = IO.readText(in, cs);
                    
                    try {
                        // A JSON error is wrapped in an IOException, and the raw body is logged at
                        // debug level to help diagnose it.
                        return getMeta(json);
                    }
                    catch (JSONException e) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                "Request succeeded but with invalid JSON: %s: %03d " //$NON-NLS-1$
                                + "%s", reqUrl, status.getStatusCode(), //$NON-NLS-1$
                                status.getReasonPhrase()));
                            log.debug("Received content: " + json); //$NON-NLS-1$
                        }
                        throw new IOException("Invalid JSON: " + e.getMessage(), //$NON-NLS-1$
                            e);
                    }
                // Every status other than 200, including other 2xx codes, goes to the shared error
                // mapping. The SC_OK branch returns or throws on every path, so it never falls
                // through to here.
                default:
                    throw errors.defaultArtifactSetErrorSwitch(
                        artifactSetId, result);
            }
        }
        finally {
            EntityUtils.consumeQuietly(result.res.getEntity());
        }
    }
    
    /**
     * Opens the identified artifact set.
     * <p>
     * If filter is not <code>null</code>, it is sent with the request.
     * <p>
     * If the response has no multipart content, the result will be an empty
     * artifact set.
     */
    public ArtifactSetReader openArtifactSet(
            UUID artifactSetId, Filter filter)
        throws IOException {
        lifecycle.checkActive();
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId"); //$NON-NLS-1$
        }
        
        String reqUrl = String.format("%s/%s", serviceUrl, artifactSetId); //$NON-NLS-1$
        
        // Tracks who owns the response entity: true means this method drains it in finally; false
        // means it has passed to the returned reader.
        boolean consumeEntity = true;
        CallResult result = callHttp(reqUrl, filter);
        
        try {
            StatusLine status = result.res.getStatusLine();
            switch (status.getStatusCode()) {
                case HttpStatus.SC_OK:
                    HttpEntity ent = result.res.getEntity();
                    InputStream in = null;
                    String boundary = null;
                    if (ent != null) {
                        in = ent.getContent();
                        boundary = getBoundary(ent);
                    }
                    // A null boundary also covers a Content-Type that is not multipart, so such a
                    // response gives an empty reader.
                    if ((ent == null) || (in == null) || (boundary == null)) {
                        // Empty body: Not expected, but just handle it anyway
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(
                                "Request succeeded without content: %s: " //$NON-NLS-1$
                                + "%03d %s", reqUrl, //$NON-NLS-1$
                                status.getStatusCode(),
                                status.getReasonPhrase()));
                        }
                        return ArtifactSetReaders.empty();
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Request succeeded with content: %s: %03d %s", //$NON-NLS-1$
                            reqUrl, status.getStatusCode(),
                            status.getReasonPhrase()));
                    }
                    
                    // notice we wrap the aborting stream around the input
                    // so it is closest to the socket stream
                    in = new AbortingInputStream(result.req, in);
                    // The hash check wraps the aborting stream, so digest bytes are counted on the
                    // data after the abort layer that sits closest to the socket.
                    MessageDigest dig = getResponseDigest(result.res);
                    if (dig != null) {
                        in = new HashCheckingInputStream(in, dig);
                    }
                    
                    // Cleared before handing the stream over, so the finally block leaves it open
                    // for the caller's reader.
                    consumeEntity = false;
                    return ArtifactSetReaders.fromMultipart(in, boundary);
                default:
                    throw errors.defaultArtifactSetErrorSwitch(
                        artifactSetId, result);
            }
        }
        finally {
            if (consumeEntity) {
                EntityUtils.consumeQuietly(result.res.getEntity());
            }
        }
    }
    
    /**
     * Create a builder for the identified artifact set.
     */
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId"); //$NON-NLS-1$
        }
        
        // getClient makes sure the wrapper is started before the builder receives it.
        return new ArtifactSetBuilderClientData(
            artifactSetId, getClient(), serviceUrl);
    }
    
    /**
     * Create a builder for updating an artifact set metadata, but without
     * transferring artifact data.
     */
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId"); //$NON-NLS-1$
        }
        
        // Same as createBuilder, except that the builder type sends metadata only.
        return new ArtifactSetBuilderClientMeta(
            artifactSetId, getClient(), serviceUrl);
    }
    
    
    /**
     * Synchronized so that concurrent first calls start the wrapper only once. It returns the
     * wrapper itself, not the stored client.
     */
    private synchronized HttpClientWrapper getClient() {
        if (client == null) {
            wrapper.start();
            client = wrapper.getClient();
        }
        
        return wrapper;
    }
    
    private String sanitizeUrl(String url) {
        // trim off all the trailing '/'
        url = removeTrailingSlashes(url);
        
        // now, remove "artifacts" and "codestation/v1" if present
        if (url.endsWith(ARTIFACTS_URL_SUFFIX)) {
            url = url.substring(0, url.length() - ARTIFACTS_URL_SUFFIX.length());
        }
        if (url.endsWith(CS_URL_SUFFIX)) {
            url = url.substring(0, url.length() - CS_URL_SUFFIX.length());
        }
        url = removeTrailingSlashes(url);
        
        return url;
    }
    
    /**
     * Scans back to the last character that is not a slash and cuts after it. A string that is
     * empty or made only of slashes finds no such character and is returned unchanged.
     */
    private String removeTrailingSlashes(String url) {
        for(int i = url.length() - 1; i >= 0; i--) {
            if (url.charAt(i) != '/') {
                url = url.substring(0, i + 1);
                break;
            }
        }
        return url;
    }
    
    private CallResult callHttp(String url, Filter filter) throws IOException {
        HttpClientWrapper client = getClient();
        // A fresh MD5 digester is used for each request; only its algorithm name goes into the
        // header for GET, and for POST it also feeds the hash-injecting body stream.
        MessageDigest dig = IO.md5Digester();
        
        // A null filter selects a plain GET, and a non-null filter selects a POST carrying the
        // filter's JSON.
        if (filter == null) {
            HttpGet req = new HttpGet(url);
            req.setHeader(DIGEST_HEADER, dig.getAlgorithm());
            
            if (log.isDebugEnabled()) {
                log.debug("Executing: GET " + req.getURI()); //$NON-NLS-1$
            }
            
            return new CallResult("GET", url, req, client.execute(req)); //$NON-NLS-1$
        }
        else {
            HttpPost req = new HttpPost(url);
            
            // The filter is serialized as UTF-8, matching the charset declared in the content
            // type.
            byte[] content = filter.toJSON().toString().getBytes(IO.utf8());
            ContentType ct = ContentType.create("application/json", IO.utf8()); //$NON-NLS-1$
            
            InputStream in = new HashInjectingInputStream(new ByteArrayInputStream(content), dig);
            
            req.setHeader(DIGEST_HEADER, dig.getAlgorithm());
            // A length of -1 marks the body as of unknown length, since the hash-injecting stream
            // may not yield exactly the content bytes.
            req.setEntity(new InputStreamEntity(in, -1, ct));
            
            if (log.isDebugEnabled()) {
                log.debug("Executing: POST " + req.getURI()); //$NON-NLS-1$
                log.debug("Includes: " + filter.getIncludes()); //$NON-NLS-1$
                log.debug("Excludes: " + filter.getExcludes()); //$NON-NLS-1$
            }
            return new CallResult("POST", url, req, client.execute(req)); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns null when the response names no algorithm, so no check is done; a named but unknown
     * algorithm fails the call with an IOException.
     */
    private MessageDigest getResponseDigest(HttpResponse res) throws IOException {
        Header h = res.getFirstHeader(DIGEST_HEADER);
        if (h == null) {
            return null;
        }
        
        String v = h.getValue();
        if (v == null) {
            return null;
        }
        
        try {
            return MessageDigest.getInstance(v);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException("Unsupported digest: " + v); //$NON-NLS-1$
        }
    }
    
    /**
     * Get the charset of a response, defaulting to UTF-8.
     */
    private Charset getCharset(HttpEntity ent) {
        // Each missing step (header, element, charset parameter, value) falls back to UTF-8. An
        // unknown charset name makes Charset.forName throw an unchecked exception.
        Header ct = ent.getContentType();
        if (ct == null) {
            return IO.utf8();
        }
        
        HeaderElement[] els = ct.getElements();
        if ((els == null) || (els.length == 0)) {
            return IO.utf8();
        }
        
        NameValuePair nv = els[0].getParameterByName("charset"); //$NON-NLS-1$
        if (nv == null) {
            return IO.utf8();
        }
        
        String v = nv.getValue();
        if (v == null) {
            return IO.utf8();
        }
        
        return Charset.forName(v);
    }
    
    /**
     * Get the boundary of a response.
     * 
     * @param ent Must not be <code>null</code>.
     */
    private String getBoundary(HttpEntity ent) {
        Header ct = ent.getContentType();
        if (ct == null) {
            return null;
        }
        String val = ct.getValue();
        if (val == null) {
            return null;
        }
        
        // watch for the case where it's not multipart ...
        if (!val.toLowerCase(Locale.US).startsWith("multipart/")) { //$NON-NLS-1$
            return null;
        }
        
        HeaderElement els[] = ct.getElements();
        if ((els == null) || (els.length == 0)) {
            return null;
        }
        
        NameValuePair nv = els[0].getParameterByName("boundary"); //$NON-NLS-1$
        if (nv == null) {
            return null;
        }
        
        // This may still be null when the parameter has no value, and the caller then treats the
        // response as empty.
        return nv.getValue();
    }
    
    /**
     * Gets the list of files from the received JSON.
     */
    private List<FileMetadata> getMeta(String json)
        throws JSONException {
        List<FileMetadata> meta = new ArrayList<>();
        
        // The body must be a top-level JSON array whose elements are all objects; anything else
        // raises a JSONException, which getMetadata converts.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            meta.add(FileMetadata.fromJSON(array.getJSONObject(i)));
        }
        return meta;
    }
    
    /**
     * Runs on lifecycle start; getClient may also start the wrapper later, on its first call.
     */
    private void start0() {
        wrapper.start();
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");  //$NON-NLS-1$
        }
    }
    
    /**
     * Stops the shared wrapper, which affects every builder that was handed out with it.
     */
    private void stop0() {
        wrapper.stop();
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");  //$NON-NLS-1$
        }
    }
}
