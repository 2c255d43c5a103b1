/*
 * Runs a plugin step that fetches one version's artifacts from CodeStation into a freshly
 * recreated working directory and prepares them for deployment. main reads the step properties
 * through AirPluginTool, validates them into a DownloadZosVersionInputs and calls run, which
 * always resets the base directory and downloads first. Linked versions stop there. Other versions
 * then get checksum verification when a checksum file arrived, extraction and renaming of
 * package.zip for new-format packages, and clean-up of the version deploy directory. The process
 * exits 0 on success and 1 on any exception.
 */
package com.torrotix.plugins.ucd.vfs.zos.download;

import com.ibm.urbancode.zos.checksum.ChecksumVerifier;
import com.ibm.urbancode.zos.checksum.InvalidChecksumException;
import com.ibm.urbancode.zos.helpers.FileHelper;
import com.ibm.urbancode.zos.helpers.ManifestVersion;
import com.ibm.urbancode.zos.helpers.PaxExtractor;
import com.torrotix.airplugins.AirPluginTool;
import com.torrotix.plugins.ucd.vfs.Util;
import com.torrotix.plugins.ucd.vfs.zos.helpers.FileConstants;
import com.torrotix.plugins.ucd.vfs.zos.helpers.InvalidInputException;
import com.torrotix.plugins.ucd.vfs.zos.helpers.VersionDownloader;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.UUID;

/**
 * The DownloadZosVersionCommand class coordinates all the actions necessary
 * to download a z/OS version.
 * - Sets up the base directory of the workspace
 * - Downloads the version artifacts for a given version
 * - Verifies the checksum if versionChecksum.properties is present
 * - Extracts a new format package.zip and renames it to processed_package.zip
 * - Cleans up the version deploy directory
 */
public class DownloadZosVersionCommand {

    /**
     * Exit status for every failure path in main; success exits with 0 inside the try block.
     */
    private static final int ERR_CODE = 1;
    private static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";
    /**
     * Compared case-insensitively with the versionType input, so LINKED or Linked also select the
     * linked path.
     */
    public static final String VERSION_TYPE_LINKED = "linked";

    private final DownloadZosVersionInputs pluginInputs;
    private final AirPluginTool apTool;

    public DownloadZosVersionCommand(DownloadZosVersionInputs pluginInputs, AirPluginTool apTool) {
        this.pluginInputs = pluginInputs;
        this.apTool = apTool;
    }

    public static void main(String[] args) {
        try {
            // Fewer than two arguments throws ArrayIndexOutOfBoundsException, which the generic
            // catch reports with a stack trace.
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);

            Properties props = apTool.getStepProperties();
            DownloadZosVersionInputs pluginInputs = DownloadZosVersionInputs.getValidatedInputs(props);
            new DownloadZosVersionCommand(pluginInputs, apTool).run();
            System.exit(0);
        }
        catch (InvalidInputException | InvalidChecksumException e) {
            // These two exceptions carry readable messages, so only the message is printed instead
            // of a stack trace.
            System.out.println(e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(ERR_CODE);
    }

    private void run() throws Exception {
        setupNewBaseDir();
        downloadVersionArtifacts();

        // Linked versions return right after the download, so checksum, extraction and
        // deploy-directory clean-up never run for them.
        if(pluginInputs.getVersionType().equalsIgnoreCase(VERSION_TYPE_LINKED)) {
            // linked version, don't want to do any renaming or verify checksum
            return;
        }

        // Runs before the manifest is read, so a mismatching download fails the step before
        // anything is extracted or renamed.
        verifyChecksum();

        String manifestPath = pluginInputs.getBaseDir() + File.separator + PACKAGE_MANIFEST_XML;
        String zipFilePath = pluginInputs.getBaseDir() + File.separator + FileConstants.PACKAGE_ZIP;
        // Both conditions are required: a version without package.zip, or with an old-format
        // manifest, keeps its files as downloaded.
        if (FileHelper.isFileExist(zipFilePath) && ManifestVersion.isV2(manifestPath)) {
              PaxExtractor.extract(zipFilePath, pluginInputs.getBaseDir());
              String processedZipFilePath = pluginInputs.getBaseDir() + File.separator + FileConstants.PROCESSED_PACKAGE_ZIP;
              System.out.println("Renaming file " + zipFilePath + " to " + processedZipFilePath);
              // Reached only when extraction returned normally; an exception from extract skips
              // the rename and fails the step.
              FileHelper.renameFile(zipFilePath, processedZipFilePath);
        }

        FileHelper.cleanUpVersionDeployDirectory(pluginInputs.getFromVersionId(),
                pluginInputs.getVersionId(), pluginInputs.getDeployedVersion().getVersionDirPath());
    }

    /**
     * Deletes whatever an earlier run left at the base path so old artifacts cannot mix with the
     * new download, then creates the directory again.
     */
    private void setupNewBaseDir() throws IOException {
        if (FileHelper.isDirectoryExist(pluginInputs.getBaseDir())) {
            System.out.println("Deleting directory : " + pluginInputs.getBaseDir());
            Util.deleteDir(new File(pluginInputs.getBaseDir()));
        }

        FileHelper.createDir(pluginInputs.getBaseDir());
    }

    private void downloadVersionArtifacts() throws Exception {
        VersionDownloader versionDownloader = new VersionDownloader(pluginInputs.getServerUrl(), apTool);
        // The linked path needs versionId to be a UUID string and turns an empty fromVersionId
        // into null.
        if(pluginInputs.getVersionType().equalsIgnoreCase(VERSION_TYPE_LINKED)) {
            // Download linked versions
            versionDownloader.downloadLinkedVersions(pluginInputs.getComponentId(),
                    UUID.fromString(pluginInputs.getVersionId()),
                    pluginInputs.getFromVersionId().isEmpty() ? null : pluginInputs.getFromVersionId(),
                    pluginInputs.getBaseDir());
        }
        else {
            // download package.zip, packageManifest.xml and versionChecksum.properties
            versionDownloader.download(pluginInputs.getVersionId(), pluginInputs.getBaseDir());
        }
    }

     /**
      * The checksum properties file is optional: when it was not downloaded, verification is
      * skipped and the step continues.
      */
     private void verifyChecksum() throws IOException, InvalidChecksumException, GeneralSecurityException {
          String checksumPropertiesFilePath = pluginInputs.getBaseDir()
                  + File.separator + FileConstants.VERSION_CHECKSUM_PROPERTIES;
          if (FileHelper.isFileExist(checksumPropertiesFilePath)) {
              ChecksumVerifier.verify(pluginInputs.getBaseDir());
          }
     }

}
