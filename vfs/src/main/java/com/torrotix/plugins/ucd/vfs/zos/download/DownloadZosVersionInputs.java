/*
 * Reads the step properties once into trimmed, immutable fields and rejects unusable input before
 * the command runs. getValidatedInputs is the only way to build an instance, so every object
 * handed out has passed validate. The base directory is not stored; it is recomputed on each call
 * from the process working directory, resource id, version name and an optional offset.
 */
package com.torrotix.plugins.ucd.vfs.zos.download;

import com.ibm.urbancode.zos.xml.utils.common.DeployedVersion;
import com.torrotix.plugins.ucd.vfs.Util;
import com.torrotix.plugins.ucd.vfs.zos.helpers.InvalidInputException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The DownloadZosVersionInputs class encapsulates each input property, validates
 * input properties, and provides getters for them.
 */
public class DownloadZosVersionInputs {

    public static final String REPOSITORY_TYPE = "repositoryType";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_ID = "versionId";
    public static final String RESOURCE_ID = "resourceId";
    public static final String DIRECTORY_OFFSET = "directoryOffset";
    public static final String SERVER_URL = "serverUrl";
    private static final String CODESTATION = "CODESTATION";
    public static final String VERSION_TYPE = "versionType";
    public static final String COMPONENT_ID = "compId";
    public static final String CURRENT_VERSION_ID = "currentVersionId";
    public static final String COMPONENT_NAME = "componentName";
    public static final String DEPLOY_BASE_PATH = "deployBasePath";

    /**
     * Captured once at class load from the JVM working directory; every base directory is built
     * under it.
     */
    private static final String WORK_DIR = System.getProperty("user.dir");

    private final String repositoryType;
    private final String versionName;
    private final String versionId;
    private final String resourceId;
    private final String directoryOffset;
    private final String serverUrl;
    private final String versionType;
    /**
     * Filled from the currentVersionId property; it may be empty, because validate does not check
     * it.
     */
    private final String fromVersionId;
    private final String componentId;
    private final DeployedVersion deployedVersion;

    /**
     * Every property read here must be present: getProperty returns null for a missing key and
     * trim then throws NullPointerException, before validate can run.
     */
    private DownloadZosVersionInputs(Properties inputProperties) {
        repositoryType = inputProperties.getProperty(REPOSITORY_TYPE).trim();
        versionName = inputProperties.getProperty(VERSION_NAME).trim();
        versionId = inputProperties.getProperty(VERSION_ID).trim();
        resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        directoryOffset = inputProperties.getProperty(DIRECTORY_OFFSET).trim();
        serverUrl = Util.parseServerUrl(inputProperties.getProperty(SERVER_URL).trim());
        versionType = inputProperties.getProperty(VERSION_TYPE).trim();
        componentId = inputProperties.getProperty(COMPONENT_ID).trim();
        fromVersionId = inputProperties.getProperty(CURRENT_VERSION_ID).trim();
        deployedVersion = new DeployedVersion(inputProperties);
    }

    /**
     * Validation runs right after construction; an InvalidInputException from validate means no
     * instance is returned.
     */
    public static DownloadZosVersionInputs getValidatedInputs(Properties inputProperties) {
        DownloadZosVersionInputs inputs = new DownloadZosVersionInputs(inputProperties);
        inputs.validate();
        return inputs;
    }

    private void validate() {
        // The empty check comes before the CODESTATION comparison so an empty type gets its own
        // message instead of the storage message.
        if (repositoryType.isEmpty()) {
            throw new InvalidInputException(" [ERROR] Repository Type is empty.");
        }
        if (versionName.isEmpty()) {
            throw new InvalidInputException(" [ERROR] Version Name is empty.");
        }
        if (versionId.isEmpty()) {
            throw new InvalidInputException(" [ERROR] Version Id is empty.");
        }
        if (resourceId.isEmpty()) {
            throw new InvalidInputException(" [ERROR] Resource Id is empty.");
        }
        // Only versions stored in CODESTATION, compared case-insensitively, can be downloaded; any
        // other repository type stops the step.
        if (!repositoryType.equalsIgnoreCase(CODESTATION)) {
            throw new InvalidInputException(" [ERROR] Version is stored in " + repositoryType);
        }
        if (versionType.isEmpty()) {
            throw new InvalidInputException(" [ERROR] Version Type is empty.");
        }
        if(componentId.isEmpty()) {
            throw new InvalidInputException(" [ERROR] Component id is empty.");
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

    public String getVersionType() {
        return versionType;
    }

    /**
     * Without an offset the path is joined but not canonicalized. With one, the offset is resolved
     * against the version directory: working dir /w, resource r1, version 1.0 and offset ../out
     * give /w/r1/out. getCanonicalPath may throw IOException, so callers declare it.
     */
    public String getBaseDir() throws IOException {
        String versionDir = WORK_DIR + File.separator + resourceId + File.separator + versionName;
        if (directoryOffset.isEmpty()) {
            return versionDir;
        }
        return new File(versionDir, directoryOffset).getCanonicalPath();
    }

    public String getComponentId() {
        return componentId;
    }

    public String getFromVersionId() {
        return fromVersionId;
    }

    public DeployedVersion getDeployedVersion() {
        return deployedVersion;
    }
}
