package com.ibm.uclab.csrepl.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * A stream of all but the trailing digest bytes of its input; at the end of
 * the input the digest of the content is checked against them.
 */
public class HashCheckingInputStream extends FilterInputStream {
    
    private final MessageDigest digest;
    
    /**
     * The last bytes read, held back as they may be the digest.
     */
    private final byte[] tail;
    
    private int tailLength;
    
    private boolean checked;
    
    
    public HashCheckingInputStream(InputStream in, MessageDigest digest) {
        super(in);
        this.digest = digest;
        tail = new byte[digest.getDigestLength()];
    }
    
    
    @Override
    public int read() throws IOException {
        // a read of one byte gives one byte, or the end
        byte[] b = new byte[1];
        return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (checked) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        while (tailLength < tail.length) {
            int n = in.read(tail, tailLength, tail.length - tailLength);
            if (n < 0) {
                throw new IOException("Content ends before its digest"); //$NON-NLS-1$
            }
            tailLength += n;
        }
        
        byte[] buf = new byte[tail.length + len];
        int n = in.read(buf, tail.length, len);
        if (n < 0) {
            checked = true;
            if (!MessageDigest.isEqual(digest.digest(), tail)) {
                throw new IOException("Content does not match its " //$NON-NLS-1$
                    + digest.getAlgorithm() + " digest"); //$NON-NLS-1$
            }
            return -1;
        }
        
        // the held back bytes and the new ones: the first n are content, the
        // rest are held back
        System.arraycopy(tail, 0, buf, 0, tail.length);
        System.arraycopy(buf, 0, b, off, n);
        digest.update(buf, 0, n);
        System.arraycopy(buf, n, tail, 0, tail.length);
        return n;
    }
    
    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        byte[] b = new byte[(int) Math.min(n, 4096)];
        int r = read(b, 0, b.length);
        return Math.max(r, 0);
    }
    
    @Override
    public int available() {
        return 0;
    }
    
    @Override
    public boolean markSupported() {
        return false;
    }
}
