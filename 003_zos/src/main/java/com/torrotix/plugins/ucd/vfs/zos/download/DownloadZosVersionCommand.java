package com.torrotix.plugins.ucd.vfs.zos.download;

import com.ibm.urbancode.zos.checksum.ChecksumVerifier;
import com.ibm.urbancode.zos.checksum.InvalidChecksumException;
import com.ibm.urbancode.zos.helpers.FileHelper;
import com.ibm.urbancode.zos.helpers.ManifestVersion;
import com.ibm.urbancode.zos.helpers.PaxExtractor;
import com.torrotix.airplugins.AirPluginTool;
import com.torrotix.plugins.ucd.vfs.Util;
import com.torrotix.plugins.ucd.vfs.zos.helpers.InvalidInputException;
import com.torrotix.plugins.ucd.vfs.zos.helpers.VersionDownloader;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * Component command to download a z/OS version and optionally extract the
 * files.
 *
 */
public class DownloadZosVersionCommand {

    private static final int ERR_CODE = 1;
    private static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";

    private final DownloadZosVersionInputs pluginInputs;
    private final AirPluginTool apTool;

    /**
     * Constructor.
     *
     * @param pluginInputs
     *            DownloadZosVersionInputs
     * @param apTool
     *            AirPluginTool
     */
    public DownloadZosVersionCommand(DownloadZosVersionInputs pluginInputs,
            AirPluginTool apTool) {
        this.pluginInputs = pluginInputs;
        this.apTool = apTool;
    }

    /**
     * Main method that downloads the specified version.
     *
     * @param args
     *            String[]
     */
    public static void main(String[] args) {
        try {
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            Properties props = apTool.getStepProperties();

            DownloadZosVersionInputs pluginInputs = DownloadZosVersionInputs.getValidatedInputs(props);
            DownloadZosVersionCommand downloadZosVersionCommand = new DownloadZosVersionCommand(pluginInputs, apTool);
            downloadZosVersionCommand.run();

            System.exit(0);
        } catch (InvalidInputException | InvalidChecksumException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.exit(ERR_CODE);
    }

    private void run() throws Exception {
        setupNewBaseDir();
        downloadVersionArtifacts();
        verifyChecksum();

        // v2 package detection
        String manifestPath = pluginInputs.getBaseDir() + File.separator + PACKAGE_MANIFEST_XML;
        if (ManifestVersion.isV2(manifestPath)) {
            extractPackageZip();
            renamePackageZip();
        }
    }

    private void setupNewBaseDir() throws IOException {
        if (FileHelper.isDirectoryExist(pluginInputs.getBaseDir())) {
            System.out.println("Deleting directory : " + pluginInputs.getBaseDir());
            Util.deleteDir(new File(pluginInputs.getBaseDir()));
        }

        FileHelper.createDir(pluginInputs.getBaseDir());
    }

    private void downloadVersionArtifacts() throws Exception {
        VersionDownloader versionDownloader =
            new VersionDownloader(pluginInputs.getServerUrl(), apTool);

        versionDownloader.download(pluginInputs.getVersionId(), pluginInputs.getBaseDir());
    }

    private void verifyChecksum() throws GeneralSecurityException, IOException, InvalidChecksumException {
        String checksumPropertiesFilePath = pluginInputs.getBaseDir() +
                                            File.separator +
                                            "versionChecksum.properties";

        if (FileHelper.isFileExist(checksumPropertiesFilePath)) {
            ChecksumVerifier.verify(pluginInputs.getBaseDir());
        }
    }

    private void extractPackageZip() throws Exception {
        String zipFilePath = pluginInputs.getBaseDir() + File.separator + "package.zip";
        if (FileHelper.isFileExist(zipFilePath)) {
            PaxExtractor.extract(zipFilePath, pluginInputs.getBaseDir());
        }
    }

    private void renamePackageZip() throws IOException {
        String zipFilePath = pluginInputs.getBaseDir() + File.separator + "package.zip";
        if (FileHelper.isFileExist(zipFilePath)) {
            String processedZipFilePath = pluginInputs.getBaseDir() + File.separator + "processed_package.zip";
            System.out.println("Renaming file " + zipFilePath + " to " + processedZipFilePath);
            FileHelper.renameFile(zipFilePath, processedZipFilePath);
        }
    }

}
