/*
 * Creates 2048-bit RSA key pairs and self-signed X.509 version 1 certificates signed with SHA-256
 * through the Bouncy Castle FIPS provider. The static block registers that provider when the class
 * loads, so the BCFIPS name used by the signer and the converter resolves. A caller takes a pair
 * from generateKeyPair and passes it to generateSelfSignedCert, which signs with that pair's own
 * private key. Every failure is logged and rethrown as an unchecked RuntimeException.
 */
package com.vmware.hms.o11n.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtils {
    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static String SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";
    private static final String ISSUER = "C=US, O=VMware vSphere Client, OU=Site Recovery Manager VRO client";

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtils.class);
    private static final String BCFIPS_PROVIDER_NAME = "BCFIPS";

    static {
        // The provider is registered at class load, so it is present before any signing; adding a
        // provider whose name is already installed leaves the provider list unchanged.
        Security.addProvider(new BouncyCastleFipsProvider());
    }

    /**
     * The start is backdated 365 days and the end lies 1825 days ahead, so a certificate made at
     * time T is valid from T minus one year to T plus five years.
     */
    private static final long CERT_VALIDITY_RANGE_START_MILLISECS = 31536000000L; // 365 * 24 * 60 * 60 * 1000;
    private static final long CERT_VALIDITY_RANGE_END_MILLISECS = 157680000000L; // 5 * 365 * 24 * 60 * 60 * 1000;

    public static KeyPair generateKeyPair() {
        return getNewGenerator().generateKeyPair();
    }

    /**
     * Issuer and subject are the same name and the signature uses the pair's own private key,
     * which is what makes the certificate self-signed; a null pair is rejected before any work.
     */
    public static X509Certificate generateSelfSignedCert(KeyPair keyPair) {
        if (keyPair == null) {
            throw new IllegalArgumentException("keyPair");
        }

        long now = System.currentTimeMillis();

        // The serial number is the current time in milliseconds, read again here rather than taken
        // from now.
        final X509v1CertificateBuilder v1CertBldr = new JcaX509v1CertificateBuilder(
            new X500Name(ISSUER),
            BigInteger.valueOf(System.currentTimeMillis()),
            new Date(now - CERT_VALIDITY_RANGE_START_MILLISECS),
            new Date(now + CERT_VALIDITY_RANGE_END_MILLISECS),
            new X500Name(ISSUER),
            keyPair.getPublic()
        );

        final JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
            .setProvider(BCFIPS_PROVIDER_NAME);

        try {
            return new JcaX509CertificateConverter()
                .setProvider(BCFIPS_PROVIDER_NAME)
                .getCertificate(v1CertBldr
                .build(signerBuilder.build(keyPair.getPrivate())));
        } catch (Exception e) {
            LOGGER.error("Certificate generation failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call builds a new generator seeded with a fresh SecureRandom, so every generateKeyPair
     * call yields an independent pair; RSA comes from the default JCA lookup, not from BCFIPS by
     * name.
     */
    private static KeyPairGenerator getNewGenerator() {
        try {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            final SecureRandom random = new SecureRandom();
            gen.initialize(KEY_SIZE, random);

            return gen;
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Error loading provider for RSA algorithm", e);
            throw new RuntimeException(e);
        }
    }
}
