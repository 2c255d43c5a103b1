/*
 * Wraps a CodeStation client built from the server URL and the step's auth token, and runs two
 * kinds of download into a local directory. The block download fetches only package.zip, the
 * package manifest and the checksum properties for one version, while the linked download fetches
 * linked version files relative to an optional starting version. Both configure logging and print
 * the artifact source first.
 */
package com.torrotix.plugins.ucd.vfs.zos.helpers;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.client.ops.Download;
import com.torrotix.airplugins.AirPluginTool;
import com.torrotix.plugins.ucd.vfs.Util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Helper class for downloading artifacts 
 */
public class VersionDownloader {

    private final String serverUrl;
    private final AirPluginTool apTool;
    private final CodestationClient codestationClient;

    public VersionDownloader(final String serverUrl, final AirPluginTool apTool) {
        this.serverUrl = serverUrl;
        this.apTool = apTool;
        // Created once per downloader and shared by both download methods.
        this.codestationClient = Util.getCodestationClient(serverUrl, false,
                apTool.getAuthTokenUsername(), apTool.getAuthToken());
    }

    public void download(final String versionId, final String directoryPath) throws Exception {
        // Parses the id as a UUID; a malformed string throws IllegalArgumentException before any
        // download begins.
        download(UUID.fromString(versionId), directoryPath);
    }

    public void downloadLinkedVersions(final String componentName, final UUID versionId,
            final String fromVersionId, final String directoryPath) throws IOException {
        Util.configureLogging();
        System.out.println("Artifact source: " + codestationClient.getUrl());

        Download downloadTask = new Download(codestationClient, new File(directoryPath), versionId);
        // fromVersionId may be null, which the command passes when no current version was given.
        downloadTask.downloadLinkedVersionFiles(componentName, versionId.toString(), fromVersionId);

        System.out.println();
    }

    /**
     * Block download will create directory structure on disk and download files from codestation
     */
    public void download(final UUID versionId, final String directoryPath) throws Exception {
        Util.configureLogging();
        System.out.println("Artifact source: " + codestationClient.getUrl());

        Download downloadTask = new Download(codestationClient, new File(directoryPath), versionId);
        // Restricting the includes to these three names keeps other files of the version from
        // being downloaded.
        downloadTask.setIncludes(getFilesToDownload());
        downloadTask.setOutputCharset(Util.getSystemCharset());

        downloadTask.run();

        System.out.println();
    }

    private List<String> getFilesToDownload() {
        return Arrays.asList(FileConstants.PACKAGE_ZIP,
                FileConstants.PACKAGE_MANIFEST_XML, FileConstants.VERSION_CHECKSUM_PROPERTIES);
    }
}
