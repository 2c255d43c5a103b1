/*
 * Stand-in for the z/OS toolkit's deployed version: where a version is deployed, from the step's
 * deployBasePath, componentName and versionName properties.
 */
package com.ibm.urbancode.zos.xml.utils.common;

import java.io.File;
import java.util.Properties;

public class DeployedVersion {

    private final String deployBasePath;
    private final String componentName;
    private final String versionName;

    public DeployedVersion(Properties props) {
        deployBasePath = props.getProperty("deployBasePath", "").trim();
        componentName = props.getProperty("componentName", "").trim();
        versionName = props.getProperty("versionName", "").trim();
    }

    /**
     * @return deployBasePath/componentName/versionName, or null when deployBasePath is blank
     */
    public String getVersionDirPath() {
        if (deployBasePath.isEmpty()) {
            return null;
        }
        return deployBasePath + File.separator + componentName + File.separator + versionName;
    }
}
