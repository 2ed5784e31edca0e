/*
 * Finds the retention policy tiers attached to a set of groups, keyed by group MO value. It builds
 * a JPQL join from the group entity to its retentionPolicyTiers collection, runs it on the
 * inherited entity manager, and sorts the returned (moValue, tier) pairs into a set per requested
 * group.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.GroupRetentionPolicyTierEntity;
import com.vmware.hms.db.repository.GroupRetentionPolicyTierRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

public class GroupRetentionPolicyTierRepositoryImpl extends EntityAdapter<GroupRetentionPolicyTierEntity>
      implements GroupRetentionPolicyTierRepository {

   /**
    * JPQL identification variables. columnGroupMoValue and columnRPTierId are paths built on the
    * group alias.
    */
   private static final String groupName = "gr";
   private static final String rpTierName = "rpTier";
   private static final String columnGroupMoValue = groupName + ".moValue";
   private static final String columnRPTierId = groupName + ".retentionPolicyTiers";

   public GroupRetentionPolicyTierRepositoryImpl() {
      super(GroupRetentionPolicyTierEntity.class);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.hms.db.repository.GroupRetentionPolicyTierRepository#findRetentionPolicyTiersForGroupMoIds
    * (java.util.Set)
    */
   @Override
   public Map<String, Set<GroupRetentionPolicyTierEntity>> findRetentionPolicyTiersForGroupMoIds(Set<String> groupMoIds) {

      Map<String, Set<GroupRetentionPolicyTierEntity>> result = new HashMap<>();
      // Empty input returns an empty map without querying. Groups that have no tiers are absent
      // from the result rather than mapped to empty sets.
      if (groupMoIds.isEmpty()) {
         return result;
      }

      StringBuilder strQuery = new StringBuilder();
      strQuery.append("select " + columnGroupMoValue + "," + rpTierName);
      strQuery.append(new StringBuilder(" from ").append(GroupEntity.class.getName()).append(" ").append(groupName)
            .append(" join ").append(columnRPTierId).append(" ").append(rpTierName).toString());

      // The query has no where clause, so every group/tier pair is fetched and the requested MO
      // values are filtered in memory below.
      Query query = manager.createQuery(strQuery.toString());

      List<Object[]> resultList = query.getResultList();
      for (Object[] resultRow : resultList) {
         String groupMoId = (String) resultRow[0];
         // Rows for groups that were not requested are ignored. Tiers are collected in a HashSet,
         // so entries that are equal by equals collapse into one.
         if (groupMoIds.contains(groupMoId)) {
            GroupRetentionPolicyTierEntity rpTierEntity = (GroupRetentionPolicyTierEntity) resultRow[1];
            Set<GroupRetentionPolicyTierEntity> tiersEntites = result.get(groupMoId);
            if (tiersEntites == null) {
               tiersEntites = new HashSet<>();
               result.put(groupMoId, tiersEntites);
            }
            tiersEntites.add(rpTierEntity);
         }
      }

      return result;
   }
}
