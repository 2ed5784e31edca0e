package com.vmware.hms.security;

import com.vmware.jvsl.util.KeyStoreUtil;

import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>HmsTrustStoreFactory</code> instantiates TrustStore for HMS components using values from
 * JVM Properties. For the truststore location we read the following JVM Properties.
 * <ul>
 * <li>javax.net.ssl.trustStore - Trust store location</li>
 * </ul>
 * <p>
 * It also provides API to create a TrustStore for use directly by HMS providing trustJreCa
 * argument to control whether JRE Cacerts will be loaded (trustJreCa =true) or not (trustJreCa
 * =false).
 *
 */
public class HmsTrustStoreFactory extends KeyStoreFactory
{
    private final Logger log = LoggerFactory.getLogger("hms.security");

    private final static String truststoreLocationProperty =
            "javax.net.ssl.trustStore";
    private final static String defaultTruststoreLocation =
            "security/hms-truststore.jks";

    /**
     * Creates HmsTrustStoreFactory with properties and their default values.
     */
    public HmsTrustStoreFactory()
    {
        super(truststoreLocationProperty, defaultTruststoreLocation);
    }

    /**
     * Creates HmsTrustStoreFactory with properties and their default values. The cacerts location
     * is not used.
     */
    public HmsTrustStoreFactory(final String cacertsLocation)
    {
        super(truststoreLocationProperty, defaultTruststoreLocation);
    }

    /**
     * Gets the HmsTrustStore location based on HmsTrustStore properties and their default TrustStore
     * location values.
     *
     * @return Returns the HMS Trust Store location from the JVM property if it is set, otherwise
     *         the default location.
     *
     */
    public static String getTrustStoreLocation()
    {
        return getKeyStoreLocation(truststoreLocationProperty,
                                   defaultTruststoreLocation);
    }

    /**
     * Creates a HMS TrustStore using HMS TrustStore location properties. The trustJreCa flag
     * parameter defines whether the TrustStore is created with or without the trusted certificates
     * of JRE Cacerts.
     *
     * @param truststorePassword TrustStore password.
     * @param trustJreCa to load JRE cacerts to the trustStore instance.
     * @return A instance of HMS KeyStore.
     * @throws Exception If the truststore location or password are incorrect.
     */
    public synchronized KeyStore createTrustStore
            (
                    final String truststorePassword,
                    final boolean trustJreCa) throws Exception
    {
        log.trace("Creating truststore " + (trustJreCa  ? "with cacerts " : "")
                + "for location " + getTrustStoreLocation());
        return trustJreCa ? KeyStoreUtil.loadTruststoreWithJdkCacerts(
                getTrustStoreLocation(),
                truststorePassword)
                :
                KeyStoreUtil.loadKeystore(getTrustStoreLocation(), truststorePassword);
    }
}
