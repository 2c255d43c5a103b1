/*
 * Names of the files a version download fetches or creates in the base directory; the private
 * constructor keeps the class a constant holder.
 */
package com.torrotix.plugins.ucd.vfs.zos.helpers;

/**
 * Holds file names used in the plugin
 */
public final class FileConstants {

    public static final String PACKAGE_ZIP = "package.zip";

    public static final String PROCESSED_PACKAGE_ZIP = "processed_package.zip";

    public static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";

    public static final String VERSION_CHECKSUM_PROPERTIES = "versionChecksum.properties";

    private FileConstants() {
    }
}
