package com.torrotix.plugins.ucd.vfs.zos.download;

import com.torrotix.plugins.ucd.vfs.Util;
import com.torrotix.plugins.ucd.vfs.zos.helpers.InvalidInputException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Class with the helpers to take all the parameters specified by the user in UCD and fill them in the
 * DownloadZosVersionCommand.
 */
public class DownloadZosVersionInputs {
    public static final String REPOSITORY_TYPE = "repositoryType";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_ID = "versionId";
    public static final String RESOURCE_ID = "resourceId";
    public static final String DIRECTORY_OFFSET = "directoryOffset";
    public static final String SERVER_URL = "serverUrl";

    private final String repositoryType;
    private final String versionName;
    private final String versionId;
    private final String resourceId;
    private final String directoryOffset;
    private final String serverUrl;

    private static final String CODESTATION = "CODESTATION";
    private static final String WORK_DIR = System.getProperty("user.dir");

    private DownloadZosVersionInputs(Properties inputProperties) {

        repositoryType = inputProperties.getProperty(REPOSITORY_TYPE).trim();
        versionName = inputProperties.getProperty(VERSION_NAME).trim();
        versionId = inputProperties.getProperty(VERSION_ID).trim();
        resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        directoryOffset = inputProperties.getProperty(DIRECTORY_OFFSET).trim();
        serverUrl = Util.parseServerUrl(inputProperties.getProperty(SERVER_URL).trim());
    }

    public static DownloadZosVersionInputs getValidatedInputs(Properties inputProperties) {
        DownloadZosVersionInputs inputs = new DownloadZosVersionInputs(inputProperties);
        inputs.validate();
        return inputs;
    }

    private void validate() {

        if (repositoryType.isEmpty()) {
            throw new InvalidInputException (" [ERROR] Repository Type is empty.");
        }

        if (versionName.isEmpty()) {
            throw new InvalidInputException (" [ERROR] Version Name is empty.");
        }

        if (versionId.isEmpty()) {
            throw new InvalidInputException (" [ERROR] Version Id is empty.");
        }

        if (resourceId.isEmpty()) {
            throw new InvalidInputException (" [ERROR] Resource Id is empty.");
        }

        if (!repositoryType.equalsIgnoreCase(CODESTATION)) {
            throw new InvalidInputException (" [ERROR] Version is stored in " + repositoryType);
        }

    }

    public String getRepositoryType() {
        return repositoryType;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getDirectoryOffset() {
        return directoryOffset;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getBaseDir() throws IOException {
        String versionDir = WORK_DIR + File.separator + resourceId + File.separator + versionName;

        if (directoryOffset.isEmpty()) {
            return versionDir;
        } else {
            return new File(versionDir, directoryOffset).getCanonicalPath();
        }
    }
}
