/*
 * Derives a Boolean capability for a site pair and for a VM within a pair from the scale-out mode
 * capability. Both compute methods pass a lazy supplier to calculateCapability. That method keeps
 * TRUE when the local value is already TRUE or the context is self-pairing. Otherwise it runs the
 * supplier and returns the negation of whether scale-out is supported. The pair path resolves
 * scale-out from the local and peer maps and reads incoming(), while the VM path resolves it from
 * the VM and pairing maps and compares it with SUPPORTED.
 */
package com.vmware.hms.replication.capabilities;

import java.util.function.Supplier;

public class HbrApplianceConfigurationCapability extends Capability<Boolean>{

   public HbrApplianceConfigurationCapability(Boolean value) {
      super(value);
   }

   @Override
   public Capability<Boolean> computePairingCapability(Boolean peerSiteValue,
         CapabilityMap allLocalCapabilities,
         CapabilityMap allPeerCapabilities,
         CapabilityContext ctx) {
      // The supplier is only run when calculateCapability needs it, so the scale-out pairing is
      // not computed for a TRUE value or for self-pairing.
      return calculateCapability(ctx, () -> {
         Capability<? extends ScaleOutModeCapability.Enum> scaleOutModeCapability =
               CapabilityUtils.computePairingCapability(
                     allLocalCapabilities.get(ScaleOutModeCapability.class),
                     allPeerCapabilities.get(ScaleOutModeCapability.class),
                     allLocalCapabilities, allPeerCapabilities, ctx);
         // The cast requires the computed pairing capability to be a ScaleOutModeCapability;
         // incoming() supplies the Boolean that calculateCapability negates.
         return ((ScaleOutModeCapability) scaleOutModeCapability).incoming();
      });
   }

   @Override
   public Capability<Boolean> computeVmPairingCapability(Boolean vmValue,
         CapabilityMap allPairingCapabilities,
         CapabilityMap allVmCapabilities,
         CapabilityContext ctx) {
      return calculateCapability(ctx, () -> {
         // Here the VM-level scale-out entry is passed first and the pairing-level entry second.
         Capability<? extends ScaleOutModeCapability.Enum> scaleOutModeCapability =
               CapabilityUtils.computeVmPairingCapability(
                     allVmCapabilities.get(ScaleOutModeCapability.class),
                     allPairingCapabilities.get(ScaleOutModeCapability.class),
                     allPairingCapabilities, allVmCapabilities, ctx);
         // Only SUPPORTED counts as scale-out; every other enum value yields false, which
         // calculateCapability turns into a TRUE result.
         if (scaleOutModeCapability.value() == ScaleOutModeCapability.Enum.SUPPORTED) {
            return true;
         } else {
            return false;
         }
      });
   }

   private HbrApplianceConfigurationCapability
         calculateCapability(
               CapabilityContext ctx,
               Supplier<Boolean> scaleOutModeCapabilitySupplier) {
      // A null value also takes this branch, because Boolean.TRUE.equals(null) is false. For
      // example, with value false, no self-pairing and scale-out supported, the result is false;
      // with scale-out unsupported, it is true.
      if (!Boolean.TRUE.equals(value) && !ctx.isSelfPairing()) {
         boolean scaleOutSupported = scaleOutModeCapabilitySupplier.get().booleanValue();
         return new HbrApplianceConfigurationCapability(!scaleOutSupported);
      } else {
         return new HbrApplianceConfigurationCapability(Boolean.TRUE);
      }
   }
}
