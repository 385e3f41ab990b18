package com.quateren.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a key store of trusted certificates from PEM data. The store is written as JKS, whose
 * trusted entries a load with a null password reads back.
 */
public class KeyStoreBuilder {

    private final List certificates = new ArrayList();

    /**
     * Adds every X.509 certificate in the PEM data.
     *
     * @throws CertificateException
     *             when the data cannot be parsed
     */
    public void addFromCertificatePEM(byte[] pem) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        certificates.addAll(factory.generateCertificates(new ByteArrayInputStream(pem)));
    }

    /**
     * @return a key store stream holding the added certificates as trusted entries, or null when
     *         none was added
     */
    public InputStream getInputStream() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        if (certificates.isEmpty()) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        int index = 0;
        for (Iterator it = certificates.iterator(); it.hasNext();) {
            keyStore.setCertificateEntry("cert" + index++, (Certificate) it.next());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JKS needs a password to write; the load with a null password skips its check.
        keyStore.store(out, new char[0]);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
