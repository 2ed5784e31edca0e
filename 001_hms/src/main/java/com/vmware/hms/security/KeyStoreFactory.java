package com.vmware.hms.security;

import com.vmware.jvsl.util.KeyStoreUtil;

import java.security.KeyStore;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>KeyStoreFactory</code> instantiates KeyStore for JVSL components using values from JVM
 * Properties. The JVM property names for the keystore location and type are given to the
 * constructor together with their default values.
 *
 */

public class KeyStoreFactory
{
	private final Logger log = LoggerFactory.getLogger("hms.security");

	private final String keystoreLocationProperty;
	private final String defaultKeyStoreLocation;
	private final String keystoreTypeProperty;
	private final String defaultKeyStoreType;

	/**
	 * Creates KeyStoreFactory with properties and their default values.
	 *
	 * @param keystoreLocationProperty Name of JVM Property for key store location.
	 * @param defaultKeyStoreLocation Default location for the keystore.
	 */
	KeyStoreFactory(final String keystoreLocationProperty, final String defaultKeyStoreLocation)
	{
		this(keystoreLocationProperty, defaultKeyStoreLocation, "keystore.type",
				KeyStore.getDefaultType());
	}

	/**
	 * Creates KeyStoreFactory with properties and their default values.
	 *
	 * @param keystoreLocationProperty Name of JVM Property for key store location.
	 * @param defaultKeyStoreLocation Default location for the keystore.
	 * @param keystoreTypeProperty Name of JVM Property for key store type.
	 * @param defaultKeyStoreType Default type for the keystore.
	 */
	KeyStoreFactory(final String keystoreLocationProperty, final String defaultKeyStoreLocation, final String keystoreTypeProperty, final String defaultKeyStoreType)
	{
		this.keystoreLocationProperty = keystoreLocationProperty;
		this.defaultKeyStoreLocation = defaultKeyStoreLocation;
		this.keystoreTypeProperty = keystoreTypeProperty;
		this.defaultKeyStoreType = defaultKeyStoreType;
	}

	/**
	 * Creates a HMS Keystore using HMS Keystore location properties. KeyStore is instantiated the
	 * following way.
	 * <ul>
	 * 
	 * <li>Call API KeyStoreUtil.loadKeystore() with the key store location from {@link #getLocation()}</li>
	 * </ul>
	 * 
	 * @param keystorePassword Keystore password.
	 * @return A instance of HMS KeyStore.
	 * @throws Exception If the keystore location or password are incorrect.
	 */
	public synchronized KeyStore createKeyStore(
			final String keystorePassword) throws Exception
	{
		final String hmsKeystoreLocation = getLocation();
		log.trace("Creating key store for location " + hmsKeystoreLocation);
		return KeyStoreUtil.loadKeystore(hmsKeystoreLocation, keystorePassword);
	}

	/**
	 * Gets the KeyStore location from the configured JVM property or its default location.
	 *
	 * @return the KeyStore location.
	 *
	 */
	public String getLocation()
	{
		return getKeyStoreLocation(this.keystoreLocationProperty,
				this.defaultKeyStoreLocation);
	}

	/**
	 * Gets the JVSL KeyStore type.
	 *
	 * @return the KeyStore type.
	 *
	 */
	public String getType()
	{
		return getKeyStoreType(this.keystoreTypeProperty, this.defaultKeyStoreType);
	}

	/**
	 * Gets the key store location given the Java property for the location.
	 *
	 * @param keystoreLocationProperty Name of JVM Property for key store location.
	 * @param defaultKeyStoreLocation Default location for the keystore.
	 * @return the keystore location from the JVM property if set, otherwise the default location.
	 *
	 */
	public static String getKeyStoreLocation(final String keystoreLocationProperty,
			final String defaultKeyStoreLocation)
	{
		return System.getProperty(keystoreLocationProperty, defaultKeyStoreLocation);
	}

	/**
	 * Gets the KeyStore type property known by the local JVM.
	 *
	 * @param keystoreTypeProperty Name of JVM Property for key store type.
	 * @param defaultKeyStoreType Default type for the keystore.
	 * @return the HMS Key Store type
	 */
	public static String getKeyStoreType(final String keystoreTypeProperty,
			final String defaultKeyStoreType)
	{
		return Security.getProperty(keystoreTypeProperty) != null ? Security
				.getProperty(keystoreTypeProperty) : System.getProperty(
				keystoreTypeProperty, defaultKeyStoreType);
	}
}
