/* Stand-in for the replication server's generated API (hms): ReplicationCapabilities, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class ReplicationCapabilities {
   public boolean compressionSupported;
   public Boolean dataSetsReplicationSupported;
   public Boolean dsClusterTargetSupported;
   public Boolean hbrApplianceConfigurationSupported;
   public Boolean integrityProtectionSupported;
   public Boolean isVmEncrypted;
   public Boolean lwdEncryptionSupported;
   public long maxRpo;
   public long maxSourceDiskSizeBytesSupported;
   public long maxSupportedSourceDiskCapacity;
   public long minRpo;
   public boolean mpitSupported;
   public Boolean nativeKeyProviderSupported;
   public Boolean nvmeDiskControllersSupported;
   public Boolean optimizedReprotectSupported;
   public Boolean reconfigureVmDisksSupported;
   public boolean replicatingVmConfigSupported;
   public String[] replicationNotSupportedReasons;
   public String scaleOutMode;
   public String subscriptionLicense;
   public boolean supportReplicationPausedResumedEvents;
   public String supportedQuiesceMode;
   public Boolean supportsAutoReplicateNewDisks;
   public Boolean supportsPreserveReplicaDisksOnUnconfigure;
   public boolean unnamedFlag10;
   public boolean unnamedFlag8;
   public String unnamedValue19;
   public Boolean vmCryptSupported;
   public String vmEncryptionKeyProviderType;

   public ReplicationCapabilities() {
   }

   public ReplicationCapabilities(String supportedQuiesceMode, boolean compressionSupported, long maxSourceDiskSizeBytesSupported, long minRpo, long maxRpo, boolean mpitSupported, boolean replicatingVmConfigSupported, boolean unnamedFlag8, boolean supportReplicationPausedResumedEvents, boolean unnamedFlag10, Boolean lwdEncryptionSupported, Boolean vmCryptSupported, Boolean isVmEncrypted, String[] replicationNotSupportedReasons, Boolean supportsAutoReplicateNewDisks, Boolean supportsPreserveReplicaDisksOnUnconfigure, Boolean optimizedReprotectSupported, Boolean nvmeDiskControllersSupported, String unnamedValue19, Boolean reconfigureVmDisksSupported, Boolean nativeKeyProviderSupported, String vmEncryptionKeyProviderType, Boolean integrityProtectionSupported, Boolean dataSetsReplicationSupported, String scaleOutMode, String subscriptionLicense, Boolean dsClusterTargetSupported, Boolean hbrApplianceConfigurationSupported) {
      this.supportedQuiesceMode = supportedQuiesceMode;
      this.compressionSupported = compressionSupported;
      this.maxSourceDiskSizeBytesSupported = maxSourceDiskSizeBytesSupported;
      this.minRpo = minRpo;
      this.maxRpo = maxRpo;
      this.mpitSupported = mpitSupported;
      this.replicatingVmConfigSupported = replicatingVmConfigSupported;
      this.unnamedFlag8 = unnamedFlag8;
      this.supportReplicationPausedResumedEvents = supportReplicationPausedResumedEvents;
      this.unnamedFlag10 = unnamedFlag10;
      this.lwdEncryptionSupported = lwdEncryptionSupported;
      this.vmCryptSupported = vmCryptSupported;
      this.isVmEncrypted = isVmEncrypted;
      this.replicationNotSupportedReasons = replicationNotSupportedReasons;
      this.supportsAutoReplicateNewDisks = supportsAutoReplicateNewDisks;
      this.supportsPreserveReplicaDisksOnUnconfigure = supportsPreserveReplicaDisksOnUnconfigure;
      this.optimizedReprotectSupported = optimizedReprotectSupported;
      this.nvmeDiskControllersSupported = nvmeDiskControllersSupported;
      this.unnamedValue19 = unnamedValue19;
      this.reconfigureVmDisksSupported = reconfigureVmDisksSupported;
      this.nativeKeyProviderSupported = nativeKeyProviderSupported;
      this.vmEncryptionKeyProviderType = vmEncryptionKeyProviderType;
      this.integrityProtectionSupported = integrityProtectionSupported;
      this.dataSetsReplicationSupported = dataSetsReplicationSupported;
      this.scaleOutMode = scaleOutMode;
      this.subscriptionLicense = subscriptionLicense;
      this.dsClusterTargetSupported = dsClusterTargetSupported;
      this.hbrApplianceConfigurationSupported = hbrApplianceConfigurationSupported;
   }

   public boolean isCompressionSupported() {
      return compressionSupported;
   }
   public void setCompressionSupported(boolean compressionSupported) {
      this.compressionSupported = compressionSupported;
   }
   public Boolean getDataSetsReplicationSupported() {
      return dataSetsReplicationSupported;
   }
   public Boolean isDataSetsReplicationSupported() {
      return dataSetsReplicationSupported;
   }
   public void setDataSetsReplicationSupported(Boolean dataSetsReplicationSupported) {
      this.dataSetsReplicationSupported = dataSetsReplicationSupported;
   }
   public Boolean getDsClusterTargetSupported() {
      return dsClusterTargetSupported;
   }
   public Boolean isDsClusterTargetSupported() {
      return dsClusterTargetSupported;
   }
   public void setDsClusterTargetSupported(Boolean dsClusterTargetSupported) {
      this.dsClusterTargetSupported = dsClusterTargetSupported;
   }
   public Boolean getHbrApplianceConfigurationSupported() {
      return hbrApplianceConfigurationSupported;
   }
   public Boolean isHbrApplianceConfigurationSupported() {
      return hbrApplianceConfigurationSupported;
   }
   public void setHbrApplianceConfigurationSupported(Boolean hbrApplianceConfigurationSupported) {
      this.hbrApplianceConfigurationSupported = hbrApplianceConfigurationSupported;
   }
   public Boolean getIntegrityProtectionSupported() {
      return integrityProtectionSupported;
   }
   public Boolean isIntegrityProtectionSupported() {
      return integrityProtectionSupported;
   }
   public void setIntegrityProtectionSupported(Boolean integrityProtectionSupported) {
      this.integrityProtectionSupported = integrityProtectionSupported;
   }
   public Boolean getIsVmEncrypted() {
      return isVmEncrypted;
   }
   public Boolean isIsVmEncrypted() {
      return isVmEncrypted;
   }
   public void setIsVmEncrypted(Boolean isVmEncrypted) {
      this.isVmEncrypted = isVmEncrypted;
   }
   public Boolean getLwdEncryptionSupported() {
      return lwdEncryptionSupported;
   }
   public Boolean isLwdEncryptionSupported() {
      return lwdEncryptionSupported;
   }
   public void setLwdEncryptionSupported(Boolean lwdEncryptionSupported) {
      this.lwdEncryptionSupported = lwdEncryptionSupported;
   }
   public long getMaxRpo() {
      return maxRpo;
   }
   public void setMaxRpo(long maxRpo) {
      this.maxRpo = maxRpo;
   }
   public long getMaxSourceDiskSizeBytesSupported() {
      return maxSourceDiskSizeBytesSupported;
   }
   public void setMaxSourceDiskSizeBytesSupported(long maxSourceDiskSizeBytesSupported) {
      this.maxSourceDiskSizeBytesSupported = maxSourceDiskSizeBytesSupported;
   }
   public long getMaxSupportedSourceDiskCapacity() {
      return maxSupportedSourceDiskCapacity;
   }
   public void setMaxSupportedSourceDiskCapacity(long maxSupportedSourceDiskCapacity) {
      this.maxSupportedSourceDiskCapacity = maxSupportedSourceDiskCapacity;
   }
   public long getMinRpo() {
      return minRpo;
   }
   public void setMinRpo(long minRpo) {
      this.minRpo = minRpo;
   }
   public boolean isMpitSupported() {
      return mpitSupported;
   }
   public void setMpitSupported(boolean mpitSupported) {
      this.mpitSupported = mpitSupported;
   }
   public Boolean getNativeKeyProviderSupported() {
      return nativeKeyProviderSupported;
   }
   public Boolean isNativeKeyProviderSupported() {
      return nativeKeyProviderSupported;
   }
   public void setNativeKeyProviderSupported(Boolean nativeKeyProviderSupported) {
      this.nativeKeyProviderSupported = nativeKeyProviderSupported;
   }
   public Boolean getNvmeDiskControllersSupported() {
      return nvmeDiskControllersSupported;
   }
   public Boolean isNvmeDiskControllersSupported() {
      return nvmeDiskControllersSupported;
   }
   public void setNvmeDiskControllersSupported(Boolean nvmeDiskControllersSupported) {
      this.nvmeDiskControllersSupported = nvmeDiskControllersSupported;
   }
   public Boolean getOptimizedReprotectSupported() {
      return optimizedReprotectSupported;
   }
   public Boolean isOptimizedReprotectSupported() {
      return optimizedReprotectSupported;
   }
   public void setOptimizedReprotectSupported(Boolean optimizedReprotectSupported) {
      this.optimizedReprotectSupported = optimizedReprotectSupported;
   }
   public Boolean getReconfigureVmDisksSupported() {
      return reconfigureVmDisksSupported;
   }
   public Boolean isReconfigureVmDisksSupported() {
      return reconfigureVmDisksSupported;
   }
   public void setReconfigureVmDisksSupported(Boolean reconfigureVmDisksSupported) {
      this.reconfigureVmDisksSupported = reconfigureVmDisksSupported;
   }
   public boolean isReplicatingVmConfigSupported() {
      return replicatingVmConfigSupported;
   }
   public void setReplicatingVmConfigSupported(boolean replicatingVmConfigSupported) {
      this.replicatingVmConfigSupported = replicatingVmConfigSupported;
   }
   public String[] getReplicationNotSupportedReasons() {
      return replicationNotSupportedReasons;
   }
   public void setReplicationNotSupportedReasons(String[] replicationNotSupportedReasons) {
      this.replicationNotSupportedReasons = replicationNotSupportedReasons;
   }
   public String getScaleOutMode() {
      return scaleOutMode;
   }
   public void setScaleOutMode(String scaleOutMode) {
      this.scaleOutMode = scaleOutMode;
   }
   public String getSubscriptionLicense() {
      return subscriptionLicense;
   }
   public void setSubscriptionLicense(String subscriptionLicense) {
      this.subscriptionLicense = subscriptionLicense;
   }
   public boolean isSupportReplicationPausedResumedEvents() {
      return supportReplicationPausedResumedEvents;
   }
   public void setSupportReplicationPausedResumedEvents(boolean supportReplicationPausedResumedEvents) {
      this.supportReplicationPausedResumedEvents = supportReplicationPausedResumedEvents;
   }
   public String getSupportedQuiesceMode() {
      return supportedQuiesceMode;
   }
   public void setSupportedQuiesceMode(String supportedQuiesceMode) {
      this.supportedQuiesceMode = supportedQuiesceMode;
   }
   public Boolean getSupportsAutoReplicateNewDisks() {
      return supportsAutoReplicateNewDisks;
   }
   public Boolean isSupportsAutoReplicateNewDisks() {
      return supportsAutoReplicateNewDisks;
   }
   public void setSupportsAutoReplicateNewDisks(Boolean supportsAutoReplicateNewDisks) {
      this.supportsAutoReplicateNewDisks = supportsAutoReplicateNewDisks;
   }
   public Boolean getSupportsPreserveReplicaDisksOnUnconfigure() {
      return supportsPreserveReplicaDisksOnUnconfigure;
   }
   public Boolean isSupportsPreserveReplicaDisksOnUnconfigure() {
      return supportsPreserveReplicaDisksOnUnconfigure;
   }
   public void setSupportsPreserveReplicaDisksOnUnconfigure(Boolean supportsPreserveReplicaDisksOnUnconfigure) {
      this.supportsPreserveReplicaDisksOnUnconfigure = supportsPreserveReplicaDisksOnUnconfigure;
   }
   public boolean isUnnamedFlag10() {
      return unnamedFlag10;
   }
   public void setUnnamedFlag10(boolean unnamedFlag10) {
      this.unnamedFlag10 = unnamedFlag10;
   }
   public boolean isUnnamedFlag8() {
      return unnamedFlag8;
   }
   public void setUnnamedFlag8(boolean unnamedFlag8) {
      this.unnamedFlag8 = unnamedFlag8;
   }
   public String getUnnamedValue19() {
      return unnamedValue19;
   }
   public void setUnnamedValue19(String unnamedValue19) {
      this.unnamedValue19 = unnamedValue19;
   }
   public Boolean getVmCryptSupported() {
      return vmCryptSupported;
   }
   public Boolean isVmCryptSupported() {
      return vmCryptSupported;
   }
   public void setVmCryptSupported(Boolean vmCryptSupported) {
      this.vmCryptSupported = vmCryptSupported;
   }
   public String getVmEncryptionKeyProviderType() {
      return vmEncryptionKeyProviderType;
   }
   public void setVmEncryptionKeyProviderType(String vmEncryptionKeyProviderType) {
      this.vmEncryptionKeyProviderType = vmEncryptionKeyProviderType;
   }

   public static enum ReplicationNotSupportedReason {
      notSupportedTrustAuthorityEncryptedVm;
   }

   public static enum ScaleOutMode {
      incoming, outgoing, supported, unsupported;
   }

   public static enum SubscriptionLicense {
      cloud, none;
   }
}
