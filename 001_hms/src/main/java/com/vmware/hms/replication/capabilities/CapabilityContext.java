/*
 * Carries the peer site id, a self-pairing flag and an optional encryption key provider flag into
 * capability computations; every field is final.
 */
package com.vmware.hms.replication.capabilities;

public class CapabilityContext {
   private final String peerHmsSiteId;
   private final boolean isSelfPairing;
   private final Boolean areVmEncryptionKeyProvidersAvailable;

   public CapabilityContext(String peerHmsSiteId, boolean isSelfPairing){
      // The encryption flag is left null here, so callers of areVmEncryptionKeyProvidersAvailable
      // must handle null as well as true and false.
      this(peerHmsSiteId, isSelfPairing, null);
   }

   public CapabilityContext(String peerHmsSiteId, boolean isSelfPairing, Boolean areVmEncryptionKeyProvidersAvailable){
      this.peerHmsSiteId = peerHmsSiteId;
      this.isSelfPairing = isSelfPairing;
      this.areVmEncryptionKeyProvidersAvailable = areVmEncryptionKeyProvidersAvailable;
   }

   public String getPeerHmsSiteId() {
      return peerHmsSiteId;
   }

   public boolean isSelfPairing() {
      return isSelfPairing;
   }

   public Boolean areVmEncryptionKeyProvidersAvailable() {
      return areVmEncryptionKeyProvidersAvailable;
   }
}
