/*
 * Reads Group.ExtendedInfo for primary groups as a page filtered by site and group ids, singly, in
 * bulk by id, or as PrimaryGroup.PrimaryExtendedInfo.
 */
package com.vmware.hms.db.repository;

import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.SortingSpec;

public interface PrimaryGroupExtendedInfoRepository extends GroupExtendedInfoRepository {

   /**
    * offset and limit select the page.
    */
   Page<Group.ExtendedInfo> readGroupsForSiteAndGroups(int offset, int limit, String siteId, SortingSpec[] sortBy, String[] groupIds);

   Group.ExtendedInfo readGroup(String groupId);

   Group.ExtendedInfo[] readGroupsById(String[] groupIds);

   PrimaryGroup.PrimaryExtendedInfo readPrimaryGroup(String groupId);
}
