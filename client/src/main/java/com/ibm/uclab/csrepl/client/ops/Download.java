package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.WriterOutputStream;
import org.apache.log4j.Logger;

/**
 * Downloads the files of an artifact set into a directory.
 */
public class Download {
    
    private static final Logger log = Logger.getLogger(Download.class);
    
    
    private final CodestationClient client;
    
    private final File dir;
    
    private final UUID artifactSetId;
    
    private List<String> includes;
    
    private Charset outputCharset;
    
    
    public Download(CodestationClient client, File dir, UUID artifactSetId) {
        this.client = client;
        this.dir = dir;
        this.artifactSetId = artifactSetId;
    }
    
    
    /**
     * Download only the files whose paths match one of these glob patterns.
     */
    public void setIncludes(List<String> includes) {
        this.includes = includes;
    }
    
    /**
     * Re-encode text files (those whose metadata has a charset) to this
     * charset.
     */
    public void setOutputCharset(Charset outputCharset) {
        this.outputCharset = outputCharset;
    }
    
    /**
     * Downloads the files of the artifact set, only the included ones when
     * includes are set.
     */
    public void run() throws IOException {
        download(artifactSetId, (includes == null) ? null
            : new Filter(includes, Collections.<String>emptyList()));
    }
    
    /**
     * Downloads the files of a version that are new or changed since another
     * version, or all of them when there is no other version.
     * 
     * @param fromVersionId may be <code>null</code>
     */
    public void downloadLinkedVersionFiles(String componentName, String versionId,
            String fromVersionId)
        throws IOException {
        UUID setId = UUID.fromString(versionId);
        Map<String, String> fromHashes = new HashMap<>();
        if (fromVersionId != null) {
            for (FileMetadata meta : client.getMetadata(UUID.fromString(fromVersionId), null)) {
                fromHashes.put(meta.getPath(), meta.getHash());
            }
        }
        
        List<FileMetadata> files = client.getMetadata(setId, null);
        List<String> changed = new ArrayList<>();
        for (FileMetadata meta : files) {
            if (!meta.getHash().equals(fromHashes.get(meta.getPath()))) {
                // the path as a glob pattern that matches only itself
                changed.add(meta.getPath().replaceAll("[*?\\[\\]{}\\\\]", "\\\\$0")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        log.info(String.format(
            "%s: %d of %d files of version %s are new or changed since version %s", //$NON-NLS-1$
            componentName, changed.size(), files.size(), versionId, fromVersionId));
        
        if (!changed.isEmpty()) {
            download(setId, new Filter(changed, Collections.<String>emptyList()));
        }
    }
    
    private void download(UUID setId, Filter filter) throws IOException {
        try (ArtifactSetReader reader = client.openArtifactSet(setId, filter)) {
            FileMetadata meta;
            while ((meta = reader.next()) != null) {
                File file = new File(dir, meta.getPath());
                log.info("Downloading " + file); //$NON-NLS-1$
                try (OutputStream out = FileUtils.openOutputStream(file)) {
                    if ((meta.getCharset() != null) && (outputCharset != null)) {
                        // closing the converter flushes it into out
                        try (OutputStream converter = new WriterOutputStream(
                                new OutputStreamWriter(out, outputCharset),
                                Charset.forName(meta.getCharset()))) {
                            reader.copyTo(converter);
                        }
                    }
                    else {
                        reader.copyTo(out);
                    }
                }
            }
        }
    }
}
