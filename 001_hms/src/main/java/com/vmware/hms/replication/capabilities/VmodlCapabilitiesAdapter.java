/*
 * Converts replication capabilities between the internal ReplicationCapabilities model and its
 * VMODL binding type. The foreign direction copies the flat fields and turns null Booleans into
 * false. It rebuilds the capability map from VMODL strings and Booleans through the nested
 * converters. The local direction flattens the model into the VMODL constructor's positional
 * arguments and sends the VM encryption state only for VM-level capabilities. The per-VM variant
 * looks up each VM by its reference value and emits fault, reference and converted capabilities in
 * the order of the input array.
 */
package com.vmware.hms.replication.capabilities;

import com.vmware.hms.replication.capabilities.Capability.CapabilityMap;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Map;

public class VmodlCapabilitiesAdapter
      implements CapabilitiesAdapter<com.vmware.vim.binding.hms.ReplicationCapabilities> {

   @Override
   public ReplicationCapabilities adaptForeignCapabilities(com.vmware.vim.binding.hms.ReplicationCapabilities caps) {
      // A null input gives a null result, so no model object is built when the other side reported
      // no capabilities.
      if (caps == null) {
         return null;
      }

      // Arguments are positional and must follow the model constructor's order.
      // Boolean.TRUE.equals turns an unset VMODL field into false, so an absent flag reads as
      // unsupported.
      return new ReplicationCapabilities(caps.getSupportedQuiesceMode(),
            caps.isCompressionSupported(), caps.getMaxSupportedSourceDiskCapacity(),
            caps.getMinRpo(), caps.getMaxRpo(), caps.isMpitSupported(),
            caps.isReplicatingVmConfigSupported(),
            caps.isSupportReplicationPausedResumedEvents(),
            Boolean.TRUE.equals(caps.getLwdEncryptionSupported()),
            Boolean.TRUE.equals(caps.getVmCryptSupported()),
            // isVmEncrypted is a VM-level attribute so we shouldn't even get that from VMODL
            false, null,
            Boolean.TRUE.equals(caps.supportsAutoReplicateNewDisks),
            Boolean.TRUE.equals(caps.supportsPreserveReplicaDisksOnUnconfigure),
            Boolean.TRUE.equals(caps.optimizedReprotectSupported),
            Boolean.TRUE.equals(caps.nvmeDiskControllersSupported),
            Boolean.TRUE.equals(caps.reconfigureVmDisksSupported),
            Boolean.TRUE.equals(caps.nativeKeyProviderSupported),
            caps.vmEncryptionKeyProviderType,
            Boolean.TRUE.equals(caps.integrityProtectionSupported),
            Boolean.TRUE.equals(caps.dataSetsReplicationSupported),
            capabilityMapFromVmodl(caps));
   }

   @Override
   public com.vmware.vim.binding.hms.ReplicationCapabilities adaptLocalCapabilities(ReplicationCapabilities caps) {
      // Site-level conversion, so the VMODL isVmEncrypted field is sent as null.
      return adaptCapabilities(caps, false /* isVmCaps */);
   }

   public com.vmware.vim.binding.hms.ReplicationCapabilities adaptCapabilities(
         ReplicationCapabilities caps, boolean isVmCaps) {
      if (caps == null) {
         return null;
      }

      // The VM encryption state is only reported for VM-level capabilities
      Boolean isVmEncrypted = isVmCaps ? caps.isVmEncrypted() : null;

      // Every argument is positional, including the uncommented false, false and null literals
      // that fill VMODL slots the model has no value for. Adding or moving one shifts every later
      // field. The minRpo slot takes getMinRpoScaleOut, not getMinRpo.
      return new com.vmware.vim.binding.hms.ReplicationCapabilities(
            // supportedQuiesceMode
            caps.getQuiesceModeSupported(),

            // compressionSupported
            caps.isCompressionSupported(),

            // maxSourceDiskSizeBytesSupported
            caps.getMaxSourceDiskSizeBytesSupported(),

            // minRpo
            caps.getMinRpoScaleOut(),

            // maxRpo
            caps.getMaxRpo(),

            // mpitSupported
            caps.isMpitSupported(),

            // isReplicatingVmConfigSupported
            caps.isReplicatingVmConfigSupported(),

            false,

            // supportReplicationPausedResumedEvents
            caps.isSupportReplicationPausedResumedEvents(),

            false,

            // lwdEncryptionSupported
            caps.isLwdEncryptionSupported(),

            // vmCryptSupported
            caps.isVmCryptSupported(),

            // isVmEncrypted
            isVmEncrypted,

            // replicationNotSupportedReasons
            caps.getReplicationNotSupportedReasons(),

            // supportsAutoReplicateNewDisks
            caps.isSupportsAutoReplicateNewDisks(),

            // supportsPreserveReplicaDisksOnUnconfigure
            caps.isSupportsPreserveReplicaDisksOnUnconfigure(),

            // optimizedReprotectSupported
            caps.isOptimizedReprotectSupported(),

            // nvmeDiskControllersSupported
            caps.isNvmeDiskControllersSupported(),

            null,

            // reconfigureVmDisksSupported
            caps.isReconfigureVmDisksSupported(),

            // nativeKeyProviderSupported
            caps.isNativeKeyProviderSupported(),

            // vmEncryptionKeyProviderType
            caps.getVmEncryptionKeyProviderType(),

            // integrityProtectionSupported,
            caps.isIntegrityProtectionSupported(),

            // dataSetsReplicationSupported,
            caps.isDataSetsReplicationSupported(),

            // scaleoutModeCapability
            ScaleOutModeCapabilityVmodlConverter.toVmodl(caps),

            // subscriptionLicense
            SubscriptionLicenseVmodlConverter.toVmodl(caps),

            // dsClusterTargetSupported
            caps.capabilityValue(DsClusterTargetCapability.class),

            // hbrApplianceConfigurationSupported
            caps.capabilityValue(HbrApplianceConfigurationCapability.class)

      );
   }

   /**
    * Output index i always matches vms[i], and an empty array gives an empty result. Every VM must
    * have an entry in vmsCaps; a missing one makes get return null, and the following getFault
    * call then throws NullPointerException.
    */
   public ReplicationCapabilitiesKeyedValue[] adaptLocalCapabilities(
         ManagedObjectReference[] vms, Map<String, VmReplicationCapabilitiesOrFault> vmsCaps) {

      int n = vms.length;
      ReplicationCapabilitiesKeyedValue[] result = new ReplicationCapabilitiesKeyedValue[n];

      for (int i = 0; i < n; ++i) {
         // The map is keyed by the reference's string value, not by the reference object.
         VmReplicationCapabilitiesOrFault capabilitiesOrFault = vmsCaps.get(vms[i].getValue());
         result[i] = new ReplicationCapabilitiesKeyedValue(
               capabilitiesOrFault.getFault(), vms[i],
               adaptCapabilities(capabilitiesOrFault.getValue(), true /* isVmCaps */));
      }
      return result;
   }

   /**
    * The strings exchanged are the names of the VMODL SubscriptionLicense enum constants.
    */
   static class SubscriptionLicenseVmodlConverter {
      static String toVmodl(ReplicationCapabilities caps) {
         // Only CLOUD becomes the cloud name. NONE and a null value both become none, so the
         // provider's unknown state is lost on the way out.
         return caps.capabilityValue(SubscriptionLicenseCapability.class) == SubscriptionLicenseCapability.Enum.CLOUD
               ? com.vmware.vim.binding.hms.ReplicationCapabilities.SubscriptionLicense.cloud.name()
               : com.vmware.vim.binding.hms.ReplicationCapabilities.SubscriptionLicense.none.name();
      }

      static SubscriptionLicenseCapability fromVmodl(com.vmware.vim.binding.hms.ReplicationCapabilities vmodlCaps) {
         // Calling equals on the constant name means a null VMODL field yields NONE instead of
         // throwing. Any string other than the cloud name, including null, also yields NONE.
         SubscriptionLicenseCapability.Enum val = com.vmware.vim.binding.hms.ReplicationCapabilities.SubscriptionLicense.cloud.name()
               .equals(vmodlCaps.getSubscriptionLicense()) ? SubscriptionLicenseCapability.Enum.CLOUD
               : SubscriptionLicenseCapability.Enum.NONE;
         return new SubscriptionLicenseCapability(val);
      }
   }

   /**
    * Maps ScaleOutModeCapability values to the names of the VMODL ScaleOutMode constants and back.
    */
   static class ScaleOutModeCapabilityVmodlConverter {
      static String toVmodl(ReplicationCapabilities caps) {
         // Switching on an enum throws NullPointerException if the capability value is null.
         // IMPOSSIBLE becomes a null string, and fromVmodl turns null back into IMPOSSIBLE, so
         // that value survives a round trip.
         switch (caps.capabilityValue(ScaleOutModeCapability.class)) {
            case IMPOSSIBLE:
               return null;

            case UNSUPPORTED:
               return com.vmware.vim.binding.hms.ReplicationCapabilities.ScaleOutMode.unsupported.name();

            case SUPPORTED:
               return com.vmware.vim.binding.hms.ReplicationCapabilities.ScaleOutMode.supported.name();

            case INCOMING:
               return com.vmware.vim.binding.hms.ReplicationCapabilities.ScaleOutMode.incoming.name();

            case OUTGOING:
               return com.vmware.vim.binding.hms.ReplicationCapabilities.ScaleOutMode.outgoing.name();
         }
         // Reached only if the enum gains a constant that is not handled above.
         throw new IllegalStateException("unknown cap value" + caps.capabilityValue(ScaleOutModeCapability.class));
      }

      static ScaleOutModeCapability fromVmodl(com.vmware.vim.binding.hms.ReplicationCapabilities vmodlCaps) {
         String mode = vmodlCaps.getScaleOutMode();
         if (mode == null) {
            // Returns the capability instance held by the enum constant instead of building a new
            // one.
            return ScaleOutModeCapability.Enum.IMPOSSIBLE.cap;
         }
         switch (mode) {
            case "supported":
               return ScaleOutModeCapability.Enum.SUPPORTED.cap;

            case "incoming":
               return ScaleOutModeCapability.Enum.INCOMING.cap;

            case "outgoing":
               return ScaleOutModeCapability.Enum.OUTGOING.cap;

            // String switches are case-sensitive, so any unrecognised text, such as "Supported",
            // falls through to UNSUPPORTED.
            case "unsupported":
            default:
               return ScaleOutModeCapability.Enum.UNSUPPORTED.cap;

         }
      }
   }

   /**
    * The map always holds exactly these four capabilities. An unset dsClusterTargetSupported or
    * hbrApplianceConfigurationSupported becomes false, never null.
    */
   private CapabilityMap capabilityMapFromVmodl(com.vmware.vim.binding.hms.ReplicationCapabilities vmodlCaps) {
      return new CapabilityMap(
              Arrays.asList(
                      SubscriptionLicenseVmodlConverter.fromVmodl(vmodlCaps),
                      ScaleOutModeCapabilityVmodlConverter.fromVmodl(vmodlCaps),
                      new DsClusterTargetCapability(
                              Boolean.valueOf(Boolean.TRUE.equals(vmodlCaps.getDsClusterTargetSupported()))),
                      new HbrApplianceConfigurationCapability(
                              Boolean.valueOf(Boolean.TRUE.equals(vmodlCaps.getHbrApplianceConfigurationSupported())))
              )
      );
   }

}
