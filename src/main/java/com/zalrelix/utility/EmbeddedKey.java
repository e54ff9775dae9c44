/*
 * Parses PEM certificate text once, in the constructor, and keeps only the certificate's public
 * key, which getKey returns unchanged.
 */
package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
	* The public key of an X.509 certificate given as PEM text.
	*/
public class EmbeddedKey {
    private PublicKey key;

    public EmbeddedKey(String certificateText) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The text is turned into UTF-8 bytes because the factory reads a stream; text that is not
        // a valid certificate throws here.
        Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(certificateText.getBytes("utf-8")));
        key = certificate.getPublicKey();
    }

    public PublicKey getKey() {
        return key;
    }
}				// EmbeddedKey
