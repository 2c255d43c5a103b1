/*
 * Stand-in for the z/OS toolkit's checksum verifier: checks each name=sha256hex line of a version
 * directory's versionChecksum.properties against the file it names.
 */
package com.ibm.urbancode.zos.checksum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;

public final class ChecksumVerifier {

    public static void verify(String directory) throws IOException, InvalidChecksumException {
        Properties checksums = new Properties();
        try (InputStream in = new FileInputStream(new File(directory, "versionChecksum.properties"))) {
            checksums.load(in);
        }
        for (String name : checksums.stringPropertyNames()) {
            File file = new File(directory, name);
            String actual;
            try (InputStream in = new FileInputStream(file)) {
                actual = DigestUtils.sha256Hex(in);
            }
            if (!actual.equalsIgnoreCase(checksums.getProperty(name).trim())) {
                throw new InvalidChecksumException(" [ERROR] Checksum of " + file + " does not match: expected "
                        + checksums.getProperty(name).trim() + ", found " + actual);
            }
        }
    }

    private ChecksumVerifier() {
    }
}
