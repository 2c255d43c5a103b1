package com.ibm.uclab.csrepl.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A response stream that aborts its request when closed before its end, so
 * the rest of the response is not read.
 */
public class AbortingInputStream extends FilterInputStream {
    
    private final HttpUriRequest request;
    
    private boolean atEnd;
    
    
    public AbortingInputStream(HttpUriRequest request, InputStream in) {
        super(in);
        this.request = request;
    }
    
    
    @Override
    public int read() throws IOException {
        int b = super.read();
        atEnd = (b < 0);
        return b;
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        atEnd = (n < 0);
        return n;
    }
    
    @Override
    public void close() throws IOException {
        if (!atEnd) {
            request.abort();
        }
        super.close();
    }
}
