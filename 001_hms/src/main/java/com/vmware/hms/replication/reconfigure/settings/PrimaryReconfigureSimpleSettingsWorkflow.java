/*
 * Applies a list of simple setting changes to a protected group on the primary side. The
 * constructor passes the group id, name, view flag, a label and the printed change list to the
 * base workflow, which supplies the group and the logger used here. getChangedSpec works out the
 * new replication spec by applying the changes to the group's stored spec, and reconfigurePrimary
 * copies each change's value onto the primary group entity. Changes are handled in array order, so
 * if two changes of the same kind appear, the later value is the one left on the entity.
 */
package com.vmware.hms.replication.reconfigure.settings;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.GroupRetentionPolicyTierEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.replication.reconfigure.BasePrimaryReconfigureWorkflow;
import com.vmware.hms.replication.reconfigure.GroupChange;
import com.vmware.hms.replication.utils.GroupSpecDifferenceCalculator;
import com.vmware.hms.vmomifacade.converters.hms.RetentionPolicyVmodlConverter;
import com.vmware.vim.binding.hms.Group;

import java.util.Arrays;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * This class provides workflow for reconfiguring simple VR settings of a
 * protected group.
 */
public class PrimaryReconfigureSimpleSettingsWorkflow extends BasePrimaryReconfigureWorkflow {

   /**
    * Read by both overrides; it is neither private nor final, so code in the same package can
    * replace it after construction.
    */
   GroupChange.SimpleSettingsChange[] changes;

   public PrimaryReconfigureSimpleSettingsWorkflow(
         GroupChange.SimpleSettingsChange[] changes, String groupMoId,
         String groupName, boolean useAdminViews) {
      // Arrays.toString gives the change description handed to the base class, for example "[a,
      // b]" for two changes, or "null" when the array is null.
      super(groupMoId,
            groupName,
            useAdminViews,
            "Simple Settings",
            Arrays.toString(changes),
            LoggerFactory.getLogger(PrimaryReconfigureSimpleSettingsWorkflow.class));
      this.changes = changes;
   }

   @Override
   protected Group.VcReplicationSpec getChangedSpec(
         ) throws HmsException {
      // The group entity's stored spec is the base, and the changes are layered over it to give
      // the spec that is returned.
      return GroupSpecDifferenceCalculator.applyChangesToSpec(
            changes,
            group.getEntity().getSpec());
   }


   @Override
   protected void reconfigurePrimary() {
      PrimaryGroupEntity entity = group.getEntity();

      // Changes of a kind not tested below fall through every branch and are ignored. This method
      // only sets fields on the entity and writes nothing itself.
      for (GroupChange.SimpleSettingsChange change : changes) {
         if (change instanceof GroupChange.RpoChange) {
            // No lower bound is checked here, whereas the secondary workflow rejects an RPO below
            // 1.
            int newRpo = ((GroupChange.RpoChange)change).getValue();
            log.debug("Updating HMS DB to reflect new RPO = {}", newRpo);
            entity.setRpo(newRpo);
         }
         else if (change instanceof GroupChange.RetentionPolicyChange) {
            // The policy value is converted into a set of tier entities that replaces the entity's
            // whole tier set rather than merging with it.
            Set<GroupRetentionPolicyTierEntity> newTiers = RetentionPolicyVmodlConverter
                  .fromVmodl(((GroupChange.RetentionPolicyChange) change).getValue());
            log.debug("Updating HMS DB to reflect new retention policy.");
            entity.setRetentionPolicyTiers(newTiers);
         }
         else if (change instanceof GroupChange.AutoReplicateNewDisksChange) {
            boolean newAutoReplicateNewDisks = ((GroupChange.AutoReplicateNewDisksChange)change).isValue();
            log.debug("Updating HMS DB to reflect the new AutoReplicateNewDisks flag = {}",
               newAutoReplicateNewDisks);
            entity.setAutoReplicateNewDisks(newAutoReplicateNewDisks);
         }
         else if (change instanceof GroupChange.NameChange) {
            String newName = ((GroupChange.NameChange) change).getValue();
            log.debug("Updating HMS DB to reflect new Name = {}", newName);
            entity.setName(newName);
         }
         else if (change instanceof GroupChange.NetCompressionChange) {
            boolean newNetCompression = ((GroupChange.NetCompressionChange) change).isValue();
            log.debug("Updating HMS DB to reflect new NetworkCompressionEnabled flag ={}",
               newNetCompression);
            entity.setNetworkCompressionEnabled(newNetCompression);
         }
         else if (change instanceof GroupChange.QuiesceGuestChange) {
            boolean newQuiescing = ((GroupChange.QuiesceGuestChange) change).isValue();
            log.debug("Updating HMS DB to reflect new QuiesceGuestEnabled flag ={}",
               newQuiescing);
            entity.setQuiesceGuestEnabled(newQuiescing);
         }
         else if (change instanceof GroupChange.LwdEncryptionChange) {
            boolean newLwdEncryption = ((GroupChange.LwdEncryptionChange) change).isValue();
            log.debug("Updating HMS DB to reflect new LwdEncryptionEnabled flag ={}",
               newLwdEncryption);
            entity.setLwdEncryption(newLwdEncryption);
         }
         else if (change instanceof GroupChange.DataSetsReplicationChange) {
            boolean newDataSetsReplicationChange = ((GroupChange.DataSetsReplicationChange) change).isValue();
            log.debug("Updating HMS DB to reflect new DataSetsReplicationEnabled flag = {}",
               newDataSetsReplicationChange);
            entity.setDataSetsReplicationEnabled(newDataSetsReplicationChange);
         }
      }
   }
}
