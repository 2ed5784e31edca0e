/*
 * Scale-out mode as a provider capability with five states. The pairing computation combines the
 * local and peer values into a directional result: INCOMING, OUTGOING, SUPPORTED (both directions)
 * or UNSUPPORTED. The VM computation then reduces that pairing value to SUPPORTED or UNSUPPORTED
 * for one VM. incoming() and outgoing() expose the direction to callers such as the RPO merge.
 */
package com.vmware.hms.replication.capabilities;

public class ScaleOutModeCapability extends Capability<ScaleOutModeCapability.Enum> {

    public ScaleOutModeCapability(final Enum value) {
        super(value);
    }

    public ScaleOutModeCapability(final boolean scaleOutModeConfig) {
        super(scaleOutModeConfig ? Enum.SUPPORTED : Enum.UNSUPPORTED);
    }

    @Override
    public ScaleOutModeCapability computePairingCapability(final Enum peerSiteValue,
            final Capability.CapabilityMap allLocalCapabilities,
            final Capability.CapabilityMap allPeerCapabilities,
            final com.vmware.hms.replication.capabilities.CapabilityContext ctx) {
        // Self-pairing, IMPOSSIBLE on either side, or no scale-out license on either side all give
        // UNSUPPORTED. Otherwise the result follows each side's config. Local off and peer on
        // gives OUTGOING, local on and peer off gives INCOMING, and both on gives SUPPORTED.
        if (ctx.isSelfPairing()) {
            return Enum.UNSUPPORTED.cap;
        }
        if ((peerSiteValue == Enum.IMPOSSIBLE) || (this.value == Enum.IMPOSSIBLE)) {
            return Enum.UNSUPPORTED.cap;
        }
        // A license on only one side is enough. Both capability maps must hold a
        // SubscriptionLicenseCapability.
        final boolean localLicense = allLocalCapabilities.get(SubscriptionLicenseCapability.class)
                .isScaleOutEnabledLicense();
        final boolean peerLicense = allPeerCapabilities.get(SubscriptionLicenseCapability.class)
                .isScaleOutEnabledLicense();
        if (!(localLicense || peerLicense)) {
            return Enum.UNSUPPORTED.cap;
        }
        final boolean localSiteScaleOutModeConfig = (this.value == Enum.SUPPORTED);
        final boolean peerSiteScaleOutModeConfig = (peerSiteValue == Enum.SUPPORTED);
        if (!localSiteScaleOutModeConfig) {
            return peerSiteScaleOutModeConfig ? Enum.OUTGOING.cap
                    : Enum.UNSUPPORTED.cap;
        }
        if (!peerSiteScaleOutModeConfig) {
            return Enum.INCOMING.cap;
        }
        return Enum.SUPPORTED.cap;
    }

    @Override
    public ScaleOutModeCapability computeVmPairingCapability(final Enum vmValue,
            final Capability.CapabilityMap allPairingCapabilities,
            final Capability.CapabilityMap allVmCapabilities,
            final com.vmware.hms.replication.capabilities.CapabilityContext ctx) {
        // A VM value of UNSUPPORTED wins. Otherwise OUTGOING or SUPPORTED on the pair gives
        // SUPPORTED and the rest give UNSUPPORTED. A pairing value of IMPOSSIBLE reaches the
        // default branch and throws.
        if (vmValue == Enum.UNSUPPORTED) {
            return Enum.UNSUPPORTED.cap;
        }
        switch (this.value) {
        case UNSUPPORTED:
        case INCOMING:
            return Enum.UNSUPPORTED.cap;
        case SUPPORTED:
        case OUTGOING:
            return Enum.SUPPORTED.cap;
        default:
            throw new IllegalStateException("uknown ScaleOutMode " + this.value);
        }
    }

    /**
     * SUPPORTED counts as both incoming and outgoing.
     */
    public boolean incoming() {
        return this.value == Enum.INCOMING || this.value == Enum.SUPPORTED;
    }

    public boolean outgoing() {
        return this.value == Enum.OUTGOING || this.value == Enum.SUPPORTED;
    }

    public static enum Enum {
        IMPOSSIBLE,
        UNSUPPORTED,
        SUPPORTED,
        INCOMING,
        OUTGOING;
        /**
         * One shared capability instance per constant, so results can be returned without
         * allocation.
         */
        public final ScaleOutModeCapability cap = new ScaleOutModeCapability(this);
    }
}
