package com.ibm.uclab.csrepl.codestation;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The metadata of one file of an artifact set.
 * <p>
 * The path is relative and '/'-separated, the hash is the hex MD5 of the
 * content, and the charset names the encoding of a text file; it is
 * <code>null</code> for a binary file.
 */
public class FileMetadata {
    
    private static final String PATH = "path"; //$NON-NLS-1$
    
    private static final String HASH = "hash"; //$NON-NLS-1$
    
    private static final String CHARSET = "charset"; //$NON-NLS-1$
    
    
    private final String path;
    
    private final String hash;
    
    private final String charset;
    
    
    public FileMetadata(String path, String hash, String charset) {
        this.path = path;
        this.hash = hash;
        this.charset = charset;
    }
    
    
    /**
     * Reads the metadata from its JSON form.
     */
    public static FileMetadata fromJSON(JSONObject json) throws JSONException {
        return new FileMetadata(json.getString(PATH), json.optString(HASH, null),
            json.optString(CHARSET, null));
    }
    
    public String getPath() {
        return path;
    }
    
    public String getHash() {
        return hash;
    }
    
    public String getCharset() {
        return charset;
    }
    
    /**
     * Gets the JSON form of the metadata; a missing charset is left out.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject().put(PATH, path).put(HASH, hash);
            if (charset != null) {
                json.put(CHARSET, charset);
            }
            return json;
        }
        catch (JSONException impossible) {
            // only thrown for a null key
            throw new IllegalStateException(impossible);
        }
    }
}
