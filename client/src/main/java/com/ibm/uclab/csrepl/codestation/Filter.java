package com.ibm.uclab.csrepl.codestation;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Selects files of an artifact set by glob patterns over their paths.
 * <p>
 * A file passes when there are no includes or one of them matches its path,
 * and no exclude matches it.
 */
public class Filter {
    
    private final List<String> includes;
    
    private final List<String> excludes;
    
    
    public Filter(List<String> includes, List<String> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }
    
    
    public List<String> getIncludes() {
        return includes;
    }
    
    public List<String> getExcludes() {
        return excludes;
    }
    
    /**
     * Gets the JSON form sent with a request.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject()
                .put("includes", new JSONArray(includes)) //$NON-NLS-1$
                .put("excludes", new JSONArray(excludes)); //$NON-NLS-1$
        }
        catch (JSONException impossible) {
            // only thrown for a null key or collection
            throw new IllegalStateException(impossible);
        }
    }
}
