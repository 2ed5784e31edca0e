/*
 * Batch lookup of retention policy tiers: a set of group MoIds yields a String-keyed map of tier
 * sets.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.GroupRetentionPolicyTierEntity;

import java.util.Map;
import java.util.Set;

public interface GroupRetentionPolicyTierRepository {
   Map<String, Set<GroupRetentionPolicyTierEntity>> findRetentionPolicyTiersForGroupMoIds(
      Set<String> groupMoIds);
}
