/*
 * Adds VM encryption handling and remote secondary-group tracking to the primary-side
 * configure-replication flow. vmCryptSetup checks whether the group's first VM is encrypted. If it
 * is, it flags the spec and entity and fills disk keys and the key provider type, and
 * isVmEncrypted keeps the result for subclasses. Subclasses set secondaryGroupRef and
 * secondaryGroup when they create the remote group. Later steps use that stub to report an ok or
 * error configuration state, while isSecondaryGroupCreated looks only at the reference. Remote
 * site UUID lookup first checks the reference type against the subclass's site class, then asks
 * the subclass for the stored peer entity.
 */
package com.vmware.hms.job.impl;

import com.vmware.hms.db.entities.ManagedObjectServerEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcEncryptionUtils;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.GroupSpecValidator;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.vmcrypt.VMCryptConfigurer;
import com.vmware.hms.vmomifacade.converters.hms.bulid.GroupSpecToGroupEntityBuilder;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base class for primary-side configure replication workflows that handle VM encryption.
 */
public abstract class PrimaryEncryptedConfigureReplicationWorkflow<S extends Group.Spec, T extends RemoteSite>
      extends ConfigureReplicationPrimaryBaseWorkflow<S> {

   @Autowired
   protected ServerRegistryHms serverRegistry;

   @Autowired
   protected VMCryptConfigurer vmCryptConfigurer;

   @Autowired
   protected GroupSpecValidator groupSpecValidator;

   @Autowired
   protected GroupSpecToGroupEntityBuilder groupSpecToGroupEntityBuilder;

   @Autowired
   protected SiteManagerInt siteManager;

   /**
    * Null when the four-argument constructor is used.
    */
   protected final String eventPartitionId;
   /**
    * Null until a subclass records the remote group; isSecondaryGroupCreated depends only on this
    * being non-null.
    */
   protected ManagedObjectReference secondaryGroupRef;
   /**
    * Remote group stub; while it is null, safeCleanupSecondaryGroup cannot report and returns an
    * unknown status.
    */
   protected Group secondaryGroup;
   /**
    * False until vmCryptSetup runs; createRemoteGroup in the vc2vc subclass reads it to decide
    * whether to add the VM encryption key.
    */
   protected boolean isVmEncrypted;

   public PrimaryEncryptedConfigureReplicationWorkflow(S spec, String groupMoId,
         ManagedObjectReference destinationSite, boolean useAdminViews) {
      // Delegates with null primary and secondary initial versions and a null event partition id.
      this(spec, groupMoId, destinationSite, useAdminViews, null, null, null);
   }

   public PrimaryEncryptedConfigureReplicationWorkflow(S spec, String groupMoId,
         ManagedObjectReference destinationSite, boolean useAdminViews, Long primaryGroupInitialVersion,
         Long secondaryGroupInitialVersion, String eventPartitionId) {
      super(groupMoId, destinationSite, useAdminViews, primaryGroupInitialVersion, secondaryGroupInitialVersion);

      this.eventPartitionId = eventPartitionId;
      // Kept so that getGroupSpec returns it and vmCryptSetup can turn on its LWD encryption
      // setting.
      this.spec = spec;
   }

   @Override
   protected S getGroupSpec() {
      return spec;
   }

   @Override
   protected void vmCryptSetup(PrimaryGroupImpl<?> primaryGroup)
         throws Exception {
      // only the first VM of the group is handled
      VirtualMachineEntity vmEntity = primaryGroup.getEntity()
            .getVirtualMachines().get(0);
      String vmMoid = vmEntity.getVcVmMoId();
      // Encryption is always checked through the admin gateway, whatever useAdminViews says.
      isVmEncrypted = serverRegistry.getAdminVcGateway().getEncryptionUtils()
            .isVmEncrypted(vmMoid);
      if (isVmEncrypted) {
         // These flags are only ever set to true here; for an unencrypted VM the spec and entity
         // are left as they were.
         spec.getSettings().setLwdEncryptionEnabled(true);

         primaryGroup.getEntity().setLwdEncryption(true);
         primaryGroup.getEntity().setVmcrypt(true);

         Group.IdSpec[] idSpecs = primaryGroup.getIdSpecs();

         // Disk keys are filled from the group's id specs, the first VM's disk entities and the VM
         // specs the subclass returns from getVmSpecVms.
         vmCryptConfigurer.populateDiskEntitiesEncryptionKeys(idSpecs,
               vmEntity.getDisks(), getVmSpecVms(), useAdminViews);

         // get key provider type from vc.
         VcEncryptionUtils.EncryptionKeyInfo keyInfo = serverRegistry.getAdminVcGateway()
               .getEncryptionUtils()
               .getEncryptionKeysInfo(primaryGroup.getEntity(), false);
         // The key provider type is stored on the VM entity only for encrypted VMs.
         vmEntity.setVmKeyProviderType(keyInfo.keyProviderType);
      }
   }

   @Override
   protected Group.VersionedStatus setRemoteConfigurationState(long currentPrimaryGroupVersion) throws HmsMethodFault {
      // Reports the ok state tagged with the current primary group version; unlike cleanup, it
      // sends no error.
      Group.VersionedStatus newStatusInfo = secondaryGroup.remoteSetConfigurationState(new Group.VersionedConfigurationState(
            Group.CommonInfo.ConfigurationState.ok.toString(), currentPrimaryGroupVersion), null);
      return newStatusInfo;
   }

   @Override
   protected Group.VersionedStatus safeCleanupSecondaryGroup(Exception error, long primaryGroupVersion) {
      // Without a group stub or a destination site nothing can be sent remotely. Both cases return
      // an unknown status with version -1.
      if (secondaryGroup == null) {
         log.warn("secondaryGroup is null, can't safely cleanup");
         return new Group.VersionedStatus(Group.Status.unknown.name(), -1L);
      } else if (destinationSite == null) {
         log.warn("remoteHmsRef is null, can't safely cleanup");
         return new Group.VersionedStatus(Group.Status.unknown.name(), -1L);
      }

      try {
         // The error is passed through FaultFactory.unpackFault, and the result goes to the remote
         // group along with the error state and the primary version.
         Exception hmsError = FaultFactory.unpackFault(error);

         Group.VersionedStatus newStatusInfo = secondaryGroup.remoteSetConfigurationState(new Group.VersionedConfigurationState(
               Group.CommonInfo.ConfigurationState.error.toString(), primaryGroupVersion), hmsError);
         return newStatusInfo;
      } catch (Exception e) {
         log.error("Failed cleaning up the secondary group", e);
         return new Group.VersionedStatus(Group.Status.unknown.name(), -1L);
      }
   }

   @Override
   protected boolean isSecondaryGroupCreated() {
      // In the vc2vc subclass the reference is set before the remote task is waited on, so this is
      // true even when that task then fails.
      if (secondaryGroupRef != null) {
         return true;
      }
      return false;
   }

   @Override
   protected UUID findRemoteSiteUuid(ManagedObjectReference remoteSite) {
      // The reference type must equal the VMODL type name of the subclass's site class, for
      // example HmsServer in vc2vc; a mismatch throws IllegalArgumentException. A missing peer
      // entity yields a null UUID.
      String hmsServerVmodlType = MoRef.getVmodlTypeName(getRemoteSiteType());
      if (!hmsServerVmodlType.equals(remoteSite.getType())) {
         throw new IllegalArgumentException("Unsupported remote site type: " + remoteSite.getType());
      }
      ManagedObjectServerEntity hmsEntity = findRemotePeerEntity(remoteSite.getValue());

      UUID result = null;
      if (hmsEntity != null) {
         result = hmsEntity.getUuid();
      }

      return result;
   }

   /**
    * The concrete remote site client type for this workflow
    */
   protected abstract Class<T> getRemoteSiteType();

   /**
    * Looks up the stored peer entity by the reference's value; a null result becomes a null UUID
    * in findRemoteSiteUuid.
    */
   protected abstract ManagedObjectServerEntity findRemotePeerEntity(String id);

   @Override
   protected PrimaryGroupImpl createPrimaryGroupManagedObject(PrimaryGroupEntity entity) throws Exception {
      return PrimaryGroupImpl.create(entity);
   }

   @Override
   protected String getEventPartitionId() {
      // Null unless a partition id was given to the seven-argument constructor.
      return eventPartitionId;
   }
}
