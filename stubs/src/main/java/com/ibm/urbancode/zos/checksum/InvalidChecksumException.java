/*
 * Stand-in for the z/OS toolkit's checksum exception: a file does not match its checksum.
 */
package com.ibm.urbancode.zos.checksum;

public class InvalidChecksumException extends Exception {

    public InvalidChecksumException(String message) {
        super(message);
    }
}
