/*
 * Keeps remote capabilities in a Guava cache whose entries expire five minutes after being
 * written, so stale values drop out without an explicit invalidate call.
 */
package com.vmware.hms.replication.capabilities;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class CapabilitiesCacheImpl implements CapabilitiesCache {
   private final Cache<String, ReplicationCapabilities> cache = CacheBuilder.newBuilder()
         .expireAfterWrite(5, TimeUnit.MINUTES).build();

   @Override
   public ReplicationCapabilities getRemoteCapabilities(String uuid) {
      return cache.getIfPresent(uuid);
   }

   /**
    * Passing null removes the key; both paths return the value previously mapped, or null if there
    * was none.
    */
   @Override
   public ReplicationCapabilities setRemoteCapabilities(String uuid, ReplicationCapabilities siteCapabilities) {
      if (siteCapabilities == null) {
         return cache.asMap().remove(uuid);
      } else {
         return cache.asMap().put(uuid, siteCapabilities);
      }
   }

   @Override
   public void invalidate() {
      cache.invalidateAll();
   }
}
