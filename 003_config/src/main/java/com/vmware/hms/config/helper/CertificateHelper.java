/*
 * Converts X.509 certificates between encoded and textual forms and builds an in-memory trust
 * keystore. toPEM wraps the DER bytes in PEM armor, fromBase64 parses bare base64 DER, and
 * createKeyStore applies fromBase64 to every string it is given.
 */
package com.vmware.hms.config.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;

public class CertificateHelper {
    
    public static final Charset ASCII = Charset.forName("ASCII");
    public static final String PEM_PREFIX = "-----BEGIN CERTIFICATE-----";
    public static final String PEM_SUFFIX = "-----END CERTIFICATE-----";
    
    public static String toPEM(Certificate cert) throws CertificateEncodingException {
        // Chunked encoding splits the base64 into 76-character lines and ends it with a line
        // break, so the suffix starts on its own line.
        String pem = new String(Base64.encodeBase64(cert.getEncoded(), true), ASCII);
        return PEM_PREFIX + "\n" + pem + PEM_SUFFIX + "\n";
    }
    
    /**
     * Expects only the base64 body, without the BEGIN/END lines, and decodes it to DER bytes
     * before parsing.
     */
    public static X509Certificate fromBase64(String pem) throws CertificateException {
        return (X509Certificate)
                CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.decodeBase64(pem.getBytes(Charset.forName("ASCII")))));
    }
    
    public static KeyStore createKeyStore(String[] certs) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initializes an empty keystore; setCertificateEntry throws
        // KeyStoreException on an unloaded one.
        keystore.load(null, null);
        int i = 0;
        for (String pem : certs) {
            // Aliases are "1", "2", … in array order; an empty array yields an empty keystore, and
            // one bad string fails the whole call.
            i++;
            keystore.setCertificateEntry("" + i, fromBase64(pem));
        }
        return keystore;
    }
}
