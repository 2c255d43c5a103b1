package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adds files to an artifact set.
 */
public interface ArtifactSetBuilder {
    
    /**
     * Adds a file.
     * 
     * @param content the file's content; builders that send only metadata
     *        accept <code>null</code>
     */
    void add(FileMetadata meta, InputStream content) throws IOException;
}
