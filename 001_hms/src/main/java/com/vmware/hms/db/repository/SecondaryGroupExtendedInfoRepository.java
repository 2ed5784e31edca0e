/*
 * Read-only lookups of extended information for secondary groups: one group by MoID, or a page
 * filtered by site, HBR server and a set of group MoIDs.
 */
package com.vmware.hms.db.repository;

import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.SortingSpec;

public interface SecondaryGroupExtendedInfoRepository extends GroupExtendedInfoRepository {
   public Group.ExtendedInfo readGroup(String moId);
   public SecondaryGroup.SecondaryExtendedInfo readSecondaryGroup(String moId);
   public Page<Group.ExtendedInfo> readGroupsForSiteAndGroups(
         int start,
         int length, 
         String siteMoId, 
         String hbrMoId, 
         SortingSpec[] sortingSpecs, 
         String[] groupMoIds);
}
