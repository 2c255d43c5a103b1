/*
 * Builds readers that walk an artifact set one file at a time, either over nothing or over a
 * multipart body whose parts each hold one file. The multipart reader keeps three flags so next
 * can skip the preamble on its first call, discard a body the caller left uncopied, and stop for
 * good at the closing boundary; copyTo is allowed once per file returned by next. Each part's
 * metadata is parsed from the JSON in its X-Codestation-File header.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Factory methods for {@link ArtifactSetReader}s.
 */
public class ArtifactSetReaders {
    
    static final String FILE_HEADER = "X-Codestation-File"; //$NON-NLS-1$
    
    
    /**
     * A reader of an artifact set without files.
     */
    public static ArtifactSetReader empty() {
        return new ArtifactSetReader() {
            @Override
            public FileMetadata next() {
                return null;
            }
            
            @Override
            public void copyTo(OutputStream out) {
                // There is never a current file, so copying always fails.
                throw new IllegalStateException("No current file"); //$NON-NLS-1$
            }
            
            @Override
            public void close() {
                // nothing to release
            }
        };
    }
    
    /**
     * A reader of a multipart stream, each part of which holds one file, its
     * metadata in the part's <code>X-Codestation-File</code> header.
     * <p>
     * After the last part the stream is read to its end, then closed with the
     * reader.
     */
    public static ArtifactSetReader fromMultipart(final InputStream in, String boundary) {
        @SuppressWarnings("deprecation")
        final MultipartStream parts = new MultipartStream(in, boundary.getBytes(StandardCharsets.US_ASCII), 4096);
        
        return new ArtifactSetReader() {
            private boolean started;
            
            private boolean pending;
            
            private boolean done;
            
            @Override
            public FileMetadata next() throws IOException {
                if (done) {
                    return null;
                }
                if (pending) {
                    parts.discardBodyData();
                }
                // The first call skips the preamble, later ones read the next delimiter; both
                // return false at the closing boundary.
                boolean more = started ? parts.readBoundary() : parts.skipPreamble();
                started = true;
                if (!more) {
                    done = true;
                    pending = false;
                    IOUtils.consume(in);
                    return null;
                }
                pending = true;
                return getFileMetadata(parts.readHeaders());
            }
            
            @Override
            public void copyTo(OutputStream out) throws IOException {
                if (!pending) {
                    throw new IllegalStateException("No current file"); //$NON-NLS-1$
                }
                // Cleared before reading, so a second copyTo of the same file throws and next does
                // not discard the body again.
                pending = false;
                parts.readBodyData(out);
            }
            
            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }
    
    private static FileMetadata getFileMetadata(String headers) throws IOException {
        // Example: the line "X-Codestation-File: {...}" has its colon at index 18, so the name
        // matches case-insensitively and the JSON after the colon is trimmed; later colons inside
        // the JSON stay in the value.
        for (String line : headers.split("\r\n")) { //$NON-NLS-1$
            int colon = line.indexOf(':');
            if ((colon > 0) && line.substring(0, colon).trim().equalsIgnoreCase(FILE_HEADER)) {
                try {
                    return FileMetadata.fromJSON(new JSONObject(line.substring(colon + 1).trim()));
                }
                catch (JSONException e) {
                    throw new IOException("Invalid file metadata: " + e.getMessage(), e); //$NON-NLS-1$
                }
            }
        }
        // A part without the header fails the read rather than being skipped.
        throw new IOException("Part without " + FILE_HEADER + " header"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    private ArtifactSetReaders() {
    }
}
