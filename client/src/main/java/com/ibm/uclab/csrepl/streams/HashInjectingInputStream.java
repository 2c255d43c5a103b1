/*
 * Appends the digest of everything read to the end of the stream: reads pass the source's bytes
 * through and feed them to the digest, and at the source's end the digest is computed once and
 * served as trailing bytes before -1.
 */
package com.ibm.uclab.csrepl.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * A stream of the content, followed by the digest of the content.
 */
public class HashInjectingInputStream extends FilterInputStream {
    
    private final MessageDigest digest;
    
    private byte[] trailer;
    
    private int trailerPos;
    
    
    public HashInjectingInputStream(InputStream in, MessageDigest digest) {
        super(in);
        this.digest = digest;
    }
    
    
    @Override
    public int read() throws IOException {
        // a read of one byte gives one byte, or the end
        byte[] b = new byte[1];
        return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (trailer == null) {
            int n = super.read(b, off, len);
            if (n >= 0) {
                digest.update(b, off, n);
                return n;
            }
            trailer = digest.digest();
        }
        if (trailerPos == trailer.length) {
            return -1;
        }
        // With a 16-byte MD5 trailer and len 10, calls give 10 bytes, then 6, then -1.
        int n = Math.min(len, trailer.length - trailerPos);
        System.arraycopy(trailer, trailerPos, b, off, n);
        trailerPos += n;
        return n;
    }
    
    @Override
    public boolean markSupported() {
        // Mark is refused because a reset would feed bytes to the digest twice.
        return false;
    }
}
