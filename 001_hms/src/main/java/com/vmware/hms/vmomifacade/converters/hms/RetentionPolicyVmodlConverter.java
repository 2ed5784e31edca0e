/*
 * Converts a group retention policy between its binding form, an array of tiers, and a set of tier
 * entities, copying each tier's granularity in minutes and slot count in either direction.
 */
package com.vmware.hms.vmomifacade.converters.hms;

import com.vmware.hms.db.entities.GroupRetentionPolicyTierEntity;
import com.vmware.hms.db.entities.RetentionPolicyTierEntity;
import com.vmware.vim.binding.hms.Group.RetentionPolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RetentionPolicyVmodlConverter  {

   public static Set<GroupRetentionPolicyTierEntity> fromVmodl(final RetentionPolicy vmodl) {
      final Set<GroupRetentionPolicyTierEntity> tierEntities = new HashSet<>();
      // A null policy yields an empty set rather than null.
      if (vmodl == null) {
         return tierEntities;
      }

      for (RetentionPolicy.Tier tier : vmodl.getTiers()) {
         GroupRetentionPolicyTierEntity entity = new GroupRetentionPolicyTierEntity();
         entity.setGranularityInMinutes(tier.getGranularityMinutes());
         entity.setNumSlots(tier.getNumSlots());
         tierEntities.add(entity);
      }

      return tierEntities;
   }


   public static RetentionPolicy toVmodl(final Set<? extends RetentionPolicyTierEntity> entitySet) {

      // Null or empty input maps to null rather than to a policy with no tiers, so a round trip
      // through fromVmodl returns an empty set.
      if (entitySet == null  || entitySet.size() == 0) {
         return null;
      }

      List<RetentionPolicy.Tier> tierList = new ArrayList<>(entitySet.size());
      for (RetentionPolicyTierEntity tierEntity : entitySet) {
         // Tier order follows the given set's iteration order.
         tierList.add(new RetentionPolicy.Tier(tierEntity.getGranularityInMinutes(),
                 tierEntity.getNumSlots()));

      }
      return new RetentionPolicy(tierList.toArray(new RetentionPolicy.Tier[0]));
   }
}
