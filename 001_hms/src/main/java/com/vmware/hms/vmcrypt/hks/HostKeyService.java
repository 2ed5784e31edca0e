/*
 * Declares the contract for pushing disk encryption keys to hosts and withdrawing them, with value
 * types that pair a key with the datastore a disk lives on. The default helpers turn DiskEntity
 * rows into DiskKeySpec values through toDiskKeySpec and then delegate to addKeysAndWait or
 * removeKeys, so implementations only deal with specs. The on* callbacks let an implementation
 * react to datastore, mount, host and host parent changes.
 */
package com.vmware.hms.vmcrypt.hks;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.KeyProviderType;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface HostKeyService {

   Logger LOG = LoggerFactory.getLogger(HostKeyService.class);

   CompletableFuture<Void> addKeys(DiskKeySpec... keys);

   void addKeysAndWait(DiskKeySpec... keys) throws InterruptedException, ExecutionException, TimeoutException;

   void removeKeys(DiskKeySpec... keys);

   void onDatastoreRemoved(String dsid);

   void onHostDatastoreMountsUpdate(Set<String> hids, String dsid);

   void onHostRemoved(String hid);

   default void addKeys(DiskEntity disk, KeyProviderType keyProviderType) {
      // This runs outside the try, so a disk with a null destination datastore uuid or key id
      // throws IllegalArgumentException to the caller instead of being logged.
      DiskKeySpec spec = toDiskKeySpec(disk, keyProviderType);
      try {
         addKeysAndWait(spec);
      } catch (Exception e) {
         LOG.warn("addKeys FAILED", e);
      }
   }

   default void addKeys(List<DiskEntity> disks, KeyProviderType keyProviderType) {
      // A null or empty list returns without any call; otherwise each disk becomes one spec in
      // list order, and all specs go out in a single addKeysAndWait.
      int size = disks == null ? 0 : disks.size();
      if (size < 1) return;
      DiskKeySpec[] spec = new DiskKeySpec[size];
      for (int i = 0; i < spec.length; i++) {
         spec[i] = toDiskKeySpec(disks.get(i), keyProviderType);
      }
      try {
         addKeysAndWait(spec);
      } catch (Exception e) {
         LOG.warn("addKeys FAILED", e);
      }
   }

   default void removeKeys(DiskEntity disk, KeyProviderType keyProviderType) {
      removeKeys(toDiskKeySpec(disk, keyProviderType));
   }

   /**
    * The spec takes the disk's destination datastore uuid, key id and provider key id; the
    * provider type comes from the caller, not from the disk.
    */
   static DiskKeySpec toDiskKeySpec(DiskEntity disk, KeyProviderType keyProviderType) {
      return new DiskKeySpec(disk.getDestinationDatastoreUuid(), disk.getKeyId(), disk.getProviderKeyId(),
                             keyProviderType);
   }

   void onHostParentUpdate(String hid, boolean sameParentUpdate);

   class KeySpec {
      public final String keyId;
      public final String keyProviderId;
      public final KeyProviderType keyProviderType;

      public KeySpec(String keyId, String keyProviderId, KeyProviderType keyProviderType) {
         this.keyId = keyId;
         this.keyProviderId = keyProviderId;
         this.keyProviderType = keyProviderType;
      }

      public String combinedId() {
         return combinedId(this);
      }

      /**
       * Joins id, provider id and type with '@', so key k1 from provider p1 of type vCenter gives
       * "k1@p1@vCenter"; a null part appears as "null".
       */
      static String combinedId(KeySpec key) {
         return new StringBuilder()
               .append(key.keyId)
               .append("@").append(key.keyProviderId)
               .append("@").append(key.keyProviderType)
               .toString();
      }

      /**
       * Equality and hashCode use only keyId and keyProviderId, so two specs that differ only in
       * keyProviderType are equal even though their combinedId strings differ.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         KeySpec keySpec = (KeySpec) o;
         return Objects.equals(keyId, keySpec.keyId) && Objects.equals(keyProviderId, keySpec.keyProviderId);
      }

      @Override
      public int hashCode() {
         return Objects.hash(keyId, keyProviderId);
      }

      @Override
      public String toString() {
         return new StringBuilder()
               .append(KeySpec.class.getSimpleName())
               .append("[").append(keyId)
               .append("@").append(keyProviderId)
               .append("@").append(keyProviderType)
               .append(']')
               .toString();
      }
   }

   class DiskKeySpec {
      public final String datastoreId;
      public final KeySpec key;

      public DiskKeySpec(String datastoreId, String keyId, String keyProviderId, KeyProviderType keyProviderType) {
         // Only the datastore and key id are checked; keyProviderId and keyProviderType may be
         // null.
         if (datastoreId == null || keyId == null) throw new IllegalArgumentException("datastoreId["+datastoreId+"],"
                                                                                         + " keyId["+keyId+"] cannot be null");
         this.datastoreId = datastoreId;
         this.key = new KeySpec(keyId, keyProviderId, keyProviderType);
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         DiskKeySpec that = (DiskKeySpec) o;
         return Objects.equals(datastoreId, that.datastoreId) && Objects.equals(key, that.key);
      }

      @Override
      public int hashCode() {
         return Objects.hash(datastoreId, key);
      }

      @Override
      public String toString() {
         return new StringBuilder()
               .append("DiskKeySpec[")
               .append("ds=").append(datastoreId).append("; ")
               .append("key=").append(key)
               .append(']')
               .toString();
      }
   }
}
