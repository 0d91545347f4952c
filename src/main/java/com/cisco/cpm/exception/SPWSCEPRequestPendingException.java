package com.cisco.cpm.exception;

/**
 * Thrown when the SCEP server answers Pending: the certificate is then polled for.
 */
public class SPWSCEPRequestPendingException extends Exception {
    private static final long serialVersionUID = 1;

    public SPWSCEPRequestPendingException() {
    }
}
