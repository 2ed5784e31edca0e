/*
 * Builds a ReplicationCapabilities from an HbrManager VM capability plus flags the caller supplies
 * for encryption, key provider, integrity protection, data sets and scale-out mode. A capability
 * carrying a fault is rejected before anything is built. A missing minimum RPO falls back to 15,
 * and the maximum RPO is always one day in minutes. Eight feature flags are always false. The
 * capability map starts from the defaults, with only the scale-out entry replaced by the caller's
 * value.
 */
package com.vmware.hms.replication.capabilities;

import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Converts HbrManager VM replication capabilities to ReplicationCapabilities
 */
public class HbrManagerCapabilitiesAdapter {

   /**
    * Fallback used when the HbrManager capability reports no minimum RPO.
    */
   private static final long HBR_PRE2015_MIN_RPO = 15;
   /**
    * One day in minutes, which is 1440.
    */
   private static final long MAX_RPO = TimeUnit.DAYS.toMinutes(1);

   public static ReplicationCapabilities adaptHbrVmCapability(
         HbrManager.VmReplicationCapability hbrVmCapability,
         boolean lwdEncryptionSupported,
         boolean vmCryptSupported,
         boolean vmEncrypted,
         String[] replicationNotSupportedReasons,
         boolean nativeKeyProviderSupported,
         KeyProviderType keyProviderType,
         boolean integrityProtectionSupported,
         boolean dataSetsReplicationSupported,
         ScaleOutModeCapability scaleOutMode) {

          // Any fault on the input aborts the conversion with InvalidArgument, so no capabilities
          // object is produced for a faulted VM.
          if (hbrVmCapability.getFault() != null) {
            throw new InvalidArgument("fault");
          }

          long minRpo = (hbrVmCapability.getMinRpo() != null)
                      ? hbrVmCapability.getMinRpo().longValue()
                      : HBR_PRE2015_MIN_RPO;

          // Copies every default capability value in the default map's iteration order. The entry
          // keyed by ScaleOutModeCapability is swapped for the scaleOutMode argument.
          List<Capability<?>> capsList =
                CapabilityUtils.DEFAULT_CAPABILITIES.map().entrySet()
                      .stream()
                      .map(entry -> entry.getKey() == ScaleOutModeCapability.class ? (Capability<?>)scaleOutMode : entry.getValue())
                      .collect(Collectors.toList());

          // The arguments are positional. The first three literal false values fill mpit,
          // replicatingVmConfig and supportReplicationPausedResumedEvents. The next five fill
          // auto-replicate new disks, preserve replica disks, optimized reprotect, NVMe
          // controllers and reconfigure VM disks. A null keyProviderType becomes a null
          // provider-type string.
          return new ReplicationCapabilities(
                hbrVmCapability.getSupportedQuiesceMode(),
                hbrVmCapability.isCompressionSupported(),
                hbrVmCapability.getMaxSupportedSourceDiskCapacity(),
                minRpo,
                MAX_RPO,
                false,
                false,
                false,
                lwdEncryptionSupported,
                vmCryptSupported,
                vmEncrypted,
                replicationNotSupportedReasons,
                false,
                false,
                false,
                false,
                false,
                nativeKeyProviderSupported,
                keyProviderType == null ? null : keyProviderType.name(),
                integrityProtectionSupported,
                dataSetsReplicationSupported,
                new Capability.CapabilityMap(capsList));
   }
}
