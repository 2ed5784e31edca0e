/*
 * Reads OutgoingReplicationTabularInfo rows for primary groups as pages or singly, and counts the
 * groups matching a FilteringSpec.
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
    * Takes only the filter, not the site or the group ids that readGroups also accepts.
    */
   int countGroups(FilteringSpec filterBy);

   OutgoingReplicationTabularInfo readGroup(String groupId);
}
