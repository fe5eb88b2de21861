package com.torlera.gangsonline.support.plist;

/**
 * Thrown where the text read is not an XML property list.
 */
public class PListException extends Exception {
    public PListException(String message, Throwable cause) {
        super(message, cause);
    }
}
