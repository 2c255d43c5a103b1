/*
 * Tells FilesComparator which dataset kind it is diffing.
 */
package com.torrotix.plugins.ucd.vfs.zos.compare;

enum DatasetType {
    PDS,
    SEQ
}
