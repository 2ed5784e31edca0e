/*
 * Data-access contract for secondary replication group entities, extending the generic group
 * repository with queries that select groups by site, HBR server, state, VM or reverse tunnel.
 * Paged reads take an offset or start plus a limit and return a Page, while the count methods
 * report totals for the same site and HBR filters so callers can size their paging. State finders
 * cover dirty, recovering, test and error groups. Scale-out groups can be found by the hbrsrvuws
 * ids that manage them, and findNonScaleOutReplications returns the other groups.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.SortingSpec;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Results come in two shapes. The MoID readers return only group MoID strings, either paged
 * (readGroupsMoIds, readGroupsMoIdsForSite, readPageOfGroupMoIdsForHbr) or complete
 * (readAllGroupMoIdsForHbr), whereas the find methods return SecondaryGroupEntity objects.
 * readGroupsMoIdsForSite also orders its page by the supplied sorting specs.
 * haveConfiguredGroupsForSite gives a yes-or-no answer where countGroupsForSite gives the number.
 * findReplicationsByLastGroupError is keyed by an exception class and returns group ids.
 * getActiveScaleOutGroupsCount returns a long, whereas the other counts return int.
 */
public interface SecondaryGroupRepository 
extends GroupRepository<SecondaryGroupEntity> {

   /** @return Secondary group entities being in the dirty state. */
   public List<SecondaryGroupEntity> getDirtyGroups(UUID hbrServerId);

   /** Reads a page of replication group MoIDs. */
   public Page<String> readGroupsMoIds(int offset, int limit);

   /**
    * Find groups MoIds that should appear into results. this involves the following:
    * - site filter
    * - filter specs
    */
   public Page<String> readGroupsMoIdsForSite(
       int offset,
       int limit,
       String siteMoid,
       SortingSpec[] sortingSpecs
       );

   /**
    * Method that fast checks for configured replications for given `siteId`
    */
   public boolean haveConfiguredGroupsForSite(String siteId);

   /**
    * Reads a group moids for given hbr server. limits how much results
    * to return and starts at the offset of 'start' argument
    */
   public Page<String> readPageOfGroupMoIdsForHbr(int start, int limit, String hbrSrvId);

   /**
    * @param hbrId id of requesting hbr
    * @return All Secondary group MoIDs managed by given hbr.
    */
   public Collection<String> readAllGroupMoIdsForHbr(String hbrId);

   /**
    * @return Count of secondary groups for given HBR and site MOIDs, and group MOIDs when not null
    */
   public int countGroupsForHbr(String hbrMoId, String siteMoId, String[] groupMoIds);

   /**
    * @return Count of secondary groups for given site MOID, and group MOIDs when not null
    */
   public int countGroupsForSite(String siteMoId, String[] groupMoIds);

   /**
    * Lookup secondary groups for a given list of hbrServerGroupMoIds
    */
   public List<SecondaryGroupEntity> findByHbrServerGroupMoIds(List<String> hbrServerGroupMoIds);

   /**
    * @return Summary for the count of the secondary groups managed by the given site
    */
   public CountForGroupStatus[] getReplicationsSummary(String siteId);

   /**
    * @return List of recovering groups
    */
   public List<SecondaryGroupEntity> findRecovering();

   /**
    * @return List of groups that are in Test state
    */
   public List<SecondaryGroupEntity> findTestInProgress();

   /**
    * @return List of groups that are in Error/Error Recovering state
    */
   public List<SecondaryGroupEntity> findGroupsInErrorState();

   /**
    * @param siteMoId site Id.
    * @param hbrSrvId HBR server Id.
    * @return The groups with reverse tunnel for the given site and HBR server.
    */
   public List<SecondaryGroupEntity> findGroupsWithReverseTunnelBySiteAndHbr(
           String siteMoId,
           String hbrSrvId);

   /**
    * Returns the IDs of the groups with reverse tunnel on the specified site and for the specified HBR server.
    * @param site ID of the site to check for groups with reverse tunnel for.
    * @param hbrServerId ID of the HBR server to check for groups with reverse tunnel for.
    * @return The IDs of the groups with reverse tunnel on the specified site and for the specified HBR server.
    */
   public Collection<String> findGroupsMoIdsWithReverseTunnelBySiteAndHbr(String site, String hbrServerId);

   /**
    * @param vmMoIds The list of VM MoIds.
    * @return List of group entities that correspond to given virual machineMoId s.
    */
   public List<SecondaryGroupEntity> findGroupsByVm(List<String> vmMoIds);

   /**
    * Finds group entity by 'dormant replication id'
    */
   public SecondaryGroupEntity findByDormantReplicationId(String dormantReplicationId);

   /**
    * @return A list of all scale out groups which are managed by the hbrsrvuwsIds
    */
   public List<SecondaryGroupEntity> findScaleOutGroupsByHbrsrvuws(Set<UUID> hbrsrvuwsIds);

   /**
    * Finds group by HMS VM Id
    */
   public SecondaryGroupEntity findGroupByHmsVmId(String hmsVmId);

   /** @return The list of non scale out replications */
   public List<SecondaryGroupEntity> findNonScaleOutReplications();

   /**
    * Returns the count of the GroupInstance entities corresponding to active scale out groups on all sites and all HBRs.
    * @return The count of the GroupInstance entities corresponding to active scale out groups on all sites and all HBRs.
    */
   public long getActiveScaleOutGroupsCount();

   /**
    * Returns the ids of the groups whose last error is of the specified type or null
    * @param clazz
    *           Type of error to find.
    * @return The ids of the groups whose last error is of the specified type or null.
    */
   public Collection<String> findReplicationsByLastGroupError(Class<? extends Throwable> clazz);
}
