/*
 * Tabular rows for incoming replications: a single row by group id, and a count and a sorted page
 * under a filter spec, both further limited to a site and a set of groups.
 */
package com.vmware.hms.db.repository;

import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.IncomingReplicationTabularInfo;
import com.vmware.vim.binding.hms.SortingSpec;

public interface SecondaryGroupTabularInfoRepository extends GroupTabularInfoRepository {
   public IncomingReplicationTabularInfo readGroup(String groupId);

   public int countGroups(FilteringSpec filterSpec, String siteMoId, String[] groupMoIds);

   public Page<IncomingReplicationTabularInfo> readGroups(
         int offset,
         int limit,
         SortingSpec[] sortingSpecs,
         FilteringSpec filterSpec,
         String site,
         String[] hbrFilter);
}
