/*
 * Works out what replication features this site supports, and what a pair of sites or a single VM
 * on that pair can use. Local capabilities start from a fixed set of defaults; VMCrypt and
 * data-set support are also checked against the admin VC gateway, once each, and cached. Pairing
 * then joins local and remote sets: booleans are ANDed, size and max RPO take the minimum, min RPO
 * takes the maximum. The per-VM merge narrows the pairing result again and checks whether the peer
 * site has an encrypted VM's key providers. Pluggable capability providers are resolved through
 * CapabilityUtils and carried along as a resolved map.
 */
package com.vmware.hms.replication.capabilities;

import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.scaleout.SubscriptionLicenseCache;
import com.vmware.vim.binding.hms.ReplicaManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of {@link ReplicationCapabilitiesResolver}.
 *
 */
public class ReplicationCapabilitiesResolverImpl
   implements ReplicationCapabilitiesResolver {

   /**
    * Quiesce modes ranked by precedence. A higher precedence number means a weaker mode, so
    * application is the strongest and none the weakest.
    */
   public enum QuiesceModeCaps {

      application(10),
      filesystem(20),
      none(30);

      private final int precedence;

      QuiesceModeCaps(final int precedence) {
         this.precedence = precedence;
      }

      public int getPrecedence() {
         return this.precedence;
      }

      /**
       * Returns the operand with the larger precedence number, which is the weaker mode both sides
       * can honour. On a tie it returns modeCapsA.
       */
      public static QuiesceModeCaps minModeCaps(final QuiesceModeCaps modeCapsA,
            final QuiesceModeCaps modeCapsB) {
         if (modeCapsB.getPrecedence() > modeCapsA.getPrecedence()) {
            return modeCapsB;
         } else {
            return modeCapsA;
         }
      }

      /**
       * Compares modes given by enum name. Any name that is not a constant is read as application,
       * the strongest mode, so it never weakens the result. For example, ("filesystem",
       * "application") gives "filesystem" (20 > 10), and ("bogus", "none") gives "none". Only
       * IllegalArgumentException is caught, so names must be non-null.
       */
      public static String minMode(final String modeA, final String modeB) {
         QuiesceModeCaps modeCapsA;
         try {
            modeCapsA = QuiesceModeCaps.valueOf(modeA);
         } catch (final IllegalArgumentException ex) {
            modeCapsA = application;
         }
         QuiesceModeCaps modeCapsB;
         try {
            modeCapsB = QuiesceModeCaps.valueOf(modeB);
         } catch (final IllegalArgumentException ex) {
            modeCapsB = application;
         }
         return minModeCaps(modeCapsA, modeCapsB).name();
      }
   }

   private static final Logger LOG = LoggerFactory.getLogger(ReplicationCapabilitiesResolverImpl.class);

   /**
    * Defaults used by the no-arg and provider-list constructors through staticDefaultCaps.
    */
   protected static final String DEF_QUIESCE_MODE = QuiesceModeCaps.application.name();
   protected static final long DEF_MAX_DISK_SIZE_BYTES = 62L * 1024 * 1024 * (1 << 20); // 62 TiB
   protected static final long DEF_MIN_RPO_NON_SCALE_OUT = 5L; // minutes
   protected static final long DEF_MAX_RPO = 24 * 60L; // minutes
   protected static final boolean DEF_COMPRESSION = false;
   protected static final boolean DEF_MPIT = true;
   protected static final boolean DEF_REPLICATE_VM_CONFIG = true;
   protected static final boolean DEF_REPLICATION_PAUSED_RESUMED_EVENTS_SUPPORT = true;
   protected static final boolean DEF_LWD_ENCRYPTION_SUPPORTED = true;
   protected static final boolean DEF_VMCRYPT_SUPPORTED = true;
   protected static final boolean DEF_IS_VM_ENCRYPTED = false;
   protected static final String[] DEF_REPLICATION_NOT_SUPPORTED_REASONS = null;
   protected static final boolean DEF_SUPPORTS_AUTO_REPLICATE_NEW_DISKS = true;
   protected static final boolean DEF_SUPPORTS_PRESERVE_REPLICA_DISKS_ON_UNCONFIGURE = true;
   protected static final boolean DEF_OPTIMIZED_REPROTECT_SUPPORTED = true;
   protected static final boolean DEF_NVME_DISK_CONTROLLERS_SUPPORTED = true;
   protected static final boolean DEF_DS_CLUSTER_AS_TARGET_SUPPORTED = true;
   protected static final boolean DEF_RECONFIGURE_VM_DISKS_SUPPORTED = true;
   protected static final boolean DEF_NATIVE_KEY_PROVIDER_SUPPORTED = true;
   protected static final String DEF_VM_ENCRYPTION_KEY_PROVIDER_TYPE = null;
   protected static final boolean DEF_INTEGRITY_PROTECTION_SUPPORTED = true;
   protected static final boolean DEF_DATASETS_REPLICATION_SUPPORTED = true;
   protected final ReplicationCapabilities defaultCaps;
   /**
    * Built once per class. The positional argument order must match the ReplicationCapabilities
    * constructor exactly, because most arguments are booleans and a swap would still compile.
    */
   protected static final ReplicationCapabilities staticDefaultCaps = new ReplicationCapabilities(
            DEF_QUIESCE_MODE, DEF_COMPRESSION, DEF_MAX_DISK_SIZE_BYTES, DEF_MIN_RPO_NON_SCALE_OUT,
            DEF_MAX_RPO, DEF_MPIT, DEF_REPLICATE_VM_CONFIG,
            DEF_REPLICATION_PAUSED_RESUMED_EVENTS_SUPPORT, DEF_LWD_ENCRYPTION_SUPPORTED,
            DEF_VMCRYPT_SUPPORTED, DEF_IS_VM_ENCRYPTED, DEF_REPLICATION_NOT_SUPPORTED_REASONS,
            DEF_SUPPORTS_AUTO_REPLICATE_NEW_DISKS, DEF_SUPPORTS_PRESERVE_REPLICA_DISKS_ON_UNCONFIGURE,
            DEF_OPTIMIZED_REPROTECT_SUPPORTED, DEF_NVME_DISK_CONTROLLERS_SUPPORTED,
            DEF_RECONFIGURE_VM_DISKS_SUPPORTED,
            DEF_NATIVE_KEY_PROVIDER_SUPPORTED, DEF_VM_ENCRYPTION_KEY_PROVIDER_TYPE,
            DEF_INTEGRITY_PROTECTION_SUPPORTED, DEF_DATASETS_REPLICATION_SUPPORTED,
            CapabilityUtils.DEFAULT_CAPABILITIES);


   /**
    * May be null, as it is for both convenience constructors. In that case isVrNextLicensePresent
    * reports false.
    */
   private SubscriptionLicenseCache subscriptionLicensePresentCache;

   /**
    * Names of all known quiesce modes.
    */
   protected final Set<String> KNOWN_QUIESCE_VALUES;

   /**
    * Set in the constructor to the constant with the lowest precedence number, which with the
    * current constants is application.
    */
   protected final QuiesceModeCaps MAX_QUIESCE_MODE;

   @Autowired
   private ServerRegistryHms serverRegistry;

   /**
    * Lazy cache for the VC gateway answer. null means it has not been asked yet.
    */
   private volatile Boolean isVmCryptSupported;

   private volatile Boolean isDataSetsReplicationSupported;

   /**
    * Wraps the provider list given to the constructor. CapabilityUtils uses it to compute the
    * local resolved capability map on every getLocalCapabilities call.
    */
   private final CapabilityProvider.CapabilityProviderMap capProviders;

   /**
    * Constructor with default capabilities and no capability providers; skips validation.
    */
   public ReplicationCapabilitiesResolverImpl() {
      // Passing false skips CapabilityUtils.validateCapProviders, so an empty provider list is
      // accepted without checks.
      this(staticDefaultCaps, null, Collections.emptyList(), false);
   }

   /**
    * Constructor with customizable capabilities.
    *
    * @param capProviders
    *           capability providers
    */
   public ReplicationCapabilitiesResolverImpl(final List<CapabilityProvider<?>> capProviders) {
      // Validation is on here, so a provider list that fails CapabilityUtils.validateCapProviders
      // fails construction.
      this(staticDefaultCaps, null, capProviders, true);
   }

   /**
    * Fills the quiesce lookup fields, stores the defaults, and warns when either default
    * encryption capability is false. It then wraps the providers and, only if validate is true,
    * checks them. defaultCapabilities must be non-null because its getters are called straight
    * away.
    */
   public ReplicationCapabilitiesResolverImpl(final ReplicationCapabilities defaultCapabilities,
         final SubscriptionLicenseCache subscriptionLicensePresentCache,
         final List<CapabilityProvider<?>> capProviders, final boolean validate) {
      // Scans every constant and keeps the one with the smallest precedence number. It starts from
      // application, so that is the result unless a constant with a lower number is added.
      QuiesceModeCaps maxQuiesceMode = QuiesceModeCaps.application;
      final Set<String> quiesceValues = new HashSet<>();
      for (final QuiesceModeCaps value : QuiesceModeCaps.values()) {
         final String stringValue = value.toString();
         quiesceValues.add(stringValue);
         if (value.getPrecedence() < maxQuiesceMode.getPrecedence()) {
            maxQuiesceMode = value;
         }
      }
      this.KNOWN_QUIESCE_VALUES = quiesceValues;
      this.MAX_QUIESCE_MODE = maxQuiesceMode;
      this.defaultCaps = defaultCapabilities;
      // The warning lists whichever of LWDS and VMCrypt is disabled, joined by a comma when both
      // are.
      if (!this.defaultCaps.isLwdEncryptionSupported() || !this.defaultCaps.isVmCryptSupported()) {
         final boolean both = (!this.defaultCaps.isLwdEncryptionSupported() && !this.defaultCaps.isVmCryptSupported());
         LOG.warn("Default encryption capabilit" + (both ? "ies are " : "y is ") + " set to 'false': "
                  + (!this.defaultCaps.isLwdEncryptionSupported() ? "LWDS" : "") + (both ? ", " : "")
                  + (!this.defaultCaps.isVmCryptSupported() ? "VMCrypt" : "") + ".");
      }
      this.subscriptionLicensePresentCache = subscriptionLicensePresentCache;
      this.capProviders = new CapabilityProvider.CapabilityProviderMap(capProviders);
      LOG.info("defaultCaps: {}", defaultCapabilities);
      LOG.info("capProviders: {}", capProviders);
      if (validate) {
         CapabilityUtils.validateCapProviders(this.capProviders);
      }
   }

   /**
    * The first call asks the admin VC gateway and stores the answer in the volatile field, so
    * later calls skip the remote query. Threads that race on the first call may each query; the
    * last write wins. serverRegistry is field-injected, so this must not run before injection.
    */
   private boolean isVmCryptSupported() {
      Boolean result = this.isVmCryptSupported;
      if (result != null) {
         return result;
      }
      result = serverRegistry.getAdminVcGateway().getEncryptionUtils().isVmCryptSupported();
      this.isVmCryptSupported = result;
      return result;
   }

   /**
    * Same lazy caching as isVmCryptSupported, for the gateway's data-set replication flag.
    */
   private boolean isDataSetsReplicationSupported() {
      Boolean result = this.isDataSetsReplicationSupported;
      if (result != null) {
         return result;
      }
      result = serverRegistry.getAdminVcGateway().isDataSetsReplicationSupported();
      this.isDataSetsReplicationSupported = result;
      return result;
   }

   /**
    * Returns true only when a cache exists and it reports exactly Boolean.TRUE. A null or FALSE
    * answer both give false.
    */
   private Boolean isVrNextLicensePresent() {
      if (subscriptionLicensePresentCache == null) {
         return false;
      } else {
         if (Boolean.TRUE.equals(subscriptionLicensePresentCache.isLicensePresent())) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Copies the defaults except for two flags. VMCrypt and data-set support also need the live
    * gateway check, and because && short-circuits, the gateway is only queried when the default is
    * true. The provider-resolved map is recomputed on every call.
    */
   @Override
   public ReplicationCapabilities getLocalCapabilities() {

      final Capability.CapabilityMap resolvedCaps = CapabilityUtils.computeLocalCapabilities(
               this.capProviders);

      // The positional order must match the ReplicationCapabilities constructor, the same as
      // staticDefaultCaps.
      return new ReplicationCapabilities(this.defaultCaps.getQuiesceModeSupported(),
               this.defaultCaps.isCompressionSupported(),
               this.defaultCaps.getMaxSourceDiskSizeBytesSupported(),
               this.defaultCaps.getMinRpoScaleOut(), this.defaultCaps.getMaxRpo(),
               this.defaultCaps.isMpitSupported(), this.defaultCaps.isReplicatingVmConfigSupported(),
               this.defaultCaps.isSupportReplicationPausedResumedEvents(),
               this.defaultCaps.isLwdEncryptionSupported(),
               this.defaultCaps.isVmCryptSupported() && this.isVmCryptSupported(),
               this.defaultCaps.isVmEncrypted(),
               this.defaultCaps.getReplicationNotSupportedReasons(),
               this.defaultCaps.isSupportsAutoReplicateNewDisks(),
               this.defaultCaps.isSupportsPreserveReplicaDisksOnUnconfigure(),
               this.defaultCaps.isOptimizedReprotectSupported(),
               this.defaultCaps.isNvmeDiskControllersSupported(),
               this.defaultCaps.isReconfigureVmDisksSupported(),
               this.defaultCaps.isNativeKeyProviderSupported(),
               this.defaultCaps.getVmEncryptionKeyProviderType(),
               this.defaultCaps.isIntegrityProtectionSupported(),
               this.defaultCaps.isDataSetsReplicationSupported()
               && this.isDataSetsReplicationSupported(),
               resolvedCaps);
   }

   /**
    * Local capabilities are recomputed on each call, so the cached gateway flags and the current
    * provider results are used. They are then merged with local as source and remote as target.
    */
   @Override
   public ReplicationCapabilities getPairCapabilities(final ReplicationCapabilities remoteCaps,
            final CapabilityContext ctx) {
      final ReplicationCapabilities localCaps = this.getLocalCapabilities();
      return mergeCapabilities(localCaps, remoteCaps, ctx);
   }

   /**
    * Merge two capabilities.
    *
    * @param sourceCaps
    *           first capabilities
    * @param targetCaps
    *           second capabilities
    * @param ctx
    *           capability context
    * @return combined capabilities
    */
   @Override
   public ReplicationCapabilities mergeCapabilities(final ReplicationCapabilities sourceCaps,
            final ReplicationCapabilities targetCaps, final CapabilityContext ctx) {

      // Resolves provider capabilities first, because the scale-out direction they produce decides
      // which min RPO each side reports below. This assumes the pairing map holds a
      // ScaleOutModeCapability.
      final Capability.CapabilityMap pairingCaps = CapabilityUtils.computePairingCapabilities(
               sourceCaps.resolvedCaps,
               targetCaps.resolvedCaps, ctx);

      // outgoing() is true for OUTGOING or SUPPORTED. The same flag is passed to both sides'
      // getMinRpo calls.
      final ScaleOutModeCapability scaleOutS = pairingCaps.get(ScaleOutModeCapability.class);
      final boolean outgoingScaleOut = scaleOutS.outgoing();

      // Each field takes the stricter of the two sides. Flags are ANDed, max disk size and max RPO
      // take the minimum, and min RPO takes the maximum. For example, min RPOs of 5 and 15 give
      // 15, and max RPOs of 1440 and 720 give 720. Quiesce mode, encryption state, not-supported
      // reasons and key provider type come from the source alone.
      final ReplicationCapabilities result = new ReplicationCapabilities(
               sourceCaps.getQuiesceModeSupported(),
               sourceCaps.isCompressionSupported() && targetCaps.isCompressionSupported(),
               Math.min(sourceCaps.getMaxSourceDiskSizeBytesSupported(),
               targetCaps.getMaxSourceDiskSizeBytesSupported()),
                        Math.max(sourceCaps.getMinRpo(outgoingScaleOut),
                                 targetCaps.getMinRpo(outgoingScaleOut)),
                        Math.min(sourceCaps.getMaxRpo(), targetCaps.getMaxRpo()),
               sourceCaps.isMpitSupported() && targetCaps.isMpitSupported(),
               sourceCaps.isReplicatingVmConfigSupported()
               && targetCaps.isReplicatingVmConfigSupported(),
               sourceCaps.isSupportReplicationPausedResumedEvents()
               && targetCaps.isSupportReplicationPausedResumedEvents(),
               sourceCaps.isLwdEncryptionSupported() && targetCaps.isLwdEncryptionSupported(),
               sourceCaps.isVmCryptSupported() && targetCaps.isVmCryptSupported(),
               sourceCaps.isVmEncrypted(),
               sourceCaps.getReplicationNotSupportedReasons(),
               sourceCaps.isSupportsAutoReplicateNewDisks()
               && targetCaps.isSupportsAutoReplicateNewDisks(),
               sourceCaps.isSupportsPreserveReplicaDisksOnUnconfigure()
               && targetCaps.isSupportsPreserveReplicaDisksOnUnconfigure(),
               sourceCaps.isOptimizedReprotectSupported()
               && targetCaps.isOptimizedReprotectSupported(),
               sourceCaps.isNvmeDiskControllersSupported()
               && targetCaps.isNvmeDiskControllersSupported(),
               sourceCaps.isReconfigureVmDisksSupported()
               && targetCaps.isReconfigureVmDisksSupported(),
               sourceCaps.isNativeKeyProviderSupported() && targetCaps.isNativeKeyProviderSupported(),
               sourceCaps.getVmEncryptionKeyProviderType(),
               sourceCaps.isIntegrityProtectionSupported()
               && targetCaps.isIntegrityProtectionSupported(),
               sourceCaps.isDataSetsReplicationSupported()
               && targetCaps.isDataSetsReplicationSupported(),
               pairingCaps);
      return result;
   }

   /**
    * Narrows an already merged pair result to one VM. Disk size and RPO bounds are combined as in
    * mergeCapabilities. MPIT, VM-config, pause/resume events, auto-replicate disks, preserve
    * disks, optimized reprotect, NVMe and reconfigure come from the pairing side only. Native key
    * provider support also needs ctx to report that the VM's key providers are available on the
    * peer.
    */
   @Override
   public ReplicationCapabilities mergeHbrVmCapabilities(ReplicationCapabilities hbrManagerVmCaps,
      ReplicationCapabilities pairingCaps,
      CapabilityContext ctx) {

      // The VM-level scale-out capability is computed from the pairing value and the VM value. Its
      // outgoing flag then chooses which min RPO variant to compare.
      Capability.CapabilityMap vmPairingCaps =
            CapabilityUtils.computeVmPairingCapabilities(pairingCaps.resolvedCaps,
                  hbrManagerVmCaps.resolvedCaps, ctx);

      final ScaleOutModeCapability vmScaleOutS = vmPairingCaps.get(ScaleOutModeCapability.class);
      final boolean vmScaleOutSupported = vmScaleOutS.outgoing();

      final ReplicationCapabilities result = new ReplicationCapabilities(
         hbrManagerVmCaps.getQuiesceModeSupported(),
         hbrManagerVmCaps.isCompressionSupported() && pairingCaps.isCompressionSupported(),
         Math.min(hbrManagerVmCaps.getMaxSourceDiskSizeBytesSupported(),
            pairingCaps.getMaxSourceDiskSizeBytesSupported()),
         Math.max(hbrManagerVmCaps.getMinRpo(vmScaleOutSupported),
            pairingCaps.getMinRpo(vmScaleOutSupported)),
         Math.min(hbrManagerVmCaps.getMaxRpo(), pairingCaps.getMaxRpo()),
         pairingCaps.isMpitSupported(),
         pairingCaps.isReplicatingVmConfigSupported(),
         pairingCaps.isSupportReplicationPausedResumedEvents(),
         hbrManagerVmCaps.isLwdEncryptionSupported() && pairingCaps.isLwdEncryptionSupported(),
         hbrManagerVmCaps.isVmCryptSupported() && pairingCaps.isVmCryptSupported(),
         hbrManagerVmCaps.isVmEncrypted(),
         hbrManagerVmCaps.getReplicationNotSupportedReasons(),
         pairingCaps.isSupportsAutoReplicateNewDisks(),
         pairingCaps.isSupportsPreserveReplicaDisksOnUnconfigure(),
         pairingCaps.isOptimizedReprotectSupported(),
         pairingCaps.isNvmeDiskControllersSupported(),
         pairingCaps.isReconfigureVmDisksSupported(),
         hbrManagerVmCaps.isNativeKeyProviderSupported() && pairingCaps.isNativeKeyProviderSupported()
         && ctx.areVmEncryptionKeyProvidersAvailable(),
         hbrManagerVmCaps.getVmEncryptionKeyProviderType(),
         hbrManagerVmCaps.isIntegrityProtectionSupported() && pairingCaps.isIntegrityProtectionSupported(),
         hbrManagerVmCaps.isDataSetsReplicationSupported()
         && pairingCaps.isDataSetsReplicationSupported(),
         vmPairingCaps);
      return result;
   }


   /**
    * Builds a new map with the same keys. Entries that carry a fault keep that fault with null
    * capabilities. Successful entries are merged with the pairing capabilities, using a context
    * rebuilt for each VM.
    */
   @Override
   public Map<String, VmReplicationCapabilitiesOrFault> mergeHbrVmsCapabilities(final Map<String, VmReplicationCapabilitiesOrFault> hbrVmsCapabilities,
         final ReplicationCapabilities pairingCapabilities,
         CapabilityContext ctx) {
      final int n = hbrVmsCapabilities.size();
      final Map<String, VmReplicationCapabilitiesOrFault> mergedVmsCapabilities = new HashMap<>(
               n);
      for (final Map.Entry<String, VmReplicationCapabilitiesOrFault> vmEntry : hbrVmsCapabilities
               .entrySet()) {
         final VmReplicationCapabilitiesOrFault capabilitiesOrFault = vmEntry.getValue();

         ReplicationCapabilities mergedCapabilities = null;
         // A null fault marks a successful entry, and getValue() is expected to hold that VM's
         // capabilities.
         if (capabilitiesOrFault.getFault() == null) { // Success

            // Defaults to true, so unencrypted VMs never trigger the remote key-provider lookup.
            boolean areVmEncryptionKeyProvidersAvailable = true;
            if (capabilitiesOrFault.getValue().isVmEncrypted()) {
               // Only encrypted VMs need the peer site id, and it must be a valid UUID string,
               // otherwise UUID.fromString throws and ends the whole loop.
               final UUID destinationSiteUuid = UUID.fromString(ctx.getPeerHmsSiteId());
               areVmEncryptionKeyProvidersAvailable = this.areVmEncryptionKeyProvidersAvailable(
                     vmEntry.getKey(), destinationSiteUuid);
            }
            // ctx is replaced on each iteration. The peer id and self-pairing flag carry over
            // unchanged, and the key-provider flag is recomputed per VM, so one VM's result never
            // leaks into the next.
            ctx = new CapabilityContext(ctx.getPeerHmsSiteId(), ctx.isSelfPairing(),
                  areVmEncryptionKeyProvidersAvailable);

            mergedCapabilities = this.mergeHbrVmCapabilities(capabilitiesOrFault.getValue(),
                  pairingCapabilities, ctx);
         }

         // The original fault, if any, is kept, and mergedCapabilities stays null for faulted
         // entries.
         final VmReplicationCapabilitiesOrFault capOrFault = new VmReplicationCapabilitiesOrFault(
               capabilitiesOrFault.getFault(), mergedCapabilities);
         mergedVmsCapabilities.put(vmEntry.getKey(), capOrFault);
      }

      return mergedVmsCapabilities;
   }

   /**
    * Checks that every key provider used by the VM also exists on the destination site's replica
    * manager. A VM with no providers passes. Any exception during the remote lookup is logged and
    * treated as available, so an unreachable peer does not by itself disable the native key
    * provider flag.
    */
   private boolean areVmEncryptionKeyProvidersAvailable(final String vmMoId,
         final UUID destinationSiteUuid) {

      // Get encryption key providers of the VM

      final VcGateway vcView = serverRegistry.getAdminVcGateway();
      // This local lookup sits outside the try block, so a failure here propagates to the caller
      // instead of defaulting to true.
      final String[] vmEncryptionKeyProviders = vcView.getEncryptionUtils()
            .getVmEncryptionInfo(vmMoId).encryptionKeyProviders;

      // No key providers on the VM: nothing to check on the peer site
      if (vmEncryptionKeyProviders == null || vmEncryptionKeyProviders.length == 0) {
         return true;
      }

      // Get key providers info on secondary site
      try {
         // The registry's admin view is cast to HmsServerView. A different view type raises
         // ClassCastException, which the catch below turns into true.
         final HmsServerView hmsAdminView = (HmsServerView) serverRegistry
               .getHmsServer(destinationSiteUuid).getAdminView();
         final ReplicaManager remoteSiteRM = hmsAdminView.getReplicaManager();
         final ReplicaManager.EncryptionKeyProvider[] remoteEncryptionKeyProviders = remoteSiteRM
               .getEncryptionKeyProviders();
         final Set<String> remoteEncryptionKeyProvidersSet = Arrays.stream(
               remoteEncryptionKeyProviders)
               .map(ReplicaManager.EncryptionKeyProvider::getKeyProviderId)
               .collect(Collectors.toSet());
         // Set containment. For example, VM providers {A, B} against remote {A} return false, and
         // against {A, B, C} return true.
         return remoteEncryptionKeyProvidersSet.containsAll(Arrays.asList(vmEncryptionKeyProviders));
      } catch (final Exception ex) {
         LOG.error("Error while checking vm encryption key availability: " + ex.getMessage());
         // A failed check, including a null remote provider array, counts as available.
         return true;
      }
   }
}
