/*
 * Builds, but does not throw, the IOException for a failed call on an artifact set, picking the
 * message by status: 404 names the set, 401 and 403 name the set with the code and reason, and any
 * other status names the method, URL, code and reason. The message is logged at debug level first.
 * CallResult carries what the message needs from one call.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.log4j.Logger;

/**
 * Turns failed calls to the service into exceptions.
 */
public class Errors {
    
    private final Logger log;
    
    
    public Errors(Logger log) {
        this.log = log;
    }
    
    
    /**
     * The request and response of one call.
     */
    public static class CallResult {
        
        public final String method;
        
        public final String url;
        
        public final HttpUriRequest req;
        
        public final HttpResponse res;
        
        
        public CallResult(String method, String url, HttpUriRequest req, HttpResponse res) {
            this.method = method;
            this.url = url;
            this.req = req;
            this.res = res;
        }
    }
    
    /**
     * Gets the exception for a call on an artifact set that did not succeed.
     */
    public IOException defaultArtifactSetErrorSwitch(UUID artifactSetId, CallResult result) {
        StatusLine status = result.res.getStatusLine();
        String message;
        switch (status.getStatusCode()) {
            case HttpStatus.SC_NOT_FOUND:
                message = "Artifact set not found: " + artifactSetId; //$NON-NLS-1$
                break;
            case HttpStatus.SC_UNAUTHORIZED:
            case HttpStatus.SC_FORBIDDEN:
                // %03d pads the code to three digits; a 403 with reason Forbidden gives "Request
                // refused for artifact set <id>: 403 Forbidden".
                message = String.format("Request refused for artifact set %s: %03d %s", //$NON-NLS-1$
                    artifactSetId, status.getStatusCode(), status.getReasonPhrase());
                break;
            default:
                message = String.format("Request failed: %s %s: %03d %s", //$NON-NLS-1$
                    result.method, result.url, status.getStatusCode(),
                    status.getReasonPhrase());
        }
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
        // The response is not read or consumed here; the caller still owns it.
        return new IOException(message);
    }
}
