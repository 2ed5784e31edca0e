/*
 * Site pairing supports DS cluster targets only when both sides report true; the VM stage keeps
 * the pairing result unchanged.
 */
package com.vmware.hms.replication.capabilities;

public class DsClusterTargetCapability extends Capability<Boolean> {
   public DsClusterTargetCapability(Boolean value) {
      super(value);
   }

   /**
    * Boolean.TRUE.equals treats null as false, so a local value of true with a peer value of null
    * gives false.
    */
   @Override
   public Capability<Boolean> computePairingCapability(Boolean peerSiteValue, CapabilityMap allLocalCapabilities, CapabilityMap allPeerCapabilities, CapabilityContext ctx) {
      // true for site pairing only if both sites support DS cluster.
      // return label is true only if peer returned true, and if local site also supports DS cluster
      return new DsClusterTargetCapability(Boolean.TRUE.equals(peerSiteValue) && Boolean.TRUE.equals(this.value));
   }

   /**
    * Ignores the VM value and returns this same instance.
    */
   @Override
   public Capability<Boolean> computeVmPairingCapability(Boolean vmValue, CapabilityMap allPairingCapabilities, CapabilityMap allVmCapabilities, CapabilityContext ctx) {
      return this;
   }
}
