/*
 * Unchecked exception for bad step input, so validation can throw it without throws clauses.
 */
package com.torrotix.plugins.ucd.vfs.zos.helpers;

/**
 * Exception when invalid or insufficient input is given to run the step
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String s){
        super(s);
    }
}
