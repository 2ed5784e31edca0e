/*
 * Models whether a cloud subscription license applies, as the capability value CLOUD or NONE. The
 * nested Provider reads the license cache and maps true, false and null to CLOUD, NONE and null.
 * When two sites pair, the pairing gets CLOUD if either side has CLOUD. VM-level pairing returns
 * the site-level object unchanged.
 */
package com.vmware.hms.replication.capabilities;

import com.vmware.hms.scaleout.SubscriptionLicenseCache;

/**
 * Support for cloud-related subscription license
 */
public class SubscriptionLicenseCapability extends Capability<SubscriptionLicenseCapability.Enum> {

   public static enum Enum {
      NONE,
      CLOUD
   }

   public static class Provider implements CapabilityProvider<SubscriptionLicenseCapability> {

      private final SubscriptionLicenseCache subscriptionLicensePresentCache;

      public Provider(SubscriptionLicenseCache subscriptionLicensePresentCache) {
         this.subscriptionLicensePresentCache = subscriptionLicensePresentCache;
      }

      @Override
      public SubscriptionLicenseCapability computeCapability() {
         // The cache returns a Boolean that may be null; null becomes a null capability value
         // rather than NONE, so an unknown license state stays distinct from an absent license.
         Boolean licensePresent = subscriptionLicensePresentCache.isLicensePresent();

         return new SubscriptionLicenseCapability(
               licensePresent == null ? null
               : licensePresent ? Enum.CLOUD : Enum.NONE);
      }

      @Override
      public Class<SubscriptionLicenseCapability> getCapabilityType() {
         return SubscriptionLicenseCapability.class;
      }
   }

   public SubscriptionLicenseCapability(Enum capabilityValue) {
      super(capabilityValue);
   }

   @Override
   public SubscriptionLicenseCapability computePairingCapability(
         SubscriptionLicenseCapability.Enum peerSiteValue,
         CapabilityMap allLocalCapabilities, CapabilityMap allPeerCapabilities,
         CapabilityContext ctx) {
      Enum localSiteValue = value;

      // If either site has the license, the pairing gets it
      boolean pairingValue = (Enum.CLOUD == localSiteValue) || (Enum.CLOUD == peerSiteValue);

      // For example, local NONE with peer CLOUD gives CLOUD. Local null with peer null gives NONE,
      // because null never equals CLOUD, so the unknown state is not carried into the pairing.
      return new SubscriptionLicenseCapability(pairingValue ? Enum.CLOUD : Enum.NONE);
   }

   @Override
   public SubscriptionLicenseCapability computeVmPairingCapability(
         SubscriptionLicenseCapability.Enum vmValue,
         CapabilityMap allPairingCapabilities, CapabilityMap allVmCapabilities,
         CapabilityContext ctx) {
      return this; // only site-level support
   }

   /**
    * True only for CLOUD; NONE and a null value both give false.
    */
   public boolean isScaleOutEnabledLicense() {
      if (value == Enum.CLOUD) {
          return true;
      }
      return false;
   }
}
