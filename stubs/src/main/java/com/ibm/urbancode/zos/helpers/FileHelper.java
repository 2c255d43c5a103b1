/*
 * Stand-in for the z/OS toolkit's file helpers, handing on to commons-io.
 */
package com.ibm.urbancode.zos.helpers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class FileHelper {

    public static boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    public static boolean isDirectoryExist(String path) {
        return new File(path).isDirectory();
    }

    public static void createDir(String path) throws IOException {
        FileUtils.forceMkdir(new File(path));
    }

    public static void renameFile(String from, String to) throws IOException {
        FileUtils.moveFile(new File(from), new File(to));
    }

    /**
     * Deletes the deploy directory of a version, unless the version is the one deployed from.
     */
    public static void cleanUpVersionDeployDirectory(String fromVersionId, String versionId, String versionDirPath)
            throws IOException {
        if (versionDirPath != null && !versionId.equals(fromVersionId) && isDirectoryExist(versionDirPath)) {
            System.out.println("Deleting version deploy directory : " + versionDirPath);
            FileUtils.deleteDirectory(new File(versionDirPath));
        }
    }

    private FileHelper() {
    }
}
