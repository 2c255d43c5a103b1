/*
 * Runs a plugin step that fetches two versions of one component, checks and unpacks each, and
 * prints diffs of the text datasets they both contain. main reads the step properties through
 * AirPluginTool and validates them into CompareZosVersionsInputs. run then calls download,
 * checksum verification, package extraction, comparison and cleanup in that fixed order, and each
 * later step reads files the earlier ones left under the two base directories. Version 1 drives
 * the comparison: only its datasets are looked up in version 2. Output goes to stdout, and the
 * exit code is 0 on success and 1 on failure.
 */
package com.torrotix.plugins.ucd.vfs.zos.compare;

import com.ibm.urbancode.zos.checksum.ChecksumVerifier;
import com.ibm.urbancode.zos.checksum.InvalidChecksumException;
import com.ibm.urbancode.zos.helpers.FileHelper;
import com.ibm.urbancode.zos.helpers.PaxExtractor;
import com.torrotix.airplugins.AirPluginTool;
import com.torrotix.plugins.ucd.vfs.Util;
import com.torrotix.plugins.ucd.vfs.zos.helpers.InvalidInputException;
import com.torrotix.plugins.ucd.vfs.zos.helpers.VersionDownloader;
import com.torrotix.ud.client.VersionClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class CompareZosVersionsV2 {

    private final CompareZosVersionsInputs pluginInputs;
    private final AirPluginTool apTool;
    private static final String HORIZONTAL_LINE = "********************************************************************************************************************************************************************************************************";
    private static final int ERR_CODE = 1;

    public CompareZosVersionsV2(CompareZosVersionsInputs pluginInputs, AirPluginTool apTool) {
        this.pluginInputs = pluginInputs;
        this.apTool = apTool;
    }

    /**
     * Input and checksum errors print only their message; any other exception prints a stack
     * trace.
     */
    public static void main(String args[]) {
        try {
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            Properties props = apTool.getStepProperties();
            CompareZosVersionsInputs pluginInputs = CompareZosVersionsInputs.getValidatedInputs(props);
            new CompareZosVersionsV2(pluginInputs, apTool).run();
            // Reached only when run returns normally; any exception skips it and falls through to
            // the error exit below.
            System.exit(0);
        }
        catch (InvalidInputException | InvalidChecksumException e) {
            System.out.println(e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        System.exit(ERR_CODE);
    }

    private void run() throws Exception {
        // Any exception stops the sequence, so cleanup runs only after a successful comparison;
        // otherwise the downloaded directories stay on disk. Checksums are verified before
        // extraction, so they are checked against the files as downloaded.
        downloadVersions();
        verifyChecksum();
        extractPackageZip();
        compareVersions();
        cleanUpDirectories();
    }

    private void downloadVersions() throws Exception {
        VersionClient ucdVersionClient = getVersionClient();
        // Both names are resolved to ids within the component before either download starts.
        UUID versionId1 = ucdVersionClient.getVersionId(this.pluginInputs.getCompName(), this.pluginInputs.getVersionName1());
        UUID versionId2 = ucdVersionClient.getVersionId(this.pluginInputs.getCompName(), this.pluginInputs.getVersionName2());
        VersionDownloader versionDownloader = new VersionDownloader(this.pluginInputs.getServerUrl(), this.apTool);

        // Each version downloads into its own base directory, resourceDir/versionName, which the
        // later steps read from.
        versionDownloader.download(versionId1, this.pluginInputs.getBaseDirectory1());
        versionDownloader.download(versionId2, this.pluginInputs.getBaseDirectory2());
    }

    private void verifyChecksum() throws IOException, GeneralSecurityException, InvalidChecksumException {

        final String checksumPropertiesFilePath1 = this.pluginInputs.getBaseDirectory1() + File.separator + "versionChecksum.properties";

        // Verification is skipped when a download has no versionChecksum.properties. verify may
        // throw InvalidChecksumException, which main prints as a plain message.
        if (FileHelper.isFileExist(checksumPropertiesFilePath1)) {
            ChecksumVerifier.verify(this.pluginInputs.getBaseDirectory1());
        }

        final String checksumPropertiesFilePath2 = this.pluginInputs.getBaseDirectory2() + File.separator + "versionChecksum.properties";

        if (FileHelper.isFileExist(checksumPropertiesFilePath2)) {
            ChecksumVerifier.verify(this.pluginInputs.getBaseDirectory2());
        }
    }

    private void extractPackageZip() throws Exception {

        final String zipFilePath1 =  this.pluginInputs.getBaseDirectory1() + File.separator + "package.zip";
        // package.zip is optional. When present it is unpacked into the same base directory, where
        // compareVersions then expects packageManifest.xml.
        if (new File(zipFilePath1).isFile()) {
            PaxExtractor.extract(zipFilePath1, this.pluginInputs.getBaseDirectory1());
        }

        final String zipFilePath2 =  this.pluginInputs.getBaseDirectory2() + File.separator + "package.zip";
        if (new File(zipFilePath2).isFile()) {
            PaxExtractor.extract(zipFilePath2, this.pluginInputs.getBaseDirectory2());
        }
    }

    private void compareVersions() throws Exception {

        // Only added containers copied as TEXT are compared, split into PDS and sequential lists
        // per version.
        PackageManifest packageManifest1 = PackageManifest.from(this.pluginInputs.getBaseDirectory1()
              + File.separator
              + "packageManifest.xml");
        List<String> pdsDatasets1 = packageManifest1.getTextPdsDatasets();
        List<String> seqDatasets1 = packageManifest1.getTextSequentialDatasets();

        PackageManifest packageManifest2 = PackageManifest.from(this.pluginInputs.getBaseDirectory2()
              + File.separator + "packageManifest.xml");
        List<String> pdsDatasets2 = packageManifest2.getTextPdsDatasets();
        List<String> seqDatasets2 = packageManifest2.getTextSequentialDatasets();

        // diff runs in the resource directory, so the relative paths built in the compare methods
        // resolve into the two version subdirectories.
        FilesComparator filesComparator = new FilesComparator(this.pluginInputs.getResourceDirPath());
        // The two horizontal lines frame all comparison output for this run.
        System.out.println("\n" + HORIZONTAL_LINE);
        comparePdsDatasets(pdsDatasets1, pdsDatasets2, filesComparator);
        compareSequentialDatasets(seqDatasets1, seqDatasets2, filesComparator);
        System.out.println("\n" + HORIZONTAL_LINE);
    }

    private void cleanUpDirectories() {

        // Each directory is removed only if it exists. The boolean from Util.deleteDir is ignored,
        // so cleanup never fails the step.
        if (FileHelper.isDirectoryExist(this.pluginInputs.getBaseDirectory1())) {
            System.out.println("Deleting directory - " + this.pluginInputs.getBaseDirectory1());
            Util.deleteDir(new File(this.pluginInputs.getBaseDirectory1()));
        }

        if (FileHelper.isDirectoryExist(this.pluginInputs.getBaseDirectory2())) {
            System.out.println("Deleting directory - " + this.pluginInputs.getBaseDirectory2());
            Util.deleteDir(new File(this.pluginInputs.getBaseDirectory2()));
        }
    }

    private VersionClient getVersionClient() throws URISyntaxException {
        // Authenticates with the step's auth token user and token against the validated server
        // URL; a malformed URL throws URISyntaxException.
        return new VersionClient(
              new URI(this.pluginInputs.getServerUrl()),
              this.apTool.getAuthTokenUsername(),
              this.apTool.getAuthToken());
    }

    private void comparePdsDatasets(List<String> pdsDatasets1, List<String> pdsDatasets2, FilesComparator filesComparator) throws Exception {

        // Only datasets listed in version 1 are visited; datasets found only in version 2 produce
        // no output.
        for (String pdsDataset : pdsDatasets1) {
            if (pdsDatasets2.contains(pdsDataset)) {
                System.out.println("\n...Comparing PDS dataset " + pdsDataset + "\n");
                // Worked example: versions 1.0 and 2.0 with dataset A.B give ./1.0/A.B and
                // ./2.0/A.B, resolved under the resource directory given to FilesComparator.
                filesComparator.compare("." + File.separator + this.pluginInputs.getVersionName1()
                            + File.separator + pdsDataset, "." + File.separator + this.pluginInputs.getVersionName2()
                            + File.separator + pdsDataset, DatasetType.PDS);
            } else {
                System.out.println(" [INFO] Skipping comparison for PDS Dataset - " + pdsDataset
                        + " as it does not exist in version - " + this.pluginInputs.getVersionName2());
            }
        }
    }

    private void compareSequentialDatasets(List<String> seqDatasets1, List<String> seqDatasets2, FilesComparator filesComparator) throws Exception {

        for (String seqDataset : seqDatasets1) {
            // contains compares exact names, so a dataset renamed between versions is reported as
            // skipped.
            if (seqDatasets2.contains(seqDataset)) {
                System.out.println("\n...Comparing Sequential dataset " + seqDataset + "\n");
                filesComparator.compare("." + File.separator + this.pluginInputs.getVersionName1()
                        + File.separator + seqDataset, "." + File.separator + this.pluginInputs.getVersionName2()
                        + File.separator + seqDataset, DatasetType.SEQ);
            } else {
                System.out.println(" [INFO] Skipping comparison for Sequential Dataset - " + seqDataset
                      + " as it does not exist in version - " + this.pluginInputs.getVersionName2());
            }
        }
    }
}
