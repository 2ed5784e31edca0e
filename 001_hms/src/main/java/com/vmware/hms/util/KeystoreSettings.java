/*
 * Immutable holder for the location, passwords, alias and type needed to open a Java key store and
 * select one entry in it.
 */
package com.vmware.hms.util;

import java.security.KeyStore;

public class KeystoreSettings {

   protected final String location;
   protected final String keyPass;
   protected final String storePass;
   protected final String alias;
   protected final String type;

   public KeystoreSettings(String location,
                           String keyPass,
                           String storePass,
                           String alias,
                           String type) {
      super();
      this.location = location;
      this.keyPass = keyPass;
      this.storePass = storePass;
      this.alias = alias;
      // A null type falls back to KeyStore.getDefaultType(). The other values, null included, are
      // stored as given.
      this.type = type != null ? type : KeyStore.getDefaultType();
   }

   public String getLocation() {
      return location;
   }

   public String getKeyPass() {
      return keyPass;
   }

   public String getStorePass() {
      return storePass;
   }

   public String getAlias() {
      return alias;
   }

   public String getType() {
      return type;
   }
}
