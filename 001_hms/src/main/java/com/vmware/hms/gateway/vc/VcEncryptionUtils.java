/*
 * Works out, for one vCenter connection, whether VM encryption and encrypted replication can be
 * used and whether the keys of an encrypted VM, disk or group can be reached. Feature checks
 * compare the vCenter API version, read once at construction, against minimum VMODL versions,
 * while VM checks also read the VM's host and config through stubs from the same view. Key
 * provider ids are resolved to provider types by listing KMS clusters, and the result is kept in a
 * static cache that all instances share for ten minutes. The per-entity methods gather key ids,
 * require them all to use one provider type, and then decide accessibility from that type.
 */
package com.vmware.hms.gateway.vc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.gateway.VersionsUtils;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DatastoreFinder;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.encryption.KmipClusterInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcEncryptionUtils {
   private static final Logger LOG = LoggerFactory.getLogger(VcEncryptionUtils.class);
   /**
    * Service key looked up in the host's service list to tell whether the replication agent is
    * running; it also drives isLwdEncryptionSupported.
    */
   public static final String HBR_AGENT_SERVICE_NAME = "hbr-agent";
   /**
    * Compared by exact string equality with the vCenter product version, so only that precise
    * version string disables VM encryption.
    */
   private static final String VMCRYPT_UNSUPPORTED_CLOUD_VC_VERSION = "6.8.1";

   protected final VcServerView vcView;
   /**
    * Fetched once in the constructor; every version check below uses this snapshot, not a fresh
    * query.
    */
   protected final AboutInfo vcAboutInfo;
   /**
    * Maps a key provider id to the management type string reported for its KMS cluster. It is
    * static, so instances for different vCenters share entries keyed only by provider id. Only
    * successful lookups are stored, and entries expire ten minutes after being written, after
    * which the next lookup lists the clusters again.
    */
   private static final Cache<String, String> keyProviderTypeCache =
         CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();

   /**
    * Result of a key check: whether the keys can be used and which single provider type they
    * belong to, with null type meaning no keys or an unresolved provider.
    */
   public static class EncryptionKeyInfo {
      /**
       * Shared result for groups without encryption: accessible, with no provider type.
       */
      public static final EncryptionKeyInfo NO_ENCRYPTION = new EncryptionKeyInfo(true, null);
      public final boolean accessible;
      public final KeyProviderType keyProviderType;

      public EncryptionKeyInfo(boolean accessible, KeyProviderType keyProviderType) {
         this.accessible = accessible;
         this.keyProviderType = keyProviderType;
      }

      public boolean isVCenterKeyProvider() {
         if (KeyProviderType.vCenter == keyProviderType) {
            return true;
         }

         return false;
      }

      /**
       * True for either vCenter-managed or native providers; trust authority, unknown and null all
       * give false.
       */
      public boolean isVCenterOrNativeKeyProvider() {
         if (KeyProviderType.vCenter != keyProviderType && KeyProviderType.nativeProvider != keyProviderType) {
            return false;
         }

         return true;
      }
   }

   /**
    * Snapshot of encryption facts about one VM and its host, filled in by getVmEncryptionInfo.
    */
   public static class VmEncryptionInfo {
      public final boolean isLwdEncryptionSupported;
      public final boolean isHbrAgentServiceRunning;
      public final boolean isVmCryptSupported;
      public final boolean isEncrypted;
      public final String replicationNotSupportedReasons[];
      public final boolean isNativeKeyProviderSupported;
      public final KeyProviderType keyProviderType;
      public final boolean isIntegrityProtectionSupported;
      public final String encryptionKeyProviders[];

      public VmEncryptionInfo(
            boolean isHbrAgentServiceRunning,
            boolean isVmCryptSupported,
            boolean isEncrypted,
            String replicationNotSupportedReasons[],
            boolean isNativeKeyProviderSupported,
            KeyProviderType keyProviderType,
            boolean isIntegrityProtectionSupported,
            String encryptionKeyProviders[]
      ) {
         this.isHbrAgentServiceRunning = isHbrAgentServiceRunning;
         // The LWD flag has no separate check; it always mirrors whether the agent service is
         // running on the host.
         this.isLwdEncryptionSupported = isHbrAgentServiceRunning;
         this.isVmCryptSupported = isVmCryptSupported;
         this.isEncrypted = isEncrypted;
         this.replicationNotSupportedReasons = replicationNotSupportedReasons;
         this.isNativeKeyProviderSupported = isNativeKeyProviderSupported;
         this.keyProviderType = keyProviderType;
         this.isIntegrityProtectionSupported = isIntegrityProtectionSupported;
         this.encryptionKeyProviders = encryptionKeyProviders;
      }
   }

   /**
    * Reads the about info immediately, so the connection context must already be established when
    * this is built.
    */
   public VcEncryptionUtils(VcServerView vcView) {
      this.vcView = vcView;
      vcAboutInfo = vcView.getConnectionContext().getSic().getAbout();
   }

   /**
    * Logs a warning each time the local vCenter reports the blocked version, so callers that check
    * twice log twice.
    */
   private boolean isVmCryptUnsupported() {
      final boolean isVmCryptUnsupported = this.vcAboutInfo.getVersion().equals(VMCRYPT_UNSUPPORTED_CLOUD_VC_VERSION);
      if (isVmCryptUnsupported) {
         LOG.warn(new StringBuilder("Local VC '").append(this.vcAboutInfo.getName())
                  .append("' version (").append(this.vcAboutInfo.getVersion())
                  .append(") equals to cloud VC unsupported version (").append(VMCRYPT_UNSUPPORTED_CLOUD_VC_VERSION)
                  .append(").").toString());
      }

      return isVmCryptUnsupported;
   }

   /**
    * Two gates in order: the exact blocked version first, then API compatibility with the minimum
    * VMODL version for VM encryption. For example, the blocked version returns false without the
    * VMODL lookup ever happening.
    */
   public boolean isVmCryptSupported() {
      if (isVmCryptUnsupported()) {
         return false;
      }

      final VmodlVersion minVmcryptVmodlVersion =
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getMinVmcryptRefcntVmodlVersion());
      final boolean areVersionsCompatible =
            VersionsUtils.isVersionCompatible(minVmcryptVmodlVersion, this.vcAboutInfo.getApiVersion());
      if (!areVersionsCompatible) {
         LOG.warn(new StringBuilder("Local VC '").append(this.vcAboutInfo.getName())
                  .append("' version (").append(this.vcAboutInfo.getApiVersion())
                  .append(") is not compatible with minimal VMCrypt vmodl version (").append(minVmcryptVmodlVersion)
                  .append(").").toString());
      }
      return areVersionsCompatible;
   }

   /**
    * Same two gates as isVmCryptSupported, but against the key-status query minimum and without
    * logging; areEncryptionKeysAccessible uses it to decide whether a rejected query is an error.
    */
   public boolean isVmCryptQueryCryptoKeyStatusSupported() {
      if (isVmCryptUnsupported()) {
         return false;
      }

      final VmodlVersion minVmcryptVmodlVersion =
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getMinVmcryptQueryCryptoKeyStatusVmodlVersion());
      return VersionsUtils.isVersionCompatible(minVmcryptVmodlVersion, this.vcAboutInfo.getApiVersion());
   }

   /**
    * Gate for listKmsClusters; when false, provider types are assumed to be vCenter and the
    * provider list is empty.
    */
   public boolean isListKmsClustersSupported() {
      final VmodlVersion requiredMinVmodlVersion =
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getMinListKmsClustersVmodlVersion());
      return VersionsUtils.isVersionCompatible(requiredMinVmodlVersion, vcAboutInfo.getApiVersion());
   }

   public boolean isNativeKeyProviderSupported() {
      final VmodlVersion requiredMinVmodlVersion =
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getMinNativeKeyProviderVmodlVersion());
      return VersionsUtils.isVersionCompatible(requiredMinVmodlVersion, vcAboutInfo.getApiVersion());
   }

   public boolean isIntegrityProtectionSupported() {
      final VmodlVersion requiredMinVmodlVersion =
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getMinIntegrityProtectionVmodlVersion());
      return VersionsUtils.isVersionCompatible(requiredMinVmodlVersion, vcAboutInfo.getApiVersion());
   }

   /**
    * Builds a stub for the VM from its managed object id, then reads its runtime, config and
    * reference from vCenter.
    */
   public VmEncryptionInfo getVmEncryptionInfo(String vmMoId) {
      VirtualMachine vm = getVm(vmMoId);
      return getVmEncryptionInfo(vm.getRuntime(), vm.getConfig(), vm._getRef());
   }

   /**
    * The host comes from the VM's runtime, and the encrypted replication check uses that host's
    * API version, not vCenter's. VM encryption counts as supported only when both vCenter passes
    * isVmCryptSupported and the host passes this check. Provider-type lookups here may call
    * listKmsClusters on a cache miss.
    */
   public VmEncryptionInfo getVmEncryptionInfo(RuntimeInfo vmRuntime, ConfigInfo vmConfig, ManagedObjectReference vmRef) {
      final HostSystem host = vcView.createStub(HostSystem.class, vmRuntime.getHost());
      final VmodlVersion minEncryptedReplicationVersion =
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getMinEncryptedReplicationVmodlVersion());
      final com.vmware.vim.binding.vim.host.ConfigInfo hostConfig = host.getConfig();
      final boolean isEncryptedReplicationApiSupported = VersionsUtils.isVersionCompatible(minEncryptedReplicationVersion,
            hostConfig.getProduct().getApiVersion());

      if (!isEncryptedReplicationApiSupported) {
         LOG.warn(new StringBuilder("Encrypted replication API not supported, minimal encrypted ")
               .append("replication version expected: '").append(minEncryptedReplicationVersion)
               .append("', host '").append(host._getRef())
               .append("' API version is: '").append(hostConfig.getProduct().getApiVersion())
               .append(";.").toString());
      }

      final CryptoKeyId keyId = vmConfig.getKeyId();
      // An unencrypted VM has no key id, so its provider type stays null without a lookup.
      final KeyProviderType keyProviderType = keyId == null ? null : getKeyProviderType(keyId.getProviderId());

      return new VmEncryptionInfo(
            isHbrAgentServiceRunning(host),
            isVmCryptSupported() && isEncryptedReplicationApiSupported,
            isVmEncrypted(vmConfig, vmRef),
            getReplicationNotSupportedReasons(vmConfig, vmRef),
            isNativeKeyProviderSupported(),
            keyProviderType,
            isIntegrityProtectionSupported(),
            getEncryptionKeyProviders(vmConfig));
   }

   /**
    * The reference is tied to this vCenter's instance UUID so the stub resolves against the right
    * server.
    */
   private VirtualMachine getVm(String vmMoId) {
      return vcView.createStub(VirtualMachine.class, new MoRef(VirtualMachine.class, vmMoId,
            vcAboutInfo.getInstanceUuid()));
   }

   public boolean isVmEncrypted(String vmMoId) {
      return isVmEncrypted(getVm(vmMoId));
   }

   private static boolean isVmEncrypted(VirtualMachine vm) {
      return isVmEncrypted(vm.getConfig(), vm._getRef());
   }

   /**
    * A VM counts as encrypted only when its config exists and carries a key id; a null config
    * means not encrypted.
    */
   private static boolean isVmEncrypted(ConfigInfo vmConfig, ManagedObjectReference vmRef) {
      final boolean isVmEncrypted = vmConfig != null && vmConfig.getKeyId() != null;
      LOG.debug("VM '{}' is {}.", vmRef, isVmEncrypted ? "encrypted" : "not encrypted");
      return isVmEncrypted;
   }

   /**
    * Returns at most one reason, for VMs whose key comes from a trust authority provider;
    * otherwise an empty array, never null.
    */
   private String[] getReplicationNotSupportedReasons(ConfigInfo vmConfig, ManagedObjectReference vmRef) {
      if (isTrustAuthorityEncrypted(vmConfig, vmRef)) {
         return new String[] {
            ReplicationCapabilities.ReplicationNotSupportedReason.notSupportedTrustAuthorityEncryptedVm.name()};
      }
      return new String[] {};
   }

   /**
    * Turns a management type string into the enum. Null stays null, the vCenter and trust
    * authority names map to their types, the literal "nativeProvider" maps to native, and any
    * other string becomes unknown.
    */
   static KeyProviderType keyProviderTypeFromString(String type) {
      if (type == null) {
         return null;
      }

      if (KmipClusterInfo.KmsManagementType.vCenter.name().equals(type)) {
         return KeyProviderType.vCenter;
      }

      if (KmipClusterInfo.KmsManagementType.trustAuthority.name().equals(type)) {
         return KeyProviderType.trustAuthority;
      }

      if ("nativeProvider".equals(type)) {
         return KeyProviderType.nativeProvider;
      }

      return KeyProviderType.unknown;
   }

   /**
    * Resolves a provider's type in three steps: the shared cache, then an assumption of vCenter
    * when cluster listing is not supported, and finally a listKmsClusters call matched on cluster
    * id. A null provider or id, a null cluster list, or no matching cluster gives null, and none
    * of these are cached. For example, provider "kp1" whose cluster reports trustAuthority is
    * cached and returns trustAuthority, and a second call within ten minutes returns it from the
    * cache.
    */
   private KeyProviderType getKeyProviderType(KeyProviderId providerId) {
      if (providerId == null || providerId.getId() == null) {
         return null;
      }
      String type = keyProviderTypeCache.getIfPresent(providerId.getId());
      if (type != null) {
         return keyProviderTypeFromString(type);
      }

      String log = "fetch key provider {} type...{}";
      // The vCenter fallback is returned without being cached, so each call repeats the version
      // check.
      if (!isListKmsClustersSupported()) {
         LOG.debug(log, providerId, "SKIP (assuming vCenter)");
         return KeyProviderType.vCenter;
      }

      LOG.debug(log, providerId, "");
      final CryptoManagerKmip cryptoManager = getCryptoManager();
      final KmipClusterInfo[] kmsClusters = cryptoManager.listKmsClusters(null, null, null);

      if (kmsClusters == null) {
         return null;
      }

      // First cluster whose id equals the provider id; listing order decides if several match.
      final KmipClusterInfo cluseterInfo = Arrays.stream(kmsClusters)
            .filter(kmsCluster -> providerId.getId().equals(kmsCluster.clusterId.getId())).findFirst().orElse(null);
      if (cluseterInfo == null) {
         return null;
      }

      type = cluseterInfo.getManagementType();
      // Caches the raw string rather than the enum, so cache hits go back through
      // keyProviderTypeFromString.
      keyProviderTypeCache.put(providerId.getId(), type);
      LOG.debug(log, providerId, new StringBuilder("OK (").append(type).append(")").toString());

      return keyProviderTypeFromString(type);
   }

   /**
    * Collects distinct provider ids from the VM home key and from every encrypted disk. Disk
    * providers are gathered only when the home key has a provider, so an unencrypted VM always
    * yields an empty array. HashSet order means the array order is unspecified.
    */
   private String[] getEncryptionKeyProviders(ConfigInfo vmConfig) {
      final Set<String> encryptionKeyProviders = new HashSet<String>();
      final CryptoKeyId keyId = vmConfig.getKeyId();
      if (keyId != null && keyId.getProviderId() != null) {
         encryptionKeyProviders.add(keyId.getProviderId().getId());
         encryptionKeyProviders.addAll(getVirtualDisksEncryptionKeyProviders(vmConfig));
      }
      return encryptionKeyProviders.toArray(new String[0]);
   }

   private Set<String> getVirtualDisksEncryptionKeyProviders(ConfigInfo vmConfig) {
      final Set<String> result = new HashSet<String>();
      VirtualHardware vHardware = vmConfig.getHardware();
      VirtualDevice[] devices = vHardware.getDevice();
      for (int i = 0; i < devices.length; ++i) {
         if (devices[i] instanceof VirtualDisk) {
            VirtualDisk vDisk = (VirtualDisk) devices[i];
            // Disks without a crypto key are skipped; only encrypted disks contribute a provider.
            CryptoKeyId keyId = ConfigHelper.DiskUtils.getDiskCryptoKey(vDisk);
            if (keyId != null) {
               result.add(keyId.getProviderId().getId());
            }
         }
      }
      return result;
   }

   /**
    * Lists every KMS cluster known to vCenter as an id and type pair; unsupported listing or a
    * null result gives an empty array, never null.
    */
   public ReplicaManager.EncryptionKeyProvider[] getEncryptionKeyProviders() {
      if (!isListKmsClustersSupported()) {
         return new ReplicaManager.EncryptionKeyProvider[0];
      }

      final CryptoManagerKmip cryptoManager = getCryptoManager();
      final KmipClusterInfo[] kmsClusters = cryptoManager.listKmsClusters(null, null, null);

      if (kmsClusters == null) {
         return new ReplicaManager.EncryptionKeyProvider[0];
      }

      return Arrays.stream(kmsClusters).map(c -> {
         ReplicaManager.EncryptionKeyProvider encryptionKeyProvider = new ReplicaManager.EncryptionKeyProvider();
         encryptionKeyProvider.keyProviderId = c.getClusterId().getId();
         encryptionKeyProvider.keyProviderType = c.getManagementType();
         return encryptionKeyProvider;
      }).toArray(ReplicaManager.EncryptionKeyProvider[]::new);
   }

   /**
    * Looks up the disk descriptor file on its datastore and returns its encryption key id, or null
    * when the file is not reported as a VM disk or carries no encryption info.
    */
   public CryptoKeyId getVmDiskKey(DatastorePath datastorePath) {
      CryptoKeyId vmDiskKey = null;

      ManagedObjectReference dsRef = datastorePath.getDatastore();
      String path = datastorePath.getPath();
      String fileName = datastorePath.getFileName();

      // Formats only the directory part of the datastore path; the file name is passed to the
      // finder separately.
      String searchPath =
            PathHelper.formatDatastorePath(this.vcView.getConnectionContext().getVmomiClient(),
                  dsRef, path, null);

      DatastoreFinder datastoreFinder = new DatastoreFinder(this.vcView);
      DatastoreBrowser.VmDiskQuery vmDiskQuery = new DatastoreBrowser.VmDiskQuery();
      // Disk details are requested so that the returned VmDiskInfo can carry the encryption field
      // read below.
      vmDiskQuery.setDetails(new DatastoreBrowser.VmDiskQuery.Details(true, true, true, null, null, null, true));

      DatastoreBrowser.FileInfo fileInfo = null;
      // Any failure in the search, checked or not, is rethrown unchecked with the datastore path
      // in the message.
      try {
         fileInfo = datastoreFinder.getFile(dsRef, searchPath, fileName, vmDiskQuery,
               new DatastoreBrowser.FileInfo.Details(true, true, false, false));
      } catch (Exception e) {
         throw new RuntimeException("Error while searching " + datastorePath, e);
      }

      if (fileInfo != null && fileInfo instanceof DatastoreBrowser.VmDiskInfo) {
         DatastoreBrowser.VmDiskInfo diskInfo = (DatastoreBrowser.VmDiskInfo) fileInfo;
         DatastoreBrowser.VmDiskInfo.VmDiskEncryptionInfo encryptionInfo = diskInfo.getEncryption();
         if (encryptionInfo != null) {
            vmDiskKey = encryptionInfo.getKeyId();
         }
      }

      return vmDiskKey;
   }

   /**
    * Checks encryption first, so the key id read below is known to be non-null; a null provider
    * type means false.
    */
   private boolean isTrustAuthorityEncrypted(ConfigInfo vmConfig, ManagedObjectReference vmRef) {
      if (!isVmEncrypted(vmConfig, vmRef)) {
         return false;
      }
      KeyProviderId providerId = vmConfig.getKeyId().getProviderId();
      if (KeyProviderType.trustAuthority == getKeyProviderType(providerId)) {
         return true;
      }
      return false;
   }

   public boolean isHbrAgentServiceRunning(ManagedObjectReference hostRef) {
      return isHbrAgentServiceRunning(vcView.createStub(HostSystem.class, hostRef));
   }

   public boolean isHbrAgentServiceRunning(HostSystem host) {
      return isServiceRunningAtHost(host, HBR_AGENT_SERVICE_NAME);
   }

   /**
    * Reads the host's service system and asks VcGateway whether the named service is running; a
    * warning names the host when it is not.
    */
   private boolean isServiceRunningAtHost(HostSystem host, String serviceName) {
      ServiceSystem serviceSystem = vcView.createStub(ServiceSystem.class, host.getConfigManager().getServiceSystem());
      final boolean serviceRunning = VcGateway.isServiceRunning(serviceSystem.getServiceInfo(), serviceName);
      if (serviceRunning) {
         return true;
      }

      LOG.warn(new StringBuilder("Service '").append(serviceName)
            .append("' is not running on host '").append(host.getName()).append("'.").toString());

      return false;
   }

   /**
    * Stub for the crypto manager that the service instance content reports for this connection.
    */
   private CryptoManagerKmip getCryptoManager() {
      final ManagedObjectReference cmRef = vcView.getConnectionContext().getSic().getCryptoManager();
      return vcView.createStub(CryptoManagerKmip.class, cmRef);
   }

   private CryptoManagerKmip.CryptoKeyStatus[] queryCryptoKeyStatus(CryptoKeyId[] keyIds) {
      final int checkKeyBitMap = 0b00000001; // First bit should be set to 1 to check if the key is available
      return getCryptoManager().queryCryptoKeyStatus(keyIds, checkKeyBitMap);
   }

   /**
    * Unencrypted disks are accessible with no provider type, the same as NO_ENCRYPTION; encrypted
    * ones are checked as a single-key list.
    */
   public EncryptionKeyInfo getEncryptionKeyInfo(DiskEntity disk, boolean accessibilityCheck) {
      if (!disk.isEncrypted()) {
         return new EncryptionKeyInfo(true, null);
      }

      return getEncryptionKeysInfo(disk.toString(),
            Arrays.asList(cryptoKeyId(disk.getKeyId(), disk.getProviderKeyId())), accessibilityCheck);
   }

   /**
    * Non-VM-encryption groups return the shared NO_ENCRYPTION result; otherwise the keys come from
    * the group's first VM.
    */
   public EncryptionKeyInfo getEncryptionKeysInfo(GroupEntity entity, boolean accessibilityCheck) {
      if (!entity.isVmcrypt()) {
         return EncryptionKeyInfo.NO_ENCRYPTION;
      }

      final List<CryptoKeyId> keys = collectEncryptionKeys(entity);
      return getEncryptionKeysInfo(entity.toString(), keys, accessibilityCheck);
   }

   public EncryptionKeyInfo getEncryptionKeysInfo(List<DiskEntity> disks, boolean accessibilityCheck) {
      return getEncryptionKeysInfo("disks", toCryptoKeyIds(disks), accessibilityCheck);
   }

   /**
    * Decides accessibility by provider type after making sure all keys share one. An empty list,
    * or keys whose types resolve to null, gives not accessible with a null type. Mixed types throw
    * IllegalStateException from the validation step.
    */
   public EncryptionKeyInfo getEncryptionKeysInfo(String targetName, List<CryptoKeyId> keys, boolean accessibilityCheck) {
      final KeyProviderType keyProviderType = validateSingleKeyProviderTypeUsed(keys);
      if (keyProviderType == null) {
         return new EncryptionKeyInfo(false, null);
      }

      boolean accessible = false;
      switch (keyProviderType) {
         case vCenter:
            // vCenter keys are accessible only when the caller asks for the check and the
            // key-status query confirms them; without the check the result is false.
            accessible = !accessibilityCheck ? false : areEncryptionKeysAccessible(targetName, keys);
            break;
         case trustAuthority:
            // Treat as non accessible
            break;
         // Native provider keys are treated as accessible without querying.
         case nativeProvider:
            accessible = true;
            break;
         default:
            break;
      }
      return new EncryptionKeyInfo(accessible, keyProviderType);
   }

   /**
    * Queries all keys in one call and returns false if any reports unavailable, logging each one.
    * A missing availability flag counts as available because only Boolean.FALSE fails.
    */
   private boolean areEncryptionKeysAccessible(String targetName, List<CryptoKeyId> keys) {
      CryptoManagerKmip.CryptoKeyStatus[] states;
      try {
         states = queryCryptoKeyStatus(keys.toArray(new CryptoKeyId[keys.size()]));
         LOG.debug("queryCryptoKeyStatus for {} call OK", targetName);
      } catch (InvalidRequest t) {
         if (isVmCryptQueryCryptoKeyStatusSupported()) {
            throw t;
         }
         LOG.warn("Failed to queryCryptoKeyStatus for {}", targetName, t);
         return true;
      }

      boolean result = true;
      // Status entries are matched to keys by position, so a null or wrong-length result cannot be
      // paired and ends in IllegalStateException.
      if (states != null && states.length == keys.size()) {
         for (int i = 0, count = states.length; i < count; ++i) {
            if (Boolean.FALSE.equals(states[i].keyAvailable)) {
               LOG.error(states[i].keyId + " is not available");
               result = false;
            }
         }
      } else {
         throw new IllegalStateException("bad queryCryptoKeyStatus result: " + Arrays.toString(states));
      }
      return result;
   }

   /**
    * Uses only the first VM of the group and fails if the group has none. Included encrypted disk
    * keys come first, then the VM home key is appended.
    */
   private List<CryptoKeyId> collectEncryptionKeys(GroupEntity entity) {
      VirtualMachineEntity vm = entity.getVirtualMachines().get(0);
      List<CryptoKeyId> keys = toCryptoKeyIds(vm.getDisks());
      keys.add(cryptoKeyId(vm.getVmKey(), vm.getVmKeyProvider()));
      return keys;
   }

   /**
    * Skips excluded and unencrypted disks, so a group whose disks are all excluded contributes
    * only the VM key.
    */
   private List<CryptoKeyId> toCryptoKeyIds(List<DiskEntity> disks) {
      return disks.stream()
            .filter(disk -> !disk.isExcluded())
            .filter(DiskEntity::isEncrypted)
            .map(disk -> cryptoKeyId(disk.getKeyId(), disk.getProviderKeyId()))
            .collect(Collectors.toList());
   }

   /**
    * Resolves every key's provider type and throws if two non-null types differ. A key whose type
    * resolves to null is not compared; the next key's type takes its place. For example, keys
    * resolving to vCenter and vCenter give vCenter, while vCenter and nativeProvider throw.
    */
   private KeyProviderType validateSingleKeyProviderTypeUsed(List<CryptoKeyId> keys) {
      KeyProviderType keyProviderType = null;
      for (CryptoKeyId key : keys) {
         String keyProviderId = key.getProviderId().getId();
         KeyProviderType type = getKeyProviderType(new KeyProviderId(keyProviderId));
         if (keyProviderType == null) {
            keyProviderType = type;
            continue;
         }
         if (type != null && keyProviderType != type) {
            throw new IllegalStateException("found more then a single key provider type into: " + keys);
         }
      }
      return keyProviderType;
   }

   /**
    * A null provider id produces a key id without a provider object rather than one with a null
    * id.
    */
   public static CryptoKeyId cryptoKeyId(String keyId, String keyProviderId) {
      return new CryptoKeyId(keyId, keyProviderId == null ? null : new KeyProviderId(keyProviderId));
   }

}
