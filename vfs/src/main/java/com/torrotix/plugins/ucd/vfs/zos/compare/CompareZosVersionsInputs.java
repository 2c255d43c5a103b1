/*
 * Reads the compare step's input properties, trims them, strips trailing slashes from the server
 * URL, and rejects empty or identical version names. It also derives the working layout: one
 * directory per resource under the process working directory, holding one subdirectory per version
 * name. The download, extraction, comparison and cleanup steps all share this layout.
 */
package com.torrotix.plugins.ucd.vfs.zos.compare;

import com.torrotix.plugins.ucd.vfs.Util;
import com.torrotix.plugins.ucd.vfs.zos.helpers.InvalidInputException;

import java.io.File;
import java.util.Properties;

public class CompareZosVersionsInputs {

    public static final String VERSION_NAME_1 = "versionName1";
    public static final String VERSION_NAME_2 = "versionName2";
    public static final String COMP_NAME      = "compName";
    public static final String RESOURCE_ID    = "resourceId";
    public static final String SERVER_URL     = "serverUrl";
    /**
     * Captured once when the class loads, so later changes to user.dir do not move the layout.
     */
    private static final String WORK_DIR      = System.getProperty("user.dir");

    private final String versionName1;
    private final String versionName2;
    private final String compName;
    private final String resourceId;
    private final String serverUrl;

    /**
     * Private, so instances only come from getValidatedInputs, which always validates.
     */
    private CompareZosVersionsInputs(Properties inputProperties) {
        this.versionName1 = inputProperties.getProperty(VERSION_NAME_1).trim();
        this.versionName2 = inputProperties.getProperty(VERSION_NAME_2).trim();
        this.compName     = inputProperties.getProperty(COMP_NAME).trim();
        this.resourceId   = inputProperties.getProperty(RESOURCE_ID).trim();
        this.serverUrl    = Util.parseServerUrl(inputProperties.getProperty(SERVER_URL).trim());
    }

    public static CompareZosVersionsInputs getValidatedInputs(Properties inputProperties) {
        CompareZosVersionsInputs inputs = new CompareZosVersionsInputs(inputProperties);
        inputs.validate();
        return inputs;
    }

    private void validate() {
        if (versionName1.isEmpty()) { throw new InvalidInputException(" [ERROR] Version-1 is empty"); }
        if (versionName2.isEmpty()) { throw new InvalidInputException(" [ERROR] Version-2 is empty"); }
        // Identical names would map both versions to the same base directory. The check runs after
        // trimming, so "1.0 " and "1.0" count as the same.
        if (versionName2.equals(versionName1)) { throw new InvalidInputException(" [ERROR] Version-1 and Version-2 are same"); }
        if (compName.isEmpty()) { throw new InvalidInputException(" [ERROR] Component Name is empty"); }
        if (resourceId.isEmpty()) { throw new InvalidInputException(" [ERROR] Resource Id is empty"); }
    }

    public String getResourceDirPath() {
        // Worked example: user.dir /work and resourceId r1 give /work/r1, and version 1.0 then
        // lives in /work/r1/1.0.
        return WORK_DIR + File.separator + resourceId;
    }

    public String getBaseDirectory1() {
        return getResourceDirPath() + File.separator + versionName1;
    }

    public String getBaseDirectory2() {
        return getResourceDirPath() + File.separator + versionName2;
    }

    public String getVersionName1() {
        return versionName1;
    }

    public String getVersionName2() {
        return versionName2;
    }

    public String getCompName() {
        return compName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
