package com.torrotix.plugins.ucd.vfs.zos.helpers;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.client.ops.Download;
import com.torrotix.airplugins.AirPluginTool;
import com.torrotix.plugins.ucd.vfs.Util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * This class uses a CodestationClient to download a package
 * from Codestation repo.
 */
public class VersionDownloader {

    private final String serverUrl;
    private final AirPluginTool apTool;

    public VersionDownloader (String serverUrl, AirPluginTool apTool) {
        this.serverUrl = serverUrl;
        this.apTool = apTool;
    }

    public void download (String versionId, String directoryPath) throws Exception {
            download(UUID.fromString(versionId), directoryPath);
    }

    public void download (UUID versionId, String directoryPath) throws Exception {

        Util.configureLogging();

        CodestationClient codestationClient = getCodestationClient();
        System.out.println("Artifact source: " + codestationClient.getUrl());

        Download downloadTask = new Download(codestationClient, new File(directoryPath), versionId);
        downloadTask.setIncludes(getFilesToDownload());
        downloadTask.setOutputCharset(Util.getSystemCharset());
        downloadTask.run();

        System.out.println();
    }

    private CodestationClient getCodestationClient() {
        return Util.getCodestationClient(serverUrl, false,
                                        apTool.getAuthTokenUsername(),
                                        apTool.getAuthToken());
    }

    private List<String> getFilesToDownload() {
        return Arrays.asList("package.zip",
                             "packageManifest.xml",
                             "versionChecksum.properties");
    }

}
