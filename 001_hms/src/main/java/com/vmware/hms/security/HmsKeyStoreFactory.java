package com.vmware.hms.security;

/**
 * <code>HmsKeyStoreFactory</code> instantiates KeyStore for HMS components using values from JVM
 * Properties. For the keystore location we read the following JVM Properties.
 * <ul>
 * <li>javax.net.ssl.keyStore - Key store location</li>
 * </ul>
 */
public class HmsKeyStoreFactory
   extends
      KeyStoreFactory
{
   private final static String keystoreLocationProperty = "javax.net.ssl.keyStore";
   private final static String defaultKeyStoreLocation = "security/hms-keystore.jks";

   /**
    * Creates HmsKeyStoreFactory with properties and their default values for key store location.
    */
   public HmsKeyStoreFactory()
   {
      super(keystoreLocationProperty, defaultKeyStoreLocation);
   }

   /**
    * Gets the HMS key store location.
    *
    * @return the HMS keystore location.
    */
   public static String getKeyStoreLocation()
   {
      return getKeyStoreLocation(keystoreLocationProperty, defaultKeyStoreLocation);
   }
}
