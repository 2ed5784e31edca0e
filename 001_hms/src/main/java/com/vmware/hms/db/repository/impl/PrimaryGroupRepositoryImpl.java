/*
 * Reads and counts primary group entities with JPQL text built from the entity's class name, using
 * the manager, type and paging helpers inherited from GroupRepositoryImpl. Most lookups filter by
 * the destination site (its moValue or its server uuid), by the owning HBR server uuid, or by flag
 * and state columns, and return either moValue strings or whole entities. An optional filter is
 * appended to the query text and then bound under the same null check, so the text and the bound
 * parameters always agree. Most results come back as the provider returns them;
 * findHbrsForDestinationSite and findGroupsByDestinationDisk reshape the rows in memory.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.entities.Filter;
import com.vmware.jvsl.persistence.entities.Sorter;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.util.CollectionUtils;

/**
 * Ties the generic group repository to PrimaryGroupEntity. The constructors differ only in whether
 * they get a DatabaseService, an EntityManager, or a manager with a transaction, and each passes
 * the entity class up so that type names the entity in every query.
 */
public class PrimaryGroupRepositoryImpl extends GroupRepositoryImpl<PrimaryGroupEntity>
      implements PrimaryGroupRepository {

   public PrimaryGroupRepositoryImpl() {
      super(PrimaryGroupEntity.class);
   }

   public PrimaryGroupRepositoryImpl(DatabaseService dbService) {
      super(PrimaryGroupEntity.class, dbService);
   }

   public PrimaryGroupRepositoryImpl(EntityManager manager) {
      super(PrimaryGroupEntity.class, manager);
   }

   public PrimaryGroupRepositoryImpl(EntityManager manager, EntityTransaction transaction) {
      super(PrimaryGroupEntity.class, manager, transaction);
   }

   @Override
   public Page<String> readGroupsMoIds(int capacity, int startIndex) {
      // The filter lists only the id column from getIdColumnName, so genericReadPage fills the
      // page with id strings rather than entities.
      Filter f = new Filter(type);
      List<String> fields = new ArrayList<String>(1);
      fields.add(getIdColumnName());
      f.setFilteringFields(fields);
      return genericReadPage(capacity, startIndex, f);
   }

   @Override
   public Page<String> readGroupsMoIdsForSite(int capacity, int startIndex,
         String siteMoId, SortingSpec[] sortings) {
      StringBuilder strQuery = new StringBuilder(new StringBuilder(
            "select obj.moValue from ")
            .append(type.getCanonicalName())
            .append(" obj")
            .toString());
      // A null siteMoId adds no where clause, so every group's moValue is paged.
      if (siteMoId != null) {
         strQuery.append(" where obj.destinationSite.moValue = :siteMoId");
      }
      Sorter sorter = new Sorter(PrimaryGroupEntity.class);
      // prepareSorter fills the sorter from the sortings. The sorter was created on the line
      // above, so the order-by text from prepareOrderBy is always appended.
      prepareSorter(sortings, sorter);
      if (sorter != null) {
         strQuery.append(new StringBuilder(" ")
               .append(sorter.prepareOrderBy("obj"))
               .toString());
      }
      Query query = manager.createQuery(strQuery.toString());
      // The parameter is bound only when its clause was appended, because JPA rejects a parameter
      // name that the query does not declare.
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }
      return genericReadPage(capacity, startIndex, query);
   }

   @Override
   public String toField(Group.Property property) {
      switch (property) {
      case sourceSiteUuid:
         return "sourceSite.uuid";
      case destinationSiteUuid:
         return "destinationSite.server.uuid";
      default:
         return super.toField(property);
      }
   }

   @Override
   public boolean haveConfiguredGroupsForSite(String siteMoId) {
      // With a null siteMoId this is true when any group exists at all, since countGroupsForSite
      // then applies no filter.
      boolean result = false;
      int count = countGroupsForSite(siteMoId, null);
      result = (count > 0);
      return result;
   }

   @Override
   public int countGroupsForSite(String siteMoId, String[] groupMoIds) {
      StringBuilder strQuery = new StringBuilder(new StringBuilder(
            "select count(obj) from ").append(type.getCanonicalName()).append(" obj")
            .toString());
      if (siteMoId != null) {
         strQuery.append(" where obj.destinationSite.moValue = :siteMoId");
      }
      if (groupMoIds != null) {
         strQuery.append(siteMoId != null ? " and" : " where").append(" obj.moValue in (:groupMoIds)");
      }
      Query query = manager.createQuery(strQuery.toString());
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         query.setParameter("groupMoIds", Arrays.asList(groupMoIds));
      }
      // A count query normally returns exactly one row; the default of 0 covers the case where no
      // row comes back.
      Number result = 0;
      try {
         // The result is cast to Number rather than to a fixed type so that it works whatever
         // numeric type the provider returns for count.
         result = (Number) query.getSingleResult();
      } catch (NoResultException nre) {
         // ignore
      }
      // intValue wraps any count above Integer.MAX_VALUE.
      return result.intValue();
   }

   @Override
   public List<String> findGroupIdsForHbrServer(String hbrUuid) {
      // A null uuid is rejected outright, since comparing with a null parameter would silently
      // match no rows.
      if (hbrUuid == null) {
         throw new InvalidArgument("HBR server UUID");
      }

      String strQuery = new StringBuilder("select obj.moValue from ").append(type.getCanonicalName())
            .append(" obj")
            .append(" where obj.hbrServerInfo.uuid = :uuid")
            .toString();

      Query query = manager.createQuery(strQuery);
      query.setParameter("uuid", hbrUuid);

      return query.getResultList();
   }

   @Override
   public List<String> findGroupIdsToConfigureTunnel() {
      // Selects groups that need HBR manager configuration and have lwdEncryption off.
      // findGroupIdsToConfigureNetEncryption selects the same groups with lwdEncryption on.
      String strQuery = new StringBuilder("select obj.moValue from ").append(type.getCanonicalName())
            .append(" obj")
            .append(" where obj.configureHbrManager = TRUE")
            .append(" and obj.lwdEncryption = FALSE")
            .toString();

      Query query = manager.createQuery(strQuery);

      return query.getResultList();
   }

   @Override
   public List<String> findGroupIdsToConfigureNetEncryption(String hbrUuid) {
      String strQuery = new StringBuilder("select obj.moValue from ").append(type.getCanonicalName())
            .append(" obj")
            .append(" where obj.configureHbrManager = TRUE")
            .append(" and obj.lwdEncryption = TRUE")
            .toString();

      // A null hbrUuid leaves the query covering all HBR servers; otherwise it is narrowed to one
      // server's groups.
      if (hbrUuid != null) {
         strQuery += " and obj.hbrServerInfo.uuid = :uuid";
      }

      Query query = manager.createQuery(strQuery);
      if (hbrUuid != null) {
         query.setParameter("uuid", hbrUuid);
      }

      return query.getResultList();
   }

   @Override
   public List<PrimaryGroupEntity> findGroupsForHbrServer(String hbrUuid) {
      if (hbrUuid == null) {
         throw new InvalidArgument("HBR server UUID");
      }

      // Uses the same filter as findGroupIdsForHbrServer but returns the entities themselves.
      String strQuery = new StringBuilder("select obj from ").append(type.getCanonicalName())
            .append(" obj")
            .append(" where obj.hbrServerInfo.uuid = :uuid")
            .toString();

      Query query = manager.createQuery(strQuery);
      query.setParameter("uuid", hbrUuid);

      return query.getResultList();
   }

   @Override
   public List<String> findNetEncryptedGroupIdsForHbrServer(String hbrUuid) {
      if (hbrUuid == null) {
         throw new InvalidArgument("HBR server UUID");
      }

      String strQuery = new StringBuilder("select obj.moValue from ").append(type.getCanonicalName())
            .append(" obj")
            .append(" where obj.hbrServerInfo.uuid = :uuid")
            .append(" and obj.lwdEncryption = TRUE")
            .toString();

      Query query = manager.createQuery(strQuery);
      query.setParameter("uuid", hbrUuid);

      return query.getResultList();
   }

   @Override
   public List<String> findTunnelsForDestinationSite(String siteUuid) {
      if (siteUuid == null) {
         throw new InvalidArgument("Destination site UUID");
      }

      // Many groups can share one HBR server and therefore one tunnel, so DISTINCT returns each
      // tunnel id once. Groups whose HBR info has no tunnel id are left out.
      String strQuery = new StringBuilder(
            "SELECT DISTINCT obj.hbrServerInfo.tunnelId FROM ")
            .append(type.getCanonicalName())
            .append(" obj")
            .append(" WHERE obj.destinationSite.server.uuid = :siteUuid")
            .append(" AND obj.hbrServerInfo.tunnelId is not null")
            .toString();

      Query query = manager.createQuery(strQuery);
      query.setParameter("siteUuid", siteUuid);

      return query.getResultList();
   }

   @Override
   public List<HbrServerInfoEntity> findHbrsForDestinationSite(String siteUuid) {
      if (siteUuid == null) {
         throw new InvalidArgument("Destination site UUID");
      }

      String strQuery = new StringBuilder(
            "SELECT obj.hbrServerInfo FROM ")
            .append(type.getCanonicalName())
            .append(" obj")
            .append(" WHERE obj.destinationSite.server.uuid = :siteUuid")
            .toString();

      Query query = manager.createQuery(strQuery);
      query.setParameter("siteUuid", siteUuid);

      // The query returns one row per group, so an HBR server used by several groups appears
      // several times.
      List<HbrServerInfoEntity> hbrServers = query.getResultList();

      // Keep only the first entry for each HBR server UUID
      List<HbrServerInfoEntity> uniqueHbrServers = new LinkedList<HbrServerInfoEntity>();
      Set<String> hbrUuids = new HashSet<String>();
      // Duplicates are removed while keeping the first entity seen and the original order. For
      // example, rows with uuids A, B, A give [A, B]. A null uuid is also tracked in the set, so
      // only the first server with a null uuid is kept.
      for (HbrServerInfoEntity hbrServer : hbrServers) {
         String hbrUuid = hbrServer.getUuid();
         if (hbrUuids.contains(hbrUuid)) {
            continue;
         }

         uniqueHbrServers.add(hbrServer);
         hbrUuids.add(hbrUuid);
      }
      return uniqueHbrServers;
   }

   @Override
   public List<String> findGroupsEnabledForReplication() {
      // Selects groups that are not in the recovered status and are still attached to their source
      // VMs.
      String strQuery = new StringBuilder(
            "select primaryGroup.moValue from ")
            .append(type.getCanonicalName())
            .append(" primaryGroup")
            .append(" where (primaryGroup.groupStatus <> :recoveredStatus)")
            .append(" and (primaryGroup.detachedFromSourceVms = :detachedFromSourceVms)")
            .toString();
      Query query = manager.createQuery(strQuery);
      query.setParameter("recoveredStatus", Group.Status.recovered);
      query.setParameter("detachedFromSourceVms", false);
      return query.getResultList();
   }

   @Override
   public List<PrimaryGroupEntity> findGroupsConfigurationInProgress() {
      String strQuery = new StringBuilder(
            "select primaryGroup from ")
            .append(type.getCanonicalName())
            .append(" primaryGroup")
            .append(" where (primaryGroup.configurationState = :configurationState)")
            .toString();
      Query query = manager.createQuery(strQuery);
      // The configuration state is compared with its name string, whereas groupStatus above is
      // bound as the enum value itself.
      query.setParameter("configurationState",
            Group.Info.ConfigurationState.inprogress.name());
      return query.getResultList();
   }

   @Override
   public Map<PrimaryGroupEntity, List<DatastorePath>> findGroupsByDestinationDisk(
         UUID destinationUUID, List<DatastorePath> datastorePaths) {
      // A null site or a null or empty path list returns an empty map at once, which also avoids
      // building an empty "AND ()" clause.
      if (destinationUUID == null || CollectionUtils.isEmpty(datastorePaths)) {
         return Collections.emptyMap();
      }

      StringBuilder strQuery = new StringBuilder("SELECT DISTINCT obj, disk FROM ");
      strQuery.append(type.getCanonicalName());
      strQuery.append(" obj");
      strQuery.append(" JOIN obj.vms vm");
      strQuery.append(" JOIN vm.disks disk");
      strQuery.append(" WHERE obj.destinationSite.server.uuid = :siteUuid");
      strQuery.append(" AND disk.isExcluded = :isExcluded");

      // One OR term is built per path, each with parameter names suffixed by the path's index. For
      // two paths the clause reads (…:datastoreMoid0 … :fileName0) OR (…:datastoreMoid1 …
      // :fileName1). Disks flagged as excluded are skipped by the isExcluded parameter above.
      strQuery.append(" AND (");
      for (int i = 0; i < datastorePaths.size(); i++) {
         strQuery.append((i == 0) ? "" : " OR ");
         strQuery.append("(disk.destinationDatastoreMoid = :datastoreMoid");
         strQuery.append(i);
         strQuery.append(" AND disk.destinationPath = :path");
         strQuery.append(i);
         strQuery.append(" AND disk.destinationDiskFileName = :fileName");
         strQuery.append(i);
         strQuery.append(")");
      }
      strQuery.append(")");

      Query query = manager.createQuery(strQuery.toString());
      query.setParameter("siteUuid", destinationUUID.toString());
      query.setParameter("isExcluded", false);
      // The binding loop must use the same indices as the loop that built the text, or a named
      // parameter is left unbound.
      for (int i = 0; i < datastorePaths.size(); i++) {
         DatastorePath datastorePath = datastorePaths.get(i);
         // Each path is matched by its datastore's moid value, its directory path and its file
         // name, which must all equal the disk's stored destination.
         query.setParameter("datastoreMoid" + i, datastorePath.getDatastore().getValue());
         query.setParameter("path" + i, datastorePath.getPath());
         query.setParameter("fileName" + i, datastorePath.getFileName());
      }

      // Each row is an Object array of the group and one matching disk; DISTINCT drops any
      // repeated group-disk pairs produced by the joins.
      List<Object[]> summaryRows = query.getResultList();
      if (summaryRows.isEmpty()) {
         return Collections.emptyMap();
      }

      Map<PrimaryGroupEntity, List<DatastorePath>> result =
            new HashMap<PrimaryGroupEntity, List<DatastorePath>>();

      // Rows are grouped by their group entity, and each value lists the matching disks' own
      // destination paths. For example, rows (G1,d1), (G1,d2), (G2,d3) give G1 → [d1's
      // destination, d2's destination] and G2 → [d3's destination].
      for (Object[] row : summaryRows) {
         if (!result.containsKey(row[0])) {
            result.put((PrimaryGroupEntity) row[0], new ArrayList<DatastorePath>());
         }
         result.get(row[0]).add(((DiskEntity) row[1]).getDisk().getDestination());
      }

      return result;
   }

   @Override
   public List<PrimaryGroupEntity> getDirtyGroups(UUID siteUuid) {
      String select = new StringBuilder("SELECT obj FROM ")
            .append(type.getCanonicalName())
            .append(" obj WHERE obj.isDirty = true")
            .append(" AND destinationSite.server.uuid = :uuid")
            .toString();
      Query query = manager.createQuery(select);
      // A null siteUuid throws NullPointerException here, before any query runs.
      query.setParameter("uuid", siteUuid.toString());

      return query.getResultList();
   }

   @Override
   public List<PrimaryGroupEntity> findGroupsBySyncStatus(int syncStatus) {
      // The sync status is matched exactly against the synchStatus column.
      String select = new StringBuilder("SELECT obj FROM ")
            .append(type.getCanonicalName())
            .append(" obj WHERE obj.synchStatus = :synchStatus")
            .toString();
      Query query = manager.createQuery(select);
      query.setParameter("synchStatus", syncStatus);

      return query.getResultList();
   }

   @Override
   public CountForGroupStatus[] getReplicationsSummary(String siteMoId) {
      // Produces one row per pair of groupStatus and rpoViolation, holding the count of groups
      // with that pair. A null siteMoId counts across all sites. The rows are converted to
      // CountForGroupStatus values by the shared static helper in GroupRepositoryImpl.
      StringBuilder querySb = new StringBuilder("select count(primaryGroup), primaryGroup.groupStatus,");
      querySb.append(" primaryGroup.rpoViolation from ");
      querySb.append(type.getCanonicalName());
      querySb.append(" primaryGroup");
      if (siteMoId != null) {
         querySb.append(" where primaryGroup.destinationSite.moValue = :siteMoId");
      }
      querySb.append(" group by primaryGroup.groupStatus, primaryGroup.rpoViolation");

      Query query = manager.createQuery(querySb.toString());
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }

      List<Object[]> summaryRows = query.getResultList();

      return GroupRepositoryImpl.processReplicationsSummaryQueryResult(summaryRows);
   }

   @Override
   public List<PrimaryGroupEntity> findGroupsWithMissingHbrServerInfo() {
      // Finds groups that have no HBR server info attached but are in one of the states listed in
      // enabledStates.
      String select = new StringBuilder("SELECT obj FROM ")
            .append(type.getCanonicalName())
            .append(" obj WHERE obj.hbrServerInfo is null")
            .append(" and obj.configurationState in (:enabledStates)")
            .toString();
      Query query = manager.createQuery(select);

      // The states are bound as a collection so that the IN clause can take several names; at
      // present the set holds only the ok state.
      Set<String> enabledStates = new HashSet<String>();
      enabledStates.add(Group.Info.ConfigurationState.ok.name());
      query.setParameter("enabledStates", enabledStates);

      return query.getResultList();
   }
}
