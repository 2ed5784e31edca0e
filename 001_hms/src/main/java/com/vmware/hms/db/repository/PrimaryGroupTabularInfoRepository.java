/*
 * Reads OutgoingReplicationTabularInfo rows for primary groups as pages or singly, and counts the
 * groups matching a FilteringSpec, a site and group ids.
 */
package com.vmware.hms.db.repository;

import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.OutgoingReplicationTabularInfo;
import com.vmware.vim.binding.hms.SortingSpec;

public interface PrimaryGroupTabularInfoRepository extends GroupTabularInfoRepository {

   Page<OutgoingReplicationTabularInfo> readGroups(
      int offset, int limit, SortingSpec[] sortBy, FilteringSpec filterBy, String siteId, String[] groupsToRead);

   /**
    * Counts the rows readGroups can return for the same filter, site and group ids.
    */
   int countGroups(FilteringSpec filterBy, String siteId, String[] groupsToRead);

   OutgoingReplicationTabularInfo readGroup(String groupId);
}
