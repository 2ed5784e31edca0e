/*
 * Wraps a Properties object and reads values by key, turning the text into numbers, dates and URIs
 * with the standard parse methods. Every typed getter goes through getProperty, so a subclass that
 * overrides it changes all typed reads at once. Writes land in the same object the constructor
 * received. getAllProperties returns an unmodifiable snapshot, and getProperties builds a fresh
 * mutable copy from that snapshot.
 */
package com.vmware.hms.cfg;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class ConfigService {
   /**
    * The instance passed to the constructor, not a copy, so its creator and this service see each
    * other's changes.
    */
   protected final Properties properties;

   protected ConfigService(final Properties properties) {
      this.properties = properties;
   }

   /**
    * Returns true if the key has a corresponding property, false otherwise.
    */
   public boolean hasProperty(final String propertyName) {
      // containsKey looks only at this table, while Properties.getProperty also falls back to
      // defaults, so this can be false even when getProperty returns a value.
      return properties.containsKey(propertyName);
   }

   /**
    * Returns the value of a property as a String.
    */
   public String getProperty(final String propertyName) {
      return properties.getProperty(propertyName);
   }

   /**
    * Returns the value of a property as a boolean.
    */
   public boolean getBooleanProperty(final String key)
   {
      final String stringValue = getProperty(key);
      // A missing key gives null, which parseBoolean reads as false rather than failing; "TRUE"
      // gives true, "yes" gives false.
      return Boolean.parseBoolean(stringValue);
   }

   /**
    * Returns the value of a property as an int.
    */
   public int getIntProperty(final String key) throws NumberFormatException {
      final String stringValue = getProperty(key);
      // A missing key makes parseInt fail with NumberFormatException, and surrounding spaces are
      // not trimmed, so " 8" fails while "8" gives 8.
      return Integer.parseInt(stringValue);
   }

   /**
    * Returns the value of a property as a long.
    */
   public long getLongProperty(final String key) throws NumberFormatException {
      final String stringValue = getProperty(key);
      return Long.parseLong(stringValue);
   }

   /**
    * Returns the value of a property as a float.
    */
   public float getFloatProperty(final String key) throws NumberFormatException {
      final String stringValue = getProperty(key);
      // Unlike the integer getters, a missing key here throws NullPointerException, while
      // surrounding spaces are trimmed before parsing.
      return Float.parseFloat(stringValue);
   }

   /**
    * Returns the value of a property as a double.
    */
   public double getDoubleProperty(final String key) throws NumberFormatException {
      final String stringValue = getProperty(key);
      return Double.parseDouble(stringValue);
   }

   /**
    * Returns the value of a property as a Date.
    */
   public Date getDateProperty(final String key) throws ParseException {
      final String stringValue = getProperty(key);
      // getInstance uses the default locale's short date-and-time style, so the accepted text
      // depends on the JVM's locale.
      DateFormat fmt = DateFormat.getInstance();
      return fmt.parse(stringValue);
   }

   /**
    * Returns the value of a property as a URI.
    */
   public URI getURIProperty(final String key) throws URISyntaxException {
      final String stringValue = getProperty(key);
      return new URI(stringValue);
   }

   /**
    * Sets a config property, replacing any existing value.
    *
    * @param propertyName The property name.
    * @param propertyValue The property value.
    */
   public void setProperty(final String propertyName, final String propertyValue) throws ConfigurationException
   {
      properties.setProperty(propertyName, propertyValue);
   }

   /**
    * Forgets the settings of a service (a registered user of the server): the setting named by
    * serviceName and every setting under "serviceName.".
    */
   public void removeService(final String serviceName) {
      final String prefix = serviceName + ".";
      properties.keySet().removeIf(k -> k.equals(serviceName) || String.valueOf(k).startsWith(prefix));
   }

   /**
    * Returns an unmodifiable Map containing all the properties in the config service.
    */
   public Map<String, String> getAllProperties()
   {
      final Map<String, String> propMap = new HashMap<String, String>();

      for (Map.Entry<Object, Object> entry : properties.entrySet()) {
         // The casts throw ClassCastException if a non-String key or value was put into the table
         // directly, and defaults are not copied.
         propMap.put((String)entry.getKey(), (String)entry.getValue());
      }
      return Collections.unmodifiableMap(propMap);
   }

   public Properties getProperties() {
      Properties result = new Properties();
      // The copy is detached, so changes made to the result never reach this service.
      result.putAll(getAllProperties());
      return result;
   }

}
