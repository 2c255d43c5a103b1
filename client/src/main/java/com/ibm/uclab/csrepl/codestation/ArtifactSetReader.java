package com.ibm.uclab.csrepl.codestation;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the files of an artifact set, one after the other.
 */
public interface ArtifactSetReader extends Closeable {
    
    /**
     * Moves to the next file.
     * 
     * @return the file's metadata, or <code>null</code> after the last file
     */
    FileMetadata next() throws IOException;
    
    /**
     * Copies the content of the current file.
     */
    void copyTo(OutputStream out) throws IOException;
}
