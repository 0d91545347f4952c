/*
 * Checked exception for a profile parse failure, optionally carrying a message.
 */
package com.cisco.cpm.exception;

public class SPWProfileParseException extends Exception {
    public SPWProfileParseException() {
    }

    public SPWProfileParseException(String s) {
        super(s);
    }
}
