/*
 * Certificate exception that carries the X.509 chain it was built with, so whoever catches it can
 * read that chain through getCertificateChain.
 */
package com.cisco.cpm.exception;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SPWCertificateException extends CertificateException {
    private static final long serialVersionUID = 1;
    X509Certificate[] chain;

    public SPWCertificateException(X509Certificate[] chain) {
        this.chain = chain;
    }

    public X509Certificate[] getCertificateChain() {
        return this.chain;
    }
}
