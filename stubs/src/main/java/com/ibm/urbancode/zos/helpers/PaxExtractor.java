/*
 * Stand-in for the z/OS toolkit's package extractor: here the package archive is a zip, unpacked
 * under the given directory.
 */
package com.ibm.urbancode.zos.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public final class PaxExtractor {

    public static void extract(String archive, String directory) throws IOException {
        System.out.println("Extracting " + archive + " to " + directory);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(file);
                }
                else {
                    FileUtils.copyToFile(in, file);
                }
            }
        }
    }

    private PaxExtractor() {
    }
}
