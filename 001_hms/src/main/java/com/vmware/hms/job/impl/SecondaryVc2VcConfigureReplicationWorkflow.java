/*
 * Runs the destination-site half of configuring a group replication as a task. Under a per-group
 * lock it loads the secondary group and checks scale-out, VM encryption and key provider support
 * against the peer pairing and the local replica manager. It then prepares keys, datastores and
 * placeholder disks, persists and reloads the group, and finally creates the group through
 * HbrService. The loaded group is kept in a field that every helper reads, so go() must call
 * loadGroup before any of them. On failure it undoes VR server and placeholder disk setup, may
 * rewrap the error as a ConnectionFault, and always releases the lock.
 */
package com.vmware.hms.job.impl;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcEncryptionUtils;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.HmsServerInt;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.GroupSpecValidator;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.replication.capabilities.ScaleOutModeCapability;
import com.vmware.hms.sdrs.DatastoreTaggingService;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.jvsl.sessions.net.ConnectionException;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * The secondary workflow for configuration of a group replication
 */
@Configurable
public class SecondaryVc2VcConfigureReplicationWorkflow extends TaskRunnable {
   private static final Logger log = LoggerFactory.getLogger("hms.job");

   private final ManagedObjectReference groupRef;
   /**
    * Null until loadGroup returns; safeCleanupSecondaryGroup relies on that null to skip cleanup
    * when loading itself failed.
    */
   private SecondaryGroupImpl<Group.VcReplicationSpec, VirtualMachine.VcReplicationVmSpec> secondaryGroup;
   private final String hbrTag;
   /**
    * Scale-out mode requested by the caller; consulted only when the group has no VR server
    * assigned yet.
    */
   private final Boolean specScaleOut;

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private LocksManager lockManager;

   @Autowired
   private DatastoreTaggingService datastoreTaggingService;

   @Autowired
   private ReplicaManager replicaManager;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private HbrService hbrService;

   @Autowired
   private GroupSpecValidator groupSpecValidator;

   @Autowired
   private SiteManagerInt siteManager;

   public SecondaryVc2VcConfigureReplicationWorkflow(ManagedObjectReference groupRef,
                                                     String hbrTag, Boolean specScaleOut) {
      this.groupRef = groupRef;
      this.hbrTag = hbrTag;
      this.specScaleOut = specScaleOut;
   }

   @Override
   public void go() throws Exception {
      log.info("Secondary Configure for group: " + this.groupRef.getValue());
      // The task is marked running before the lock is taken, so time spent waiting for the lock
      // shows as running.
      this.task.setStateRunning();

      String groupMoId = this.groupRef.getValue();
      // Taken before the try block, so the finally block only ever releases a token that was
      // actually obtained.
      String lockToken = this.lockManager.lock(groupMoId);
      try {
         this.secondaryGroup = this.loadGroup();

         this.validateScaleOutSupport(this.secondaryGroup);
         this.validateVmCryptSupport();
         this.secondaryGroup.fixSeedDisksEncryptionKeys();
         // Key info is computed once here and then reused for the native provider check, key
         // provider setup and addHostKeys below; non-encrypted groups get NO_ENCRYPTION without
         // contacting the gateway.
         VcEncryptionUtils.EncryptionKeyInfo encryptionKeyInfo = this.checkVmCryptKeysAccessibility();
         this.validateNativeKeyProviderSupport(encryptionKeyInfo);
         this.secondaryGroup.setupKeyProviderType(encryptionKeyInfo);
         this.secondaryGroup.validateAndUseDsClusters(null);
         this.groupSpecValidator.validateDatastores(this.secondaryGroup.getEntity().getSpec());
      this.secondaryGroup.addHostKeys(encryptionKeyInfo);
      this.secondaryGroup.checkDatastoreMappings();
      this.datastoreTaggingService.tagGroupDatastores(this.secondaryGroup.getEntity());
      this.secondaryGroup.resolveReplicationTargetDisks();
         log.info("Place holder virtual disk files created at the replication destination site");
      /*
       * Update Group and prefetch it
       */
      this.updateGroupAndPrefetch();
      // Progress reaches 40 only after the group has been persisted and reloaded.
      this.task.updateProgress(40);

         // Example: if the stored spec says false and the constructor received true, an already
         // assigned server keeps false, while an unassigned group proceeds with true.
         Boolean scaleOut = this.secondaryGroup.getEntity().getSpec().getSettings().getScaleOut();
         if( this.secondaryGroup.getEntity().getHbrServer() == null ) {
            // no VR server assigned yet: use the scale-out mode requested for this configuration
            scaleOut = this.specScaleOut;
         }
      this.createHbrGroup(scaleOut);

      this.task.setStateSuccess(this.groupRef);
      } catch( Exception e ) {
         // If any error occurs attempt to clean up replication initialization steps.
         log.error("Configure Secondary has failed for group: " + this.groupRef.getValue(), e);
      // Runs while the lock is still held and before any rethrow, so no other workflow sees
      // half-configured state.
      this.safeCleanupSecondaryGroup();

         // Only these two transport failures are inspected. The first suppressed
         // ConnectionException found ends the loop by throwing; if none is present, the original
         // exception is rethrown below.
         if (e instanceof TransportProtocolException || e instanceof UnexpectedStatusCodeException) {
            for (Throwable t : e.getSuppressed()) {
               if (!(t instanceof ConnectionException)) {
                  continue;
               }

               ConnectionException connectionException = (ConnectionException) t;
               // The cause comes from the outer exception, while message, address and port come
               // from the suppressed connection error.
               Exception faultCause = FaultFactory.unpackFault(e);

               ConnectionFault connectionFault = new ConnectionFault();
               connectionFault.setOriginalMessage(connectionException.getErrorDescription());
               connectionFault.setAddress(connectionException.getAddress());
               connectionFault.setPort(connectionException.getPort());

               connectionFault.setFaultCause(faultCause);
               throw connectionFault;
            }
         }
         throw e;
      } finally {
         this.lockManager.release(lockToken);
      }
   }

   private void validateScaleOutSupport(SecondaryGroupImpl<Group.VcReplicationSpec, VirtualMachine.VcReplicationVmSpec> g) {
      // Boolean.TRUE.equals treats a null scale-out setting as false, so such groups skip the
      // pairing check.
      boolean wantScaleOut = Boolean.TRUE.equals(g.getEntity().getSpec().getSettings().getScaleOut());
      if( wantScaleOut ) {
         UUID srcSiteId = g.getEntity().getSourceSite().getUuid();
         // The check uses the pairing capabilities of the peer identified by the group's source
         // site, not local capabilities.
         if( !pairingSupportsIncomingScaleOutRepications(srcSiteId) ) {
            throw new HmsRuntimeFault("pairing " + srcSiteId + " does not support incoming scale-out replications");
         }
      }
   }

   private boolean pairingSupportsIncomingScaleOutRepications(UUID hmsSiteUuid) {
      HmsServerInt peer = this.siteManager.findHmsServerByUuid(hmsSiteUuid);
      boolean supportsIncoming = peer.getPairingCapabilities()
         .capability(ScaleOutModeCapability.class)
         .incoming();
      return supportsIncoming;
   }

   private void validateVmCryptSupport() {
      // Non-encrypted groups pass without querying the replica manager.
      if( this.secondaryGroup.getEntity().isVmcrypt() ) {
         ReplicationCapabilities caps = this.replicaManager.getReplicationCapabilities();
         if( !caps.getVmCryptSupported() ) {
            throw new HmsRuntimeFault("VMcrypt is not supported at the destination site");
         }
      }
   }

   private void validateNativeKeyProviderSupport(VcEncryptionUtils.EncryptionKeyInfo encryptionKeyInfo) {
      if( encryptionKeyInfo.keyProviderType == KeyProviderType.nativeProvider ) {
         ReplicationCapabilities caps = this.replicaManager.getReplicationCapabilities();
         // A null capability value counts as unsupported.
         if( !Boolean.TRUE.equals(caps.getNativeKeyProviderSupported()) ) {
            throw new HmsRuntimeFault("Native Key Provider is not supported at the destination site");
         }
      }
   }

   private VcEncryptionUtils.EncryptionKeyInfo checkVmCryptKeysAccessibility() {
      if( !this.secondaryGroup.getEntity().isVmcrypt() ) {
         return VcEncryptionUtils.EncryptionKeyInfo.NO_ENCRYPTION;
      }
      VcEncryptionUtils encryptionUtils = this.serverRegistry.getAdminVcGateway().getEncryptionUtils();
      VcEncryptionUtils.EncryptionKeyInfo encryptionKeyInfo = encryptionUtils
         .getEncryptionKeysInfo(this.secondaryGroup.getEntity(), true);
      // Any inaccessible key fails the whole configuration before disks or datastores are touched.
      if( !encryptionKeyInfo.accessible ) {
         throw new HmsRuntimeFault("there are VMCrypt keys not accessible at the destination site");
      }
      return encryptionKeyInfo;
   }

   @Transactional
   private void updateGroupAndPrefetch() throws InvalidState {
      // The group is written first and then reloaded, so later steps such as reading the spec's
      // scale-out setting see the persisted state.
      this.secondaryGroup.updateGroup();
      this.secondaryGroup.loadSecondaryGroup();
   }

   @Transactional(readOnly = true)
   private SecondaryGroupImpl<Group.VcReplicationSpec, VirtualMachine.VcReplicationVmSpec> loadGroup() {
      SecondaryGroupImpl<Group.VcReplicationSpec, VirtualMachine.VcReplicationVmSpec> result =
         (SecondaryGroupImpl<Group.VcReplicationSpec, VirtualMachine.VcReplicationVmSpec>) this.groupFactory
            .loadSecondaryGroup(this.groupRef.getValue());
      // The factory result is further loaded before use; callers rely on a fully loaded group.
      result.loadSecondaryGroup();
      // force eager load of target datastores list
      result.getEntity().getTargetDatastores();
      return result;
   }

   private void createHbrGroup(Boolean scaleOut) throws Exception {
      // The group is identified by its reference, not by the loaded entity, together with the tag
      // from the constructor.
      this.hbrService.createHbrGroup(groupRef, this.hbrTag, scaleOut);
   }

   /**
    * Best-effort cleanup: each step has its own try so that one failure does not skip the next,
    * and nothing is rethrown, so the caller's original exception is the one that propagates.
    */
   private void safeCleanupSecondaryGroup() {
      if( this.secondaryGroup == null) {
         return;
      }

      try {
         this.secondaryGroup.unconfigureHbrServer(false);
      } catch(Exception e) {
         log.error("Failed to unconfigure VR Server", e);
      }
      try {
         this.secondaryGroup.cleanupPlaceholderDisks(false);
      } catch(Exception e) {
         log.error("Failed to cleanup placeholder disks", e);
      }
      // Cleared even when both steps above failed, so the entity no longer points at a VR server
      // group.
      this.secondaryGroup.getEntity().setHbrServerGroupId(null);
   }

   @Override
   protected String getTaskInfo() {
      // Extends the base description with the group id and tag, which makes log entries traceable
      // to a group.
      return super.getTaskInfo() + "; groupMoId: " +
             this.groupRef.getValue() + "; hbrTag: " + this.hbrTag;
   }
}
