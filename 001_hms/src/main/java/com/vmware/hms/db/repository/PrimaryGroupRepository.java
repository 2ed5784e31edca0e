/*
 * Extends GroupRepository for PrimaryGroupEntity with queries by HBR server, destination site,
 * sync status and configuration state. It also offers paged MoId reads and a per-site status
 * summary.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.SortingSpec;

import java.util.List;
import java.util.UUID;

public interface PrimaryGroupRepository extends GroupRepository<PrimaryGroupEntity> {

   /**
    * Takes the HBR server as a UUID, whereas the HBR queries below take it as a String.
    */
   List<PrimaryGroupEntity> getDirtyGroups(UUID hbr);

   Page<String> readGroupsMoIds(int offset, int limit);

   /**
    * offset and limit page the MoIds, and sortBy orders them within one site.
    */
   Page<String> readGroupsMoIdsForSite(int offset, int limit, String siteId, SortingSpec[] sortBy);

   boolean haveConfiguredGroupsForSite(
      String siteId);

   /**
    * A non-null groupIds narrows the count to those groups.
    */
   int countGroupsForSite(String siteId, String[] groupIds);

   List<String> findGroupIdsForHbrServer(String uuid);

   List<String> findGroupIdsToConfigureTunnel();

   List<PrimaryGroupEntity> findGroupsForHbrServer(String uuid);

   List<String> findNetEncryptedGroupIdsForHbrServer(String hbrUuid);

   List<String> findGroupIdsToConfigureNetEncryption(String hbrUuidAsString);

   List<String> findTunnelsForDestinationSite(String siteId);

   List<HbrServerInfoEntity> findHbrsForDestinationSite(String siteId);

   List<String> findGroupsEnabledForReplication();

   List<PrimaryGroupEntity> findGroupsConfigurationInProgress();
   
   List<PrimaryGroupEntity> findGroupsBySyncStatus(int syncStatus);
   
   /**
    * The summary comes back as a CountForGroupStatus array for the given site.
    */
   CountForGroupStatus[] getReplicationsSummary(String siteId);

   List<PrimaryGroupEntity> findGroupsWithMissingHbrServerInfo();
}
