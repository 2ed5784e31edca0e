/*
 * Holds one set of replication capabilities: quiesce mode, disk size limit, RPO bounds, a row of
 * feature flags and a map of typed capabilities keyed by class. All values come in through one
 * positional constructor and are read back through getters, with no validation. The only derived
 * values are the minimum RPOs, where the non-scale-out minimum is raised to at least 5. capability
 * and capabilityValue look entries up in the resolved map by capability class and cast the result
 * to the type the caller asks for. toString prints every field, one per line.
 */
package com.vmware.hms.replication.capabilities;

import java.util.Arrays;

public class ReplicationCapabilities {

   private final String quiesceMode;
   private final boolean compression;
   private final long maxSourceDiskSizeBytes;
   /**
    * Raw minimum RPO as given. Scale-out callers get it unchanged, and non-scale-out callers get
    * it raised to at least 5.
    */
   private final long minRpo;
   private final long maxRpo;
   private final boolean mpit;
   private final boolean replicatingVmConfig;
   private final boolean supportReplicationPausedResumedEvents;
   private final boolean lwdEncryptionSupported;
   private final boolean vmCryptSupported;
   private final boolean vmEncrypted;
   /**
    * Stored and returned without copying, so the constructor's caller, getter callers and this
    * object all share one array.
    */
   private final String[] replicationNotSupportedReasons;
   private final boolean supportsAutoReplicateNewDisks;
   private final boolean supportsPreserveReplicaDisksOnUnconfigure;
   private final boolean optimizedReprotectSupported;
   private final boolean nvmeDiskControllersSupported;
   private final boolean reconfigureVmDisksSupported;
   private final boolean nativeKeyProviderSupported;
   /**
    * Key provider type name, or null when the adapter got no provider type.
    */
   private final String vmEncryptionKeyProviderType;
   private final boolean integrityProtectionSupported;
   private final boolean dataSetsReplicationSupported;
   /**
    * Package-private map of capabilities keyed by capability class; capability and capabilityValue
    * read from it.
    */
   final Capability.CapabilityMap resolvedCaps;

   /**
    * Many adjacent booleans make argument order the only thing linking a value to its field. A
    * swapped pair compiles but silently reports the wrong feature.
    */
   public ReplicationCapabilities(
         String quiesceMode,
         boolean compression,
         long maxSourceDiskSizeBytes,
         long minRpo,
         long maxRpo,
         boolean mpit,
         boolean replicatingVmConfig,
         boolean supportReplicationPausedResumedEvents,
         boolean lwdEncryptionSupported,
         boolean vmCryptSupported,
         boolean vmEncrypted,
         String[] replicationNotSupportedReasons,
         boolean supportsAutoReplicateNewDisks,
         boolean supportsPreserveReplicaDisksOnUnconfigure,
         boolean optimizedReprotectSupported,
         boolean nvmeDiskControllersSupported,
         boolean reconfigureVmDisksSupported,
         boolean nativeKeyProviderSupported,
         String vmEncryptionKeyProviderType,
         boolean integrityProtectionSupported,
         boolean dataSetsReplicationSupported,
         Capability.CapabilityMap caps
         ) {
      this.quiesceMode = quiesceMode;
      this.compression = compression;
      this.maxSourceDiskSizeBytes = maxSourceDiskSizeBytes;
      this.minRpo = minRpo;
      this.maxRpo = maxRpo;
      this.mpit = mpit;
      this.replicatingVmConfig = replicatingVmConfig;
      this.supportReplicationPausedResumedEvents = supportReplicationPausedResumedEvents;
      this.lwdEncryptionSupported = lwdEncryptionSupported;
      this.vmCryptSupported = vmCryptSupported;
      this.vmEncrypted = vmEncrypted;
      this.replicationNotSupportedReasons = replicationNotSupportedReasons;
      this.supportsAutoReplicateNewDisks = supportsAutoReplicateNewDisks;
      this.supportsPreserveReplicaDisksOnUnconfigure = supportsPreserveReplicaDisksOnUnconfigure;
      this.optimizedReprotectSupported = optimizedReprotectSupported;
      this.nvmeDiskControllersSupported = nvmeDiskControllersSupported;
      this.reconfigureVmDisksSupported = reconfigureVmDisksSupported;
      this.nativeKeyProviderSupported = nativeKeyProviderSupported;
      this.vmEncryptionKeyProviderType = vmEncryptionKeyProviderType;
      this.integrityProtectionSupported = integrityProtectionSupported;
      this.dataSetsReplicationSupported = dataSetsReplicationSupported;
      this.resolvedCaps = caps;
   }

   public String getQuiesceModeSupported() {
      return quiesceMode;
   }

   public boolean isCompressionSupported() {
      return compression;
   }

   public long getMaxSourceDiskSizeBytesSupported() {
      return maxSourceDiskSizeBytes;
   }

   /**
    * Returns minRpo with no lower bound, so a reported 1 stays 1.
    */
   public long getMinRpoScaleOut() {
      return minRpo;
   }

   /**
    * Enforces a floor of 5: a minRpo of 1 gives 5, while 15 gives 15.
    */
   public long getMinRpoNonScaleOut() {
      return Math.max(minRpo, 5);
   }

   /**
    * Selects the scale-out or non-scale-out minimum, so the two differ only when minRpo is below
    * 5.
    */
   public long getMinRpo(boolean isScaleOut) {
      return isScaleOut ? getMinRpoScaleOut() : getMinRpoNonScaleOut();
   }

   public long getMaxRpo() {
      return maxRpo;
   }

   public boolean isMpitSupported() {
      return mpit;
   }

   public boolean isReplicatingVmConfigSupported() {
      return replicatingVmConfig;
   }

   public boolean isSupportReplicationPausedResumedEvents() {
      return supportReplicationPausedResumedEvents;
   }

   public boolean isLwdEncryptionSupported() {
      return lwdEncryptionSupported;
   }

   public boolean isVmCryptSupported() {
      return vmCryptSupported;
   }

   public boolean isVmEncrypted() {
      return vmEncrypted;
   }

   public String[] getReplicationNotSupportedReasons() {
      return replicationNotSupportedReasons;
   }

   public boolean isSupportsAutoReplicateNewDisks() {
      return supportsAutoReplicateNewDisks;
   }

   public boolean isSupportsPreserveReplicaDisksOnUnconfigure() {
      return supportsPreserveReplicaDisksOnUnconfigure;
   }

   public boolean isOptimizedReprotectSupported() {
      return optimizedReprotectSupported;
   }

   public boolean isNvmeDiskControllersSupported() {
      return nvmeDiskControllersSupported;
   }

   public boolean isReconfigureVmDisksSupported() {
      return reconfigureVmDisksSupported;
   }

   public boolean isNativeKeyProviderSupported() {
      return nativeKeyProviderSupported;
   }

   public String getVmEncryptionKeyProviderType() {
      return vmEncryptionKeyProviderType;
   }

   public boolean isIntegrityProtectionSupported() {
      return integrityProtectionSupported;
   }

   public boolean isDataSetsReplicationSupported() {
      return dataSetsReplicationSupported;
   }

   /**
    * The cast is unchecked, so the caller's requested class decides the returned type. A mismatch
    * surfaces as a ClassCastException where the result is used.
    */
   public <T, X extends Capability<T>> X capability(Class<X> clazz) {
      return resolvedCaps.get(clazz);
   }

   /**
    * Reads value() through a raw Capability. T is inferred from the call site and only checked by
    * a cast there after erasure.
    */
   public <T, X extends Capability<T>> T capabilityValue(Class<X> clazz) {
      return (T) ((Capability) resolvedCaps.get(clazz)).value();
   }

   /**
    * Output starts with the class name and "[" and puts each field on its own line. The reasons
    * array is printed through Arrays.toString and the capability map through its own toString.
    */
   @Override
   public String toString() {
      return new StringBuilder(getClass().getName())
            .append("[")
            .append("quiesceMode: ").append(quiesceMode).append("\n")
            .append("compression: ").append(compression).append("\n")
            .append("maxSourceDiskSizeBytes: ").append(maxSourceDiskSizeBytes).append("\n")
            .append("minRpo: ").append(minRpo).append("\n")
            .append("maxRpo: ").append(maxRpo).append("\n")
            .append("mpit: ").append(mpit).append("\n")
            .append("replicatingVmConfig: ").append(replicatingVmConfig).append("\n")
            .append("supportReplicationPausedResumedEvents: ").append(supportReplicationPausedResumedEvents).append("\n")
            .append("lwdEncryptionSupported: ").append(lwdEncryptionSupported).append("\n")
            .append("vmCryptSupported: ").append(vmCryptSupported).append("\n")
            .append("vmEncrypted: ").append(vmEncrypted).append("\n")
            .append("replicationNotSupportedReasons: ").append(Arrays.toString(replicationNotSupportedReasons)).append("\n")
            .append("supportsAutoReplicateNewDisks: ").append(supportsAutoReplicateNewDisks).append("\n")
            .append("supportsPreserveReplicaDisksOnUnconfigure: ").append(supportsPreserveReplicaDisksOnUnconfigure).append("\n")
            .append("optimizedReprotectSupported: ").append(optimizedReprotectSupported).append("\n")
            .append("nvmeDiskControllersSupported: ").append(nvmeDiskControllersSupported).append("\n")
            .append("reconfigureVmDisksSupported: ").append(reconfigureVmDisksSupported).append("\n")
            .append("nativeKeyProviderSupported: ").append(nativeKeyProviderSupported).append("\n")
            .append("vmEncryptionKeyProviderType: ").append(vmEncryptionKeyProviderType).append("\n")
            .append("integrityProtectionSupported: ").append(integrityProtectionSupported).append("\n")
            .append("dataSetsReplicationSupported: ").append(dataSetsReplicationSupported).append("\n")
            .append("resolvedCaps: ").append(resolvedCaps).append("\n")
            .append("]")
            .toString();
   }

}
