/*
 * Reads a package manifest XML file with a StAX stream reader and keeps only the dataset
 * containers whose type is PDS or sequential and whose copy type is TEXT. The static factory opens
 * the file and drives parse, which sends start and end element events to handlers. A deleted flag,
 * raised between a deleted start tag and its end tag, makes containers inside that section be
 * skipped. The collected list is filled once during parsing and then read by the two getters,
 * which split the names by type.
 */
package com.torrotix.plugins.ucd.vfs.zos.compare;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Represents "packageManifest.xml" file of a Package
 */
final public class PackageManifest {
    /**
     * Name of the JVM system property whose value is passed to the reader as the character
     * encoding.
     */
    private static final String FILE_ENCODING = "file.encoding";
    private static final String DELETED = "deleted";
    private static final String CONTAINER = "container";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String PDS = "PDS";
    private static final String SEQUENTIAL = "sequential";
    private static final String ATTRIBUTE_COPY_TYPE = "copyType";
    private static final String COPY_TYPE_TEXT = "TEXT";

    /**
     * Filled only during parse, in document order, with duplicates kept; each entry has already
     * passed the type and copy-type filter.
     */
    private final List<Dataset> textDatasets = new ArrayList<>();
    /**
     * True from a deleted start tag until the next deleted end tag.
     */
    private boolean isDeleted = false;

    public static PackageManifest from(String manifestFilePath) throws XMLStreamException, IOException {
        PackageManifest packageManifest = new PackageManifest();
        // The try-with-resources closes the file stream even when parse throws.
        try (InputStream inputStream = Files.newInputStream(Paths.get(manifestFilePath))) {
            packageManifest.parse(inputStream);
        }
        return packageManifest;
    }

    private void parse(InputStream inputStream) throws XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        // Do not resolve external entities from the manifest
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlStreamReader = null;

        try {
            // The stream is decoded with the JVM's file.encoding value, which is passed explicitly
            // to the reader.
            xmlStreamReader = inputFactory.createXMLStreamReader(inputStream, getFileEncoding());

            while (xmlStreamReader.hasNext()) {
                int next = xmlStreamReader.next();
                // Only element start and end events matter; text and comment events are ignored.
                if (next == XMLStreamConstants.START_ELEMENT) {
                    processStartElement(xmlStreamReader);
                } else if (next == XMLStreamConstants.END_ELEMENT) {
                    processEndElement(xmlStreamReader);
                }
            }
        } finally {
            if (xmlStreamReader != null) {
                xmlStreamReader.close();
            }
        }
    }

    private String getFileEncoding() {
        String fileEncoding = System.getProperty(FILE_ENCODING);
        if (fileEncoding == null) {
            // An unchecked exception here aborts parsing before any event is read.
            throw new RuntimeException("Property " + FILE_ENCODING + " not found");
        }
        return fileEncoding;
    }

    private void processStartElement(XMLStreamReader xmlStreamReader) {
        // The local name is used, so any namespace prefix is ignored, and matching is
        // case-insensitive.
        String tagName = xmlStreamReader.getLocalName().trim();
        if (tagName.equalsIgnoreCase(DELETED)) {
            isDeleted = true;
        } else if (tagName.equalsIgnoreCase(CONTAINER) && !isDeleted){
            processContainerTag(xmlStreamReader);
        }
    }

    /**
     * Attributes are checked in the order name, type, copyType, and the first missing one throws.
     * This applies even to containers the filter would drop, for example a type="load" container
     * with no copyType.
     */
    private void processContainerTag(XMLStreamReader xmlStreamReader) {
        String name = getAttributeValue(xmlStreamReader, ATTRIBUTE_NAME);
        if (name == null) {
            throw new RuntimeException("Container name attribute not found");
        }

        String type = getAttributeValue(xmlStreamReader, ATTRIBUTE_TYPE);
        if (type == null) {
            throw new RuntimeException("Container type attribute not found");
        }

        String copyType = getAttributeValue(xmlStreamReader, ATTRIBUTE_COPY_TYPE);
        if (copyType == null) {
            throw new RuntimeException("Container copyType attribute not found for dataset container " + name);
        }

        // Store only PDS or Sequential datasets with copy type TEXT
        if ((type.equalsIgnoreCase(PDS) || type.equalsIgnoreCase(SEQUENTIAL)) && copyType.equalsIgnoreCase(COPY_TYPE_TEXT)) {
            textDatasets.add(new Dataset(name, type));
        }
    }

    private void processEndElement(XMLStreamReader xmlStreamReader) {
        String tagName = xmlStreamReader.getLocalName().trim();
        if (tagName.equalsIgnoreCase(DELETED)) {
            isDeleted = false;
        }
    }

    public String getAttributeValue(XMLStreamReader xmlStreamReader, String attributeName) {
        // A null namespace matches the attribute by local name alone, and trimming lets " TEXT "
        // match.
        String attributeValue = xmlStreamReader.getAttributeValue(null, attributeName);
        if (attributeValue != null) {
            return attributeValue.trim();
        } else {
            return null;
        }
    }

    /**
     * Builds a new list on each call, with names in document order.
     */
    public List<String> getTextPdsDatasets() {
        return textDatasets.stream()
                .filter(this::isPds)
                .map(Dataset::getName)
                .collect(Collectors.toList());
    }

    public List<String> getTextSequentialDatasets() {
        return textDatasets.stream()
                .filter(this::isSequential)
                .map(Dataset::getName)
                .collect(Collectors.toList());
    }

    private boolean isPds(Dataset dataset) {
        // The stored type keeps its original case, so the comparison ignores case.
        return dataset.getType().equalsIgnoreCase(PDS);
    }

    private boolean isSequential(Dataset dataset) {
        return dataset.getType().equalsIgnoreCase(SEQUENTIAL);
    }
}
