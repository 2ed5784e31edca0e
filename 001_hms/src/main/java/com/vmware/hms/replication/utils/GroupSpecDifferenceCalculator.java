/*
 * Compares two group replication specs and turns each differing setting into a typed GroupChange,
 * then replays such changes onto a spec. calculateSettingChanges reads only the settings of the
 * two specs held by the instance, and emits at most one change per setting in a fixed order.
 * applyChangesToSpec is static and needs no instance, so a change list computed here can be
 * applied later to any spec, with each change type mapped back to its setter.
 */
package com.vmware.hms.replication.utils;

import com.vmware.hms.HmsException;
import com.vmware.hms.replication.reconfigure.GroupChange;
import com.vmware.vim.binding.hms.Group.Settings;
import com.vmware.vim.binding.hms.Group.VcReplicationSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GroupSpecDifferenceCalculator {
   private final VcReplicationSpec oldSpec;
   private final VcReplicationSpec newSpec;

   /**
    * Both specs and their settings must be non-null, because calculateSettingChanges dereferences
    * them without checks.
    */
   public GroupSpecDifferenceCalculator(VcReplicationSpec oldSpec, VcReplicationSpec newSpec) {
      this.oldSpec = oldSpec;
      this.newSpec = newSpec;
   }

   /**
    * Returns an empty list when nothing differs; the new value carried by each change always comes
    * from newSpec.
    */
   public List<GroupChange> calculateSettingChanges() {
      Settings oldSettings = this.oldSpec.getSettings();
      Settings newSettings = this.newSpec.getSettings();
      List<GroupChange> changes = new ArrayList();
      if (oldSettings.getRpo() != newSettings.getRpo()) {
         // The RPO is narrowed to int for RpoChange, and applyChangesToSpec widens it back to long
         // when setting it.
         int newRpo = (int)newSettings.getRpo();
         changes.add(new GroupChange.RpoChange(newRpo));
      }

      if (!Objects.equals(oldSettings.getRetentionPolicy(), newSettings.getRetentionPolicy())) {
         changes.add(new GroupChange.RetentionPolicyChange(newSettings.getRetentionPolicy()));
      }

      if (!Objects.equals(oldSettings.getName(), newSettings.getName())) {
         changes.add(new GroupChange.NameChange(newSettings.getName()));
      }

      if (oldSettings.isNetworkCompressionEnabled() != newSettings.isNetworkCompressionEnabled()) {
         changes.add(new GroupChange.NetCompressionChange(newSettings.isNetworkCompressionEnabled()));
      }

      if (oldSettings.isQuiesceGuestEnabled() != newSettings.isQuiesceGuestEnabled()) {
         changes.add(new GroupChange.QuiesceGuestChange(newSettings.isQuiesceGuestEnabled()));
      }

      // A change is reported when the target server differs, or when no server is named and the
      // scale-out flag changed. For example, server null in both specs with scaleOut false then
      // true yields HbrServerChange(null, true). A null scaleOut is passed on as false.
      if (!Objects.equals(oldSettings.getTargetHbrServer(), newSettings.getTargetHbrServer()) || newSettings.getTargetHbrServer() == null && newSettings.getScaleOut() != null && !Objects.equals(oldSettings.getScaleOut(), newSettings.getScaleOut())) {
         changes.add(new GroupChange.HbrServerChange(newSettings.getTargetHbrServer(), Boolean.TRUE.equals(newSettings.getScaleOut())));
      }

      // A null new value means the setting was not given, so no change is emitted and the old
      // value is kept.
      Boolean newLwdEncryption = newSettings.getLwdEncryptionEnabled();
      if (newLwdEncryption != null && !newLwdEncryption.equals(oldSettings.getLwdEncryptionEnabled())) {
         changes.add(new GroupChange.LwdEncryptionChange(newLwdEncryption));
      }

      // A null new value counts as false. Because the old value is compared as it stands, an old
      // null against a new false still yields a change to false.
      boolean newAutoReplicateNewDisks = Boolean.TRUE.equals(newSettings.getAutoReplicateNewDisks());
      if (!Objects.equals(oldSettings.getAutoReplicateNewDisks(), newAutoReplicateNewDisks)) {
         changes.add(new GroupChange.AutoReplicateNewDisksChange(newAutoReplicateNewDisks));
      }

      if (!Objects.equals(oldSettings.getAutoReplicateNewDisksType(), newSettings.getAutoReplicateNewDisksType())) {
         changes.add(new GroupChange.AutoReplicateNewDisksTypeChange(newSettings.getAutoReplicateNewDisksType()));
      }

      // As with encryption, a null new value leaves the old setting untouched.
      Boolean newDataSetsReplication = newSettings.getDataSetsReplicationEnabled();
      if (newDataSetsReplication != null && !newDataSetsReplication.equals(oldSettings.getDataSetsReplicationEnabled())) {
         changes.add(new GroupChange.DataSetsReplicationChange(newDataSetsReplication));
      }

      return changes;
   }

   /**
    * Mutates the settings of the given spec in place and returns that same object. Changes apply
    * in array order, so a later change of the same type overrides an earlier one. An empty array
    * returns the spec unchanged.
    */
   public static VcReplicationSpec applyChangesToSpec(GroupChange[] changes, VcReplicationSpec spec) throws HmsException {
      GroupChange[] changeArray = changes;
      int length = changes.length;

      for(int i = 0; i < length; ++i) {
         GroupChange change = changeArray[i];
         Settings settings = spec.getSettings();
         if (change instanceof GroupChange.RpoChange) {
            settings.setRpo((long)((GroupChange.RpoChange)change).getValue());
         } else if (change instanceof GroupChange.RetentionPolicyChange) {
            settings.setRetentionPolicy(((GroupChange.RetentionPolicyChange)change).getValue());
         } else if (change instanceof GroupChange.AutoReplicateNewDisksChange) {
            settings.setAutoReplicateNewDisks(((GroupChange.AutoReplicateNewDisksChange)change).isValue());
         } else if (change instanceof GroupChange.AutoReplicateNewDisksTypeChange) {
            settings.setAutoReplicateNewDisksType(((GroupChange.AutoReplicateNewDisksTypeChange)change).getValue());
         } else if (change instanceof GroupChange.NameChange) {
            settings.setName(((GroupChange.NameChange)change).getValue());
         } else if (change instanceof GroupChange.NetCompressionChange) {
            settings.setNetworkCompressionEnabled(((GroupChange.NetCompressionChange)change).isValue());
         } else if (change instanceof GroupChange.QuiesceGuestChange) {
            settings.setQuiesceGuestEnabled(((GroupChange.QuiesceGuestChange)change).isValue());
         } else if (change instanceof GroupChange.LwdEncryptionChange) {
            settings.setLwdEncryptionEnabled(((GroupChange.LwdEncryptionChange)change).isValue());
         } else if (change instanceof GroupChange.HbrServerChange) {
            GroupChange.HbrServerChange hbrServerChange = (GroupChange.HbrServerChange)change;
            settings.setTargetHbrServer(hbrServerChange.getValue());
            // Server and scale-out are always set together, so a server change also resets
            // scale-out to the value the change carries.
            settings.setScaleOut(hbrServerChange.getScaleOut());
         } else {
            if (!(change instanceof GroupChange.DataSetsReplicationChange)) {
               // Changes earlier in the array have already been written to the spec when this
               // throws, so the spec may be left partly updated.
               throw new HmsException("Unrecognized reconfiguration change " + change);
            }

            settings.setDataSetsReplicationEnabled(((GroupChange.DataSetsReplicationChange)change).isValue());
         }
      }

      return spec;
   }
}
