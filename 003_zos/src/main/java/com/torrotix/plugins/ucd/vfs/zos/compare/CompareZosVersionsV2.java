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
    private static final int ERR_CODE = 1;
    private static final String HORIZONTAL_LINE = "********************************************************************************************************************************************************************************************************";

    private final CompareZosVersionsInputs pluginInputs;
    private final AirPluginTool apTool;

    public CompareZosVersionsV2(CompareZosVersionsInputs pluginInputs, AirPluginTool apTool) {
        this.pluginInputs = pluginInputs;
        this.apTool = apTool;
    }

    public static void main(String[] args) {
        try {
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            Properties props = apTool.getStepProperties();
            CompareZosVersionsInputs pluginInputs = CompareZosVersionsInputs.getValidatedInputs(props);

            CompareZosVersionsV2 compareZosVersionsV2 = new CompareZosVersionsV2(pluginInputs, apTool);
            compareZosVersionsV2.run();
            System.exit(0);
        } catch (InvalidInputException | InvalidChecksumException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(ERR_CODE);
    }

    private void run() throws Exception {
        downloadVersions();
        verifyChecksum();
        extractPackageZip();
        compareVersions();
        cleanUpDirectories();
    }

    private void downloadVersions() throws Exception {
        VersionClient ucdVersionClient = getVersionClient();

        UUID versionId1 = ucdVersionClient.getVersionId(pluginInputs.getCompName(), pluginInputs.getVersionName1());
        UUID versionId2 = ucdVersionClient.getVersionId(pluginInputs.getCompName(), pluginInputs.getVersionName2());

        VersionDownloader versionDownloader = new VersionDownloader(pluginInputs.getServerUrl(), apTool);
        versionDownloader.download(versionId1, pluginInputs.getBaseDirectory1());
        versionDownloader.download(versionId2, pluginInputs.getBaseDirectory2());
    }

    private void verifyChecksum() throws IOException, GeneralSecurityException, InvalidChecksumException {
        String checksumPropertiesFilePath = pluginInputs.getBaseDirectory1() + File.separator + "versionChecksum.properties";
        if (FileHelper.isFileExist(checksumPropertiesFilePath)) {
            ChecksumVerifier.verify(pluginInputs.getBaseDirectory1());
        }

        checksumPropertiesFilePath = pluginInputs.getBaseDirectory2() + File.separator + "versionChecksum.properties";
        if (FileHelper.isFileExist(checksumPropertiesFilePath)) {
            ChecksumVerifier.verify(pluginInputs.getBaseDirectory2());
        }
    }

    private void extractPackageZip() throws Exception {
        String zipFilePath = pluginInputs.getBaseDirectory1() + File.separator + "package.zip";
        if (new File(zipFilePath).isFile()) {
            PaxExtractor.extract(zipFilePath, pluginInputs.getBaseDirectory1());
        }

        zipFilePath = pluginInputs.getBaseDirectory2() + File.separator + "package.zip";
        if (new File(zipFilePath).isFile()) {
            PaxExtractor.extract(zipFilePath, pluginInputs.getBaseDirectory2());
        }
    }

    private void compareVersions() throws Exception {
        String manifestFilePath1 = pluginInputs.getBaseDirectory1() + File.separator + "packageManifest.xml";
        PackageManifest packageManifest1 = PackageManifest.from(manifestFilePath1);
        List<String> pdsDatasets1 = packageManifest1.getTextPdsDatasets();
        List<String> seqDatasets1 = packageManifest1.getTextSequentialDatasets();

        String manifestFilePath2 = pluginInputs.getBaseDirectory2() + File.separator + "packageManifest.xml";
        PackageManifest packageManifest2 = PackageManifest.from(manifestFilePath2);
        List<String> pdsDatasets2 = packageManifest2.getTextPdsDatasets();
        List<String> seqDatasets2 = packageManifest2.getTextSequentialDatasets();

        FilesComparator filesComparator = new FilesComparator(pluginInputs.getResourceDirPath());

        System.out.println("\n" + HORIZONTAL_LINE);
        comparePdsDatasets(pdsDatasets1, pdsDatasets2, filesComparator);
        compareSequentialDatasets(seqDatasets1, seqDatasets2, filesComparator);
        System.out.println("\n" + HORIZONTAL_LINE);
    }

    private void cleanUpDirectories() {
        if (FileHelper.isDirectoryExist(pluginInputs.getBaseDirectory1())) {
            System.out.println("Deleting directory - " + pluginInputs.getBaseDirectory1());
            Util.deleteDir(new File(pluginInputs.getBaseDirectory1()));
        }

        if (FileHelper.isDirectoryExist(pluginInputs.getBaseDirectory2())) {
            System.out.println("Deleting directory - " + pluginInputs.getBaseDirectory2());
            Util.deleteDir(new File(pluginInputs.getBaseDirectory2()));
        }
    }

    private VersionClient getVersionClient() throws URISyntaxException {
        return new VersionClient(new URI(pluginInputs.getServerUrl()), apTool.getAuthTokenUsername(), apTool.getAuthToken());
    }

    private void comparePdsDatasets(List<String> pdsDatasets1, List<String> pdsDatasets2, FilesComparator filesComparator) throws Exception {
        for (String pdsDataset : pdsDatasets1) {
            if (pdsDatasets2.contains(pdsDataset)) {
                System.out.println("\n...Comparing PDS dataset " + pdsDataset + "\n");
                filesComparator.compare("." + File.separator + pluginInputs.getVersionName1() + File.separator + pdsDataset,
                        "." + File.separator + pluginInputs.getVersionName2() + File.separator + pdsDataset,
                        DatasetType.PDS);
            } else {
                System.out.println(" [INFO] Skipping comparison for PDS Dataset - " + pdsDataset + " as it does not exist in version - " + pluginInputs.getVersionName2());
            }
        }
    }

    private void compareSequentialDatasets(List<String> seqDatasets1, List<String> seqDatasets2, FilesComparator filesComparator) throws Exception {
        for (String seqDataset : seqDatasets1) {
            if (seqDatasets2.contains(seqDataset)) {
                System.out.println("\n...Comparing Sequential dataset " + seqDataset + "\n");
                filesComparator.compare("." + File.separator + pluginInputs.getVersionName1() + File.separator + seqDataset,
                        "." + File.separator + pluginInputs.getVersionName2() + File.separator + seqDataset,
                        DatasetType.SEQ);
            } else {
                System.out.println(" [INFO] Skipping comparison for Sequential Dataset - " + seqDataset + " as it does not exist in version - " + pluginInputs.getVersionName2());
            }
        }
    }
}
