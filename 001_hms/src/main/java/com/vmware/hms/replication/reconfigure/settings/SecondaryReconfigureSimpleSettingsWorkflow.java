/*
 * Applies the same simple setting changes on the secondary side, where the replication server
 * holds part of the configuration. reconfigureGroup runs a fixed sequence: initHbrGroup finds the
 * replication server and builds a stub for the server's replication group; reconfigureSettings
 * dispatches each change to a handler; persistChanges saves the entity in a transaction; and a
 * broker server mapping is added if a handler asked for it. RPO, retention policy and LWD
 * encryption changes are also sent to the server through updateHbrRepConfig, which waits for the
 * server task, while the other settings change only the entity. Every handler compares with the
 * entity's current value and does nothing when it is unchanged.
 */
package com.vmware.hms.replication.reconfigure.settings;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.GroupRetentionPolicyTierEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.replication.ConfigureHbrReplicationException;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.replication.reconfigure.BaseSecondaryReconfigureWorkflow;
import com.vmware.hms.replication.reconfigure.GroupChange;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.hms.vmomifacade.converters.hbr.RetentionPolicyHbrVmodlConverter;
import com.vmware.hms.vmomifacade.converters.hms.RetentionPolicyVmodlConverter;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.ReplicationConfig;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.RetentionPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * This class provides workflow for reconfiguring simple VR settings of a
 * protected group.
 */
public class SecondaryReconfigureSimpleSettingsWorkflow extends
   BaseSecondaryReconfigureWorkflow {

   private final GroupChange.SimpleSettingsChange[] changes;
   private final HbrBrokerService hbrBrokerService;
   /**
    * This and the next two fields stay null until initHbrGroup runs, so handlers that use them
    * depend on reconfigureGroup's order.
    */
   protected ReplicationGroup hbrGroup;
   private HbrServerEntity hbrServerEntity;
   private HbrServer hbrServer;
   /**
    * Set only by reconfigureLwdEncryption when the server is host based, and read once by
    * reconfigureGroup after the changes are persisted.
    */
   private boolean updateBrokerMapping = false;

   /**
    * Constructor SecondaryReconfigureSimpleSettingsWorkflow.
    * @param simpleSettingChanges
    *       The new settings to reconfigure.
    * @param group
    *       The secondary group that is target for reconfigure.
    */
   public SecondaryReconfigureSimpleSettingsWorkflow(
      GroupChange.SimpleSettingsChange[] simpleSettingChanges,
      SecondaryGroupImpl<?, ?> group,
      HbrBrokerService hbrBrokerService) {
      super(group, LoggerFactory.getLogger(SecondaryReconfigureSimpleSettingsWorkflow.class));
      changes = simpleSettingChanges;
      this.hbrBrokerService = hbrBrokerService;
   }

   /**
    * Changes are handled in array order and unknown kinds are skipped. An exception from one
    * handler stops the loop, and any server updates made for earlier changes are not rolled back
    * here.
    */
   protected void reconfigureSettings() throws HmsException {
      for (GroupChange.SimpleSettingsChange change : changes) {
         if (change instanceof GroupChange.RpoChange) {
            reconfigureRpo((GroupChange.RpoChange)change);
         }
         else if (change instanceof GroupChange.RetentionPolicyChange) {
            reconfigureRetentionPolicy((GroupChange.RetentionPolicyChange) change);
         }
         else if (change instanceof GroupChange.NameChange) {
            reconfigureGroupName((GroupChange.NameChange) change);
         }
         else if (change instanceof GroupChange.NetCompressionChange) {
            reconfigureNetCompression((GroupChange.NetCompressionChange) change);
         }
         else if (change instanceof GroupChange.QuiesceGuestChange) {
            reconfigureQuiesceGuest((GroupChange.QuiesceGuestChange) change);
         }
         else if (change instanceof GroupChange.LwdEncryptionChange) {
            reconfigureLwdEncryption((GroupChange.LwdEncryptionChange) change);
         }
         else if (change instanceof GroupChange.AutoReplicateNewDisksChange) {
            reconfigureAutoReplicateNewDiskChange((GroupChange.AutoReplicateNewDisksChange) change);
         }
         else if (change instanceof GroupChange.DataSetsReplicationChange) {
            reconfigureDataSetsReplicationChange((GroupChange.DataSetsReplicationChange) change);
         }
      }
   }

   private void reconfigureAutoReplicateNewDiskChange(GroupChange.AutoReplicateNewDisksChange change) {
      boolean oldAutoReplicateNewDisk = group.getEntity().isAutoReplicateNewDisks();
      boolean newAutoReplicateNewDisk = change.isValue();
      if (oldAutoReplicateNewDisk != newAutoReplicateNewDisk) {
         log.debug("Updating HMS DB to reflect new AutoReplicateNewDisk flag = "
            + newAutoReplicateNewDisk + " for group " + hbrGroup);
         group.getEntity().setAutoReplicateNewDisks(newAutoReplicateNewDisk);
      }
   }

   private void reconfigureLwdEncryption(GroupChange.LwdEncryptionChange change) throws HmsException {
      boolean oldLwdEncryption = group.getEntity().getLwdEncryption();
      boolean newLwdEncryption = change.isValue();
      if (oldLwdEncryption != newLwdEncryption) {
         log.debug("Updating HMS DB to reflect new LwdEncryptionEnabled flag = {} for group {}",
                   newLwdEncryption, hbrGroup);
         group.getEntity().setLwdEncryption(newLwdEncryption);
         // The entity is changed before the server call, but a failure in updateHbrRepConfig
         // throws out of reconfigureGroup before persistChanges, so this workflow does not save
         // the new value.
         if (hbrServerEntity.isHostBased()) {
            updateBrokerMapping = true;
         }
         log.debug("Setting clientEncryptionRequired to {} for group {}",
                   newLwdEncryption, hbrGroup);
         // The config is fetched again for each change, so each server-side setting is sent as its
         // own update task.
         ReplicationConfig repConfig = hbrGroup.getRepConfig();
         repConfig.setClientEncryptionRequired(newLwdEncryption);
         updateHbrRepConfig(repConfig);
      }
   }

   private void reconfigureQuiesceGuest(GroupChange.QuiesceGuestChange change) {
      boolean oldQuiescing = group.getEntity().isQuiesceGuestEnabled();
      boolean newQuiescing = change.isValue();
      if (oldQuiescing != newQuiescing) {
         log.debug("Updating HMS DB to reflect new QuiesceGuestEnabled flag = " +
            newQuiescing + " for group " + hbrGroup);
         group.getEntity().setQuiesceGuestEnabled(newQuiescing);
      }
   }

   private void reconfigureNetCompression(
         GroupChange.NetCompressionChange change) {
      boolean oldNetCompression = group.getEntity().isNetworkCompressionEnabled();
      boolean newNetCompression = change.isValue();
      if (oldNetCompression != newNetCompression) {
         log.debug("Updating HMS DB to reflect new NetworkCompressionEnabled flag = "
            + newNetCompression + " for group " + hbrGroup);
         group.getEntity().setNetworkCompressionEnabled(newNetCompression);
      }
   }

   private void reconfigureGroupName(GroupChange.NameChange change) {
      String oldName = group.getEntity().getName();
      String newName = change.getValue();
      // The entity's current name must be non-null, because equals is called on it.
      if (!oldName.equals(newName)) {
         log.debug("Updating HMS DB to reflect new group Name = " + newName +
            " for group " + hbrGroup);
         group.getEntity().setName(newName);
      }
   }

   private void reconfigureRetentionPolicy(
         GroupChange.RetentionPolicyChange change) throws HmsException {
      // The tiers are built first because the change test below compares them with the entity's
      // tiers, and the server needs the HBR form built from them.
      Set<GroupRetentionPolicyTierEntity> newTiers = RetentionPolicyVmodlConverter.fromVmodl(change.getValue());
      RetentionPolicy policy = RetentionPolicyHbrVmodlConverter.toVmodl(newTiers);
      if (group.getEntity().isRetentionPolicyChanged(newTiers)) {
         log.debug("Setting Retention Policy to " + policy
            + " for group " + hbrGroup);
         ReplicationConfig repConfig = hbrGroup.getRepConfig();
         repConfig.setPolicy(policy);
         // The server is updated first, and the entity is changed only after the task succeeds.
         updateHbrRepConfig(repConfig);
         log.debug("Retention Policy updated at VR Server. Updating HMS DB.");
         group.getEntity().setRetentionPolicyTiers(newTiers);
      }
   }

   private void updateHbrRepConfig(ReplicationConfig repConfig)
      throws ConfigureHbrReplicationException {
      // An exception thrown while starting the task is outside the try block, so it propagates
      // unwrapped. Only failures while waiting are wrapped in ConfigureHbrReplicationException.
      com.vmware.vim.binding.vmodl.ManagedObjectReference hbrTaskRef =
         hbrGroup.updateRepConfigV2(repConfig);
      try {
         HbrTaskMonitor.waitForHbrTask(
            (HbrServerView)hbrServer.getAdminView(),
            hbrTaskRef,
            "Update replication config");
      } catch (Exception e) {
         throw new ConfigureHbrReplicationException("Failed to update HBR replication config", e);
      }
   }

   private void reconfigureRpo(GroupChange.RpoChange change)
      throws HmsException {
      // The int value widens to long for the comparison, for example stored 15 and new 15 compare
      // as equal and nothing is sent.
      long oldRpo = group.getEntity().getRpo();
      int newRpo = change.getValue();
      // The check runs before the comparison, so a value of 0 throws IllegalArgumentException even
      // if 0 were already stored. That exception is not an HmsException.
      if (newRpo < 1) {
         throw new IllegalArgumentException("Group RPO cannot be less than 1.");
      }
      if (oldRpo != newRpo) {
         log.debug("Setting RPO to " + newRpo + " for group " + hbrGroup);
         ReplicationConfig repConfig = hbrGroup.getRepConfig();
         repConfig.setRpo(newRpo);
         updateHbrRepConfig(repConfig);
         log.debug("Updating HMS DB to reflect new RPO = {}", newRpo);
         group.getEntity().setRpo(newRpo);
      }
   }

   private void reconfigureDataSetsReplicationChange(GroupChange.DataSetsReplicationChange change) {
      boolean oldDataSetsReplicationEnabled = group.getEntity().isDataSetsReplicationEnabled();
      boolean newDataSetsReplicationEnabled = change.isValue();
      if (oldDataSetsReplicationEnabled != newDataSetsReplicationEnabled) {
         log.debug("Updating HMS DB to reflect new DataSetsReplicationEnabled flag = {} for group {}",
                   newDataSetsReplicationEnabled, hbrGroup);
         group.getEntity().setDataSetsReplicationEnabled(newDataSetsReplicationEnabled);
      }
   }

   @Override
   protected void reconfigureGroup() throws HmsException {
      // The stubs must exist before any handler runs, and persisting comes after all handlers so
      // the entity is saved once with every change.
      initHbrGroup();
      reconfigureSettings();
      persistChanges();
      // The mapping is added only after persisting succeeds. If it fails, the HmsException is
      // thrown even though the new settings are already saved.
      if (updateBrokerMapping) {
         try {
            hbrBrokerService.addServerMapping(group.getEntity().getMoValue());
         } catch (Exception e) {
            throw new HmsException("addServerMapping FAILED", e);
         }
      }
   }

   private void initHbrGroup() {
      // The server is looked up by the UUID of the server entity, and the replication group
      // reference is built from the group id stored on the entity.
      hbrServerEntity = group.getEntity().getHbrServer();
      UUID hbrSvrUuid = hbrServerEntity.getUuid();
      hbrServer = group.getServerRegistry().getHbrServer(hbrSvrUuid);
      String hbrGroupID = group.getEntity().getHbrServerGroupId();
      ManagedObjectReference moRef =
         new MoRef(ReplicationGroup.class, hbrGroupID);
      HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();
      hbrGroup = hbrServerView.createStub(ReplicationGroup.class, moRef);
   }

   private void persistChanges() throws HmsException {
      try {
         // Any failure is wrapped in an HmsException carrying the message and handed to
         // Exceptions.logAsErrorAndThrow together with the logger.
         group.updateAndPrefetchSecondaryGroupEntityTx();
      } catch (Exception e) {
         String message = "Failed to persist new group settings.";
         Exceptions.logAsErrorAndThrow(log, message, new HmsException(message, e));
      }
   }
}
