/*
 * Stand-in for the z/OS toolkit's manifest version test: a package manifest is of the new format
 * when its root element has a version attribute of 2 or more.
 */
package com.ibm.urbancode.zos.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class ManifestVersion {

    public static boolean isV2(String manifestPath) throws IOException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try (InputStream in = new FileInputStream(manifestPath)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                reader.nextTag();
                String version = reader.getAttributeValue(null, "version");
                return version != null && Double.parseDouble(version.trim()) >= 2;
            }
            finally {
                reader.close();
            }
        }
    }

    private ManifestVersion() {
    }
}
