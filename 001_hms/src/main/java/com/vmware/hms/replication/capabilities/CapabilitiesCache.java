/*
 * Stores ReplicationCapabilities of remote sites by key and can clear them all.
 */
package com.vmware.hms.replication.capabilities;

public interface CapabilitiesCache {
   ReplicationCapabilities getRemoteCapabilities(String key);
   ReplicationCapabilities setRemoteCapabilities(String key, ReplicationCapabilities siteCaps);
   void invalidate();
}
