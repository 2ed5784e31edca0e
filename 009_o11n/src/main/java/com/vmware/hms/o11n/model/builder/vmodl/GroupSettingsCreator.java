/*
 * Turns plugin-side ReplicationSettings into the Group.Settings object used by the replication
 * API. One path builds settings for a new group. The other builds settings for an update on top of
 * an existing Group.Spec. Both copy the same user flags, and both use createRetentionPolicy to
 * turn the tier list into a tier array.
 */
package com.vmware.hms.o11n.model.builder.vmodl;

import com.vmware.hms.o11n.model.ReplicationSettings;
import com.vmware.hms.o11n.model.RetentionPolicyTier;
import com.vmware.hms.o11n.util.ReplicationUtil;
import com.vmware.vim.binding.hms.Group;

import java.util.List;

class GroupSettingsCreator {
   /**
    * Used for new groups: version and target HBR server are never set here, so they keep whatever
    * Group.Settings starts with.
    */
   public static Group.Settings create(ReplicationSettings replicationSettings) {
      Group.Settings settings = new Group.Settings();
      settings.setName(replicationSettings.getName());
      settings.setQuiesceGuestEnabled(replicationSettings.isQuiesceGuestEnabled());
      settings.setRpo(replicationSettings.getRpo());
      settings.setNetworkCompressionEnabled(replicationSettings.isNetworkCompressionEnabled());
      settings.setRetentionPolicy(createRetentionPolicy(replicationSettings.getRetentionPolicyTiers()));
      settings.setLwdEncryptionEnabled(replicationSettings.isEncryptionEnabled());
      settings.setAutoReplicateNewDisks(replicationSettings.isAutoReplicateNewDisks());
      settings.setDataSetsReplicationEnabled(replicationSettings.isDataSetsReplicationEnabled());
      return settings;
   }
   
   /**
    * existentSpec and its settings must be non-null, because version and target HBR server are
    * read from them rather than from the user settings.
    */
   public static Group.Settings create(Group.Spec existentSpec, ReplicationSettings replicationSettings) {
      Group.Settings settings = new Group.Settings();
      settings.setName(replicationSettings.getName());
      settings.setQuiesceGuestEnabled(replicationSettings.isQuiesceGuestEnabled());
      settings.setRpo(replicationSettings.getRpo());
      settings.setNetworkCompressionEnabled(replicationSettings.isNetworkCompressionEnabled());
      settings.setRetentionPolicy(createRetentionPolicy(replicationSettings.getRetentionPolicyTiers()));
      // with MPIT enabled the retention policy is replaced by a single tier built from the MPIT options
      if (replicationSettings.isMpitEnabled()) {
         // The tiers set just above are discarded here, so the MPIT instances and days win over
         // any configured tiers.
         Group.RetentionPolicy.Tier tier =
            ReplicationUtil.createRetentionTier(replicationSettings.getMpitInstances(), replicationSettings.getMpitDays());
         settings.setRetentionPolicy(new Group.RetentionPolicy(new Group.RetentionPolicy.Tier[]{tier}));
      }
      settings.setLwdEncryptionEnabled(replicationSettings.isEncryptionEnabled());
      settings.setVersion(existentSpec.getSettings().getVersion());
      settings.setTargetHbrServer(existentSpec.getSettings().getTargetHbrServer());
      settings.setAutoReplicateNewDisks(replicationSettings.isAutoReplicateNewDisks());
      settings.setDataSetsReplicationEnabled(replicationSettings.isDataSetsReplicationEnabled());
      return settings;
   }
   
   /**
    * A null or empty list gives a null policy, so the settings carry none. Otherwise each tier
    * maps one to one in list order. For example, tiers (15 min, 4 slots) and (60 min, 24 slots)
    * become a two-entry array in that order.
    */
   private static Group.RetentionPolicy createRetentionPolicy(List<RetentionPolicyTier> retentionPolicy) {
      if (retentionPolicy == null || retentionPolicy.size() < 1) {
         return null;
      }
      Group.RetentionPolicy.Tier[] tiers = new Group.RetentionPolicy.Tier[retentionPolicy.size()];
      int i = 0;
      for (RetentionPolicyTier tier : retentionPolicy) {
         tiers[i++] = new Group.RetentionPolicy.Tier(tier.granularityMinutes, tier.numSlots);
      }
      return new Group.RetentionPolicy(tiers);
   }
}
