package com.torrotix.plugins.ucd.vfs.zos.compare;

/**
 * A dataset container of a package manifest: its name and its type
 * ("PDS" or "sequential").
 */
final class Dataset {
    private final String name;
    private final String type;

    Dataset(String name, String type) {
        this.name = name;
        this.type = type;
    }

    String getName() {
        return name;
    }

    String getType() {
        return type;
    }
}
