/*
 * Builds an HBR RetentionPolicy from a set of tier entities, one Tier per entity holding its
 * granularity in minutes and its slot count.
 */
package com.vmware.hms.vmomifacade.converters.hbr;

import com.vmware.hms.db.entities.RetentionPolicyTierEntity;
import com.vmware.vim.binding.hbr.replica.RetentionPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RetentionPolicyHbrVmodlConverter {

   /**
    * A null set returns null, and an empty set gives a policy with a zero-length tier array; tier
    * order follows the set's iteration order.
    */
   public static RetentionPolicy toVmodl(Set<? extends RetentionPolicyTierEntity> tierEntites) {
      if (tierEntites == null) {
         return null;
      }

      List<RetentionPolicy.Tier> tiers = new ArrayList<>(tierEntites.size());

      for (RetentionPolicyTierEntity tierEntity : tierEntites) {
         tiers.add(new RetentionPolicy.Tier(
            tierEntity.getGranularityInMinutes(),
            tierEntity.getNumSlots()));
      }

      // Passing a zero-length array lets toArray allocate one of exactly the list's size.
      return new RetentionPolicy(tiers.toArray(new RetentionPolicy.Tier[0]));
   }
}
