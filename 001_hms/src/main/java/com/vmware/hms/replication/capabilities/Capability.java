/*
 * Defines a capability as an immutable value plus two combining steps: a local value is first
 * merged with the peer site's value into a pairing capability, and that result is then merged with
 * a VM's value. CapabilityMap indexes capabilities by their concrete class, so it holds one
 * instance per subclass.
 */
package com.vmware.hms.replication.capabilities;

import java.util.List;

/**
 * Base class for capability computations.
 */
public abstract class Capability<T> {
   protected final T value;
   /**
    * Keyed by runtime class; see ClassKeyMap for how duplicates are handled.
    */
   public static class CapabilityMap extends CapabilityUtils.ClassKeyMap<Capability<?>> {
      @SuppressWarnings("unused")
      public CapabilityMap(){
      }

      public CapabilityMap(List<Capability<?>> capabilities) {
         super(capabilities);
      }
   }

   @SuppressWarnings("unused")
   public Capability(T value) {
      this.value = value;
   }

   public T value(){
      return value;
   }

   /**
    * Computes capability value of self instance, basing on capability values from peer sites and capabilities already computed.
    * @return pairing capability
    */
   public abstract Capability<T> computePairingCapability(T peerSiteValue, CapabilityMap allLocalCapabilities, CapabilityMap allPeerCapabilities, CapabilityContext ctx);

   /**
    * Computes capability value of self instance, basing on capability values of remote VM and capabilities already computed.
    * @return VM pairing capability
    */
   public abstract Capability<T> computeVmPairingCapability(T vmValue, CapabilityMap allPairingCapabilities, CapabilityMap allVmCapabilities, CapabilityContext ctx);

   @Override
   public String toString() {
      // For example, this prints DsClusterTargetCapability[true].
      return getClass().getSimpleName() + "[" + value + "]";
   }
}
