/*
 * Runs JPQL queries over secondary group entities, returning mo-values, counts, status summaries
 * or entities filtered by source site, HBR server, VM, disk paths, recovery or test state and last
 * error. Each query is built as a string from the entity's canonical name plus optional clauses.
 * Every named parameter appended under a condition is bound under the same condition, so clause
 * text and bindings must change together. All queries run on the manager inherited from
 * GroupRepositoryImpl. Paged reads hand a Query or Filter to genericReadPage, and the status
 * summary passes its grouped rows to processReplicationsSummaryQueryResult.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.entities.Filter;
import com.vmware.jvsl.persistence.entities.Sorter;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.SortingSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.util.CollectionUtils;

/**
 * Binds the generic group repository to SecondaryGroupEntity. The constructors differ only in
 * where the entity manager and transaction come from, and each passes the entity class up to the
 * parent.
 */
public class SecondaryGroupRepositoryImpl extends GroupRepositoryImpl<SecondaryGroupEntity> 
      implements SecondaryGroupRepository {

   public SecondaryGroupRepositoryImpl() {
      super(SecondaryGroupEntity.class);
   }

   public SecondaryGroupRepositoryImpl(DatabaseService dbService) {
      super(SecondaryGroupEntity.class, dbService);
   }

   public SecondaryGroupRepositoryImpl(EntityManager manager) {
      super(SecondaryGroupEntity.class, manager);
   }

   public SecondaryGroupRepositoryImpl(EntityManager manager,
         EntityTransaction transaction) {
      super(SecondaryGroupEntity.class, manager, transaction);
   }

   /**
    * Restricts a Filter on the entity type to the single column named by getIdColumnName, so the
    * page holds those column values rather than whole entities. Slicing by capacity and startIndex
    * is left to genericReadPage.
    */
   public Page<String> readGroupsMoIds(int capacity, int startIndex) {
      Filter f = new Filter(type);
      List<String> fields = new ArrayList<String>(1);
      fields.add(getIdColumnName());
      f.setFilteringFields(fields);
      return genericReadPage(capacity, startIndex, f);
   }

   /**
    * Pages group mo-values, optionally limited to one source site and ordered by the sorting spec.
    * A null siteMoId leaves out both the where clause and its binding, so groups from all sites
    * are listed.
    */
   public Page<String> readGroupsMoIdsForSite(int capacity, int startIndex, String siteMoId,
                                              SortingSpec[] sorting) {
      StringBuilder strQuery = new StringBuilder().append("select obj.moValue from ")
                                                  .append(type.getCanonicalName())
                                                  .append(" obj");
      if (siteMoId != null) {
         strQuery.append(" where obj.").append("sourceSite.moValue")
                 .append(" = :siteMoId");
      }
      // The sorter is built for the entity class and filled from the SortingSpec array by
      // prepareSorter. Its order-by text is appended after any where clause, because JPQL places
      // ORDER BY last.
      Sorter sorter = new Sorter(SecondaryGroupEntity.class);
      prepareSorter(sorting, sorter);
      if (sorter != null) {
         strQuery.append(" ").append(sorter.prepareOrderBy("obj"));
      }
      Query query = manager.createQuery(strQuery.toString());
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }

      return genericReadPage(capacity, startIndex, query);
   }

   /**
    * True when countGroupsForSite finds at least one group. With a null siteMoId that count spans
    * all sites, so the answer becomes whether any group exists at all.
    */
   public boolean haveConfiguredGroupsForSite(String siteMoId) {
      boolean result = false;
      int count = countGroupsForSite(siteMoId, null);
      result = (count > 0);

      return result;
   }

   /**
    * Shared by the paged and unpaged HBR readers so both match on the same path: the uuid of the
    * server behind the group's hbrServer. countGroupsForHbr instead matches on the hbrServer's
    * mo-value.
    */
   private Query prepareReadGroupMoIdsForHbrQuery(String hbrServerUuid) {
      String strQuery = new StringBuilder().append("select obj.moValue from ")
                                           .append(type.getCanonicalName())
                                           .append(" obj")
                                           .append(" where obj.")
                                           .append("hbrServer.server.uuid")
                                           .append(" = :uuid").toString();

      Query query = manager.createQuery(strQuery);
      query.setParameter("uuid", hbrServerUuid);
      return query;
   }

   public Page<String> readPageOfGroupMoIdsForHbr(int capacity, int startIndex, String hbrServerUuid) {
      Query query = prepareReadGroupMoIdsForHbrQuery(hbrServerUuid);

      return genericReadPage(capacity, startIndex, query);
   }

   /**
    * Runs the same query without paging and returns every match at once. Per JPA, getResultList
    * gives an empty list rather than null when nothing matches.
    */
   public Collection<String> readAllGroupMoIdsForHbr(String hbrServerUuid) {
      Query query = prepareReadGroupMoIdsForHbrQuery(hbrServerUuid);
      @SuppressWarnings("unchecked")
      Collection<String> result = query.getResultList();
      return result;
   }

   /**
    * Counts groups whose hbrServer mo-value equals hbrServerMoId, narrowed to one source site when
    * siteMoId is given and to the given group mo-values when groupMoIds is given. The HBR
    * restriction is always present, so a null hbrServerMoId is bound as the value instead of
    * dropping the clause.
    */
   public int countGroupsForHbr(String hbrServerMoId, String siteMoId, String[] groupMoIds) {
      StringBuilder strQuery = new StringBuilder().append("select count(obj) from ")
                                                  .append(type.getCanonicalName())
                                                  .append(" obj");
      // Build query restriction on HbrServer
      strQuery.append(" where obj.hbrServer.moValue")
              .append(" = :moValue");
      // Build query restriction on Site if needed
      if (siteMoId != null) {
         strQuery.append(" and obj.sourceSite.moValue")
                 .append(" = :siteMoId");
      }
      if (groupMoIds != null) {
         strQuery.append(" and obj.moValue in (:groupMoIds)");
      }
      Query query = manager.createQuery(strQuery.toString());
      query.setParameter("moValue", hbrServerMoId);
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         query.setParameter("groupMoIds", Arrays.asList(groupMoIds));
      }
      // Starts at 0 so that a NoResultException leaves the count at zero. The aggregate is read as
      // a Number and narrowed with intValue for the int return type.
      Number result = 0;
      try {
         result = (Number) query.getSingleResult();
      } catch (NoResultException e) {
         // no matched records has been found
      }
      return result.intValue();
   }

   /**
    * Uses the same counting pattern without the HBR restriction. A null siteMoId and null
    * groupMoIds drop the where clause, so the result is the total number of secondary groups.
    */
   public int countGroupsForSite(String siteMoId, String[] groupMoIds) {
      StringBuilder strQuery = new StringBuilder().append("select count(obj) from ")
                                                  .append(type.getCanonicalName())
                                                  .append(" obj");
      // Build query restriction on Site if needed
      if (siteMoId != null) {
         strQuery.append(" where obj.sourceSite.moValue")
                 .append(" = :siteMoId");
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
      Number result = 0;
      try {
         result = (Number) query.getSingleResult();
      } catch (NoResultException e) {
         // no matched records has been found
      }
      return result.intValue();
   }

   /**
    * Maps group properties to entity field paths used when filtering and sorting. status and the
    * two site uuids override the parent mapping; every other property falls through to
    * GroupRepositoryImpl.toField. sourceSiteUuid reaches the uuid through sourceSite.server, while
    * destinationSiteUuid reads destinationSite.uuid directly.
    */
   @Override
   public String toField(Group.Property property) {
      String result = null;
      switch (property) {
         case status:
            result = "groupStatus";
            break;
         case sourceSiteUuid:
            result = "sourceSite.server.uuid";
            break;
         case destinationSiteUuid:
            result = "destinationSite.uuid";
            break;
         default:
            result = super.toField(property);
            break;
      }
      return result;
   }
   
   @Override
   public List<SecondaryGroupEntity> findByHbrServerGroupMoIds(List<String> moIds) {
      // Returns an empty list for null or empty input before any query is built, since the loop
      // below would otherwise leave a bare 'where' with no condition.
      if (CollectionUtils.isEmpty(moIds)) {
         return Collections.emptyList();
      }
      
      StringBuilder strQuery = new StringBuilder()
            .append("select obj from ").append(type.getCanonicalName())
            .append(" obj where");
      Map<Integer, String> parameterMap = new HashMap<>();
      
      // Builds one positional parameter per id, joined by 'or'. For ids [a, b] the text becomes '
      // obj.hbrServerGroupId=?0 or obj.hbrServerGroupId=?1', and the map records 0->a and 1->b so
      // the bindings below use the same positions. Duplicate ids just repeat a condition.
      int size = moIds.size();
      for (int i = 0; i < size; i ++ ) {
         strQuery.append(" obj.hbrServerGroupId=?").append(i);
         if (i != size - 1) {
            strQuery.append(" or");
         }
         parameterMap.put(i, moIds.get(i));
      }
      
      Query query = manager.createQuery(strQuery.toString());
      
      for (Map.Entry<Integer, String> entry : parameterMap.entrySet()) {
         query.setParameter(entry.getKey(), entry.getValue());
      }
      
      @SuppressWarnings("unchecked")
      List<SecondaryGroupEntity> resultList = query.getResultList();
      
      return resultList;
   }

   /**
    * Lists groups flagged dirty whose source site server uuid equals the string form of the given
    * UUID. siteUuid must be non-null, because toString is called on it.
    */
   @Override
   public List<SecondaryGroupEntity> getDirtyGroups(UUID siteUuid) {
      String select = new StringBuilder().append("SELECT obj FROM ")
                                         .append(type.getCanonicalName())
                                         .append(" obj")
                                         .append(" WHERE obj.").append("isDirty").append(" = true")
                                         .append(" AND sourceSite.server.uuid = :uuid")
                                         .toString();
      Query query = manager.createQuery(select);
      query.setParameter("uuid", siteUuid.toString());
      @SuppressWarnings("unchecked")
      List<SecondaryGroupEntity> result = query.getResultList();
      return result;
   }

   @Override
   public CountForGroupStatus[] getReplicationsSummary(String siteMoId) {
      // Groups by status and RPO-violation flag, so each row is [count, status, flag]. For one
      // status S this might give [3, S, false] and [1, S, true]. The select order fixes the column
      // positions that processReplicationsSummaryQueryResult receives. A null siteMoId summarises
      // all sites.
      String queryStr = "select count(secondaryGroup), secondaryGroup.groupStatus, secondaryGroup.rpoViolation"
            + " from " + SecondaryGroupEntity.class.getCanonicalName() + " secondaryGroup";
      if (siteMoId != null) {
         queryStr += " where secondaryGroup.sourceSite.moValue = :siteMoId";
      }
      queryStr += " group by secondaryGroup.groupStatus, secondaryGroup.rpoViolation";
      Query query = manager.createQuery(queryStr);
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }
      @SuppressWarnings("unchecked")
      List<Object[]> summaryRows = query.getResultList();
      return processReplicationsSummaryQueryResult(summaryRows);
   }

   @Override
   public List<SecondaryGroupEntity> findRecovering() {
      // Only groups with a positive recoveryOperation value count as recovering; zero or negative
      // values are left out.
      String queryStr = "select g from " 
                        + SecondaryGroupEntity.class.getCanonicalName()
                        + " g where g.recoveryOperation > 0";
      Query query = manager.createQuery(queryStr);
      @SuppressWarnings("unchecked")
      List<SecondaryGroupEntity> result = query.getResultList();
      return result;
   }

   @Override
   public List<SecondaryGroupEntity> findTestInProgress() {
      // Matches either of two test-recovery states. Both are bound as the toString values of the
      // enum constants, so the state is compared as text.
      String queryStr = "select group from "
            + SecondaryGroupEntity.class.getCanonicalName()
            + " group where group.testRecoveryState = :testInProgress"
            + " or group.testRecoveryState = :cleanupInProgress";
      Query query = manager.createQuery(queryStr);
      query.setParameter("testInProgress",
            Group.TestRecovery.TestRecoveryState.testInProgress.toString());
      query.setParameter("cleanupInProgress",
            Group.TestRecovery.TestRecoveryState.cleanupInProgress.toString());
      @SuppressWarnings("unchecked")
      List<SecondaryGroupEntity> result = query.getResultList();
      return result;
   }

   @Override
   public List<SecondaryGroupEntity> findGroupsInErrorState() {
      String selectQueryStr = "select group from "
            + SecondaryGroupEntity.class.getCanonicalName()
            + " group where configurationstate = :error";
      Query query = manager.createQuery(selectQueryStr);
      // The error state is bound as the string form of the enum constant, like the test-recovery
      // states above.
      query.setParameter("error", Group.CommonInfo.ConfigurationState.error.toString());
      @SuppressWarnings("unchecked")
      List<SecondaryGroupEntity> result = query.getResultList();
      return result;
   }

   @Override
   public List<SecondaryGroupEntity> findGroupsWithReverseTunnelBySiteAndHbr(String siteUuid, String hbrUuid) {
      // Keeps groups that have a reverse tunnel id and come from the given source site. hbrUuid
      // narrows the result to one HBR server only when non-null, and its clause and binding are
      // added under the same check.
      String selectQueryStr = "SELECT group FROM "
            + SecondaryGroupEntity.class.getCanonicalName()
            + " group WHERE"
            + " reverseTunnelId IS NOT NULL"
            + " AND sourceSite.server.uuid = :siteUuid";
      if (hbrUuid != null) {
         selectQueryStr += " AND hbrServer.server.uuid = :hbrUuid";
      }
      Query query = manager.createQuery(selectQueryStr);
      query.setParameter("siteUuid", siteUuid);
      if (hbrUuid != null) {
         query.setParameter("hbrUuid", hbrUuid);
      }
      @SuppressWarnings("unchecked")
      List<SecondaryGroupEntity> result = query.getResultList();
      return result;
   }

   @Override
   public Collection<String> findGroupsMoIdsWithReverseTunnelBySiteAndHbr(
         String siteUuid, String hbrUuid) {
      // Applies the same criteria as findGroupsWithReverseTunnelBySiteAndHbr but projects only
      // each group's moValue. The two query strings must be kept in step if the criteria change.
      String selectQueryStr = "SELECT group.moValue FROM "
            + SecondaryGroupEntity.class.getCanonicalName()
            + " group WHERE"
            + " reverseTunnelId IS NOT NULL"
            + " AND sourceSite.server.uuid = :siteUuid";
      if (hbrUuid != null) {
         selectQueryStr += " AND hbrServer.server.uuid = :hbrUuid";
      }
      Query query = manager.createQuery(selectQueryStr);
      query.setParameter("siteUuid", siteUuid);
      if (hbrUuid != null) {
         query.setParameter("hbrUuid", hbrUuid);
      }
      @SuppressWarnings("unchecked")
      Collection<String> result = query.getResultList();
      return result;
   }

   @Override
   public List<SecondaryGroupEntity> findGroupsByVm(List<String> vmMoIds) {
      // Joins each group to its vms and keeps those whose vcVmMoId is in the list. The query has
      // no DISTINCT, so a group with several listed VMs appears once per match.
      final String strQuery = new StringBuilder()
            .append("select g from ")
            .append(type.getCanonicalName())
            .append(" g join g.vms v where v.vcVmMoId in :vmIds")
            .toString();
      final Query query = manager.createQuery(strQuery);
      query.setParameter("vmIds", vmMoIds);
      return query.getResultList();
   }

   @Override
   public SecondaryGroupEntity findByDormantReplicationId(String dormantReplicationId) {
      String queryStr = new StringBuilder().append("SELECT obj FROM ").append(SecondaryGroupEntity.class.getCanonicalName())
                                           .append(" obj where obj.dormantReplicationId=:dormantReplicationId").toString();
      Query query = manager.createQuery(queryStr);
      query.setParameter("dormantReplicationId", dormantReplicationId);
      try {
         // Returns the single matching group, or null when none exists. Per JPA, more than one
         // match raises NonUniqueResultException, which is not caught here.
         return (SecondaryGroupEntity) query.getSingleResult();
      } catch (NoResultException e) {
         // no matched records has been found
         return null;
      }
   }
   
   @Override
   public Map<SecondaryGroupEntity, List<DatastorePath>> findGroupsByDestinationDisk(
         UUID sourceUUID, List<DatastorePath> datastorePaths) {
      
      // Maps each group from the given source site to the destination paths of its non-excluded
      // disks that match any requested datastore path. A null UUID or an empty path list returns
      // an empty map without querying.
      if (sourceUUID == null || CollectionUtils.isEmpty(datastorePaths)) {
         return Collections.emptyMap();
      }
      
      StringBuilder strQuery = new StringBuilder("SELECT DISTINCT obj, disk FROM ");
      strQuery.append(type.getCanonicalName());
      strQuery.append(" obj");
      strQuery.append(" JOIN obj.vms vm");
      strQuery.append(" JOIN vm.disks disk");
      strQuery.append(" WHERE obj.sourceSite.server.uuid = :siteUuid");
      strQuery.append(" AND disk.isExcluded = :isExcluded");
      strQuery.append(" AND (");
      // Each requested path adds one parenthesised triple of datastore moid, directory and file
      // name, and the triples are OR-ed together. With two paths the clause reads
      // (...:datastoreMoid0...:fileName0) OR (...:datastoreMoid1...:fileName1), matching the
      // suffixed parameters bound in the loop below.
      for (int i = 0; i < datastorePaths.size(); i ++) {
         strQuery.append(i == 0? "" : " OR ");
         strQuery.append("(disk.destinationDatastoreMoid = :datastoreMoid").append(i);
         strQuery.append(" AND disk.destinationPath = :path").append(i);
         strQuery.append(" AND disk.destinationDiskFileName = :fileName").append(i);
         strQuery.append(")");
      }
      strQuery.append(")");
      Query query = manager.createQuery(strQuery.toString());
      query.setParameter("siteUuid", sourceUUID.toString());
      query.setParameter("isExcluded", false);
      
      for (int i = 0; i < datastorePaths.size(); i ++) {
         DatastorePath datastorePath = datastorePaths.get(i);
         query.setParameter("datastoreMoid" + i, datastorePath.getDatastore().getValue());
         query.setParameter("path" + i, datastorePath.getPath());
         query.setParameter("fileName" + i, datastorePath.getFileName());
      }
      
      @SuppressWarnings("unchecked")
      List<Object[]> summaryRows = query.getResultList();
      
      if (summaryRows.isEmpty()) {
         return Collections.emptyMap();
      }
      
      // Rows are [group, disk] pairs. A group seen for the first time gets a new list, and each
      // row adds that disk's destination, read from the disk entity rather than from the request.
      // DISTINCT over the pair keeps one row per group and disk.
      Map<SecondaryGroupEntity, List<DatastorePath>> result = new HashMap<>();
      for (Object[] row : summaryRows) {
         if (! result.containsKey(row[0])) {
            result.put((SecondaryGroupEntity)row[0], new ArrayList<>());
         }
         result.get(row[0]).add(((DiskEntity)row[1]).getDisk().getDestination());
      }
      return result;
   }

   @Override
   public List<SecondaryGroupEntity> findScaleOutGroupsByHbrsrvuws(Set<UUID> hbrUuids) {
      final StringBuilder strQuery = new StringBuilder("SELECT obj FROM ")
            .append(type.getCanonicalName()).append(" obj ");

      // This flag decides the join, whether the scaleOut condition starts with WHERE or AND, and
      // whether hbrUuids is bound, so all three stay consistent.
      final boolean hbrsFiltered = hbrUuids != null && !hbrUuids.isEmpty();
      if (hbrsFiltered) {
         strQuery.append("JOIN ").append(HbrServerEntity.class.getCanonicalName())
               .append(" hbr ");
         strQuery.append("ON obj.hbrServer = hbr.moValue ");
         strQuery.append("WHERE hbr.server.uuid IN :hbrUuids ");
      }
      strQuery.append(hbrsFiltered ? "AND " : "WHERE ")
            .append("obj.scaleOut = 'true'");

      final Query query = manager.createQuery(strQuery.toString());
      if (hbrsFiltered) {
         // UUIDs are converted to strings, matching how the other queries here bind uuids through
         // toString.
         query.setParameter("hbrUuids", hbrUuids.stream()
               .map(UUID::toString)
               .collect(Collectors.toSet()));
      }
      @SuppressWarnings("unchecked")
      final List<SecondaryGroupEntity> resultList = query.getResultList();
      return resultList;
   }

   @Override
   public SecondaryGroupEntity findGroupByHmsVmId(String hmsVmMoId) {
      // Returns the group owning the VM with this HMS mo-value, or null when none does. Per JPA,
      // more than one matching group raises an uncaught NonUniqueResultException.
      final String strQuery = new StringBuilder()
            .append("select g from ")
            .append(type.getCanonicalName())
            .append(" g join g.vms v where v.moValue = :hmsVmMoId")
            .toString();
      final Query query = manager.createQuery(strQuery);
      query.setParameter("hmsVmMoId", hmsVmMoId);
      try {
         return (SecondaryGroupEntity) query.getSingleResult();
      } catch (NoResultException e) {
      }
      return null;
   }

   @Override
   public List<SecondaryGroupEntity> findNonScaleOutReplications() {
      // Loads every group whose scaleOut is false, with no site or server limit.
      final String strQuery = new StringBuilder("SELECT obj FROM ").append(type.getCanonicalName())
            .append(" obj")
            .append(" WHERE obj.scaleOut = false")
            .toString();
      @SuppressWarnings("unchecked")
      List<SecondaryGroupEntity> resultList = manager.createQuery(strQuery).getResultList();
      return resultList;
   }

   @Override
   public long getActiveScaleOutGroupsCount() {
      // Counts groups without a committed image: the left join keeps groups that have none, and
      // the IS NULL test keeps only those. The count is returned as a Long without narrowing.
      Query query = manager.createQuery(
            new StringBuilder()
            .append("SELECT count(*) FROM ").append(type.getCanonicalName())
            .append(" obj ")
            .append("LEFT JOIN obj.committedImage img WHERE img.id IS NULL")
            .toString());
      return (Long)query.getSingleResult();
   }

   @Override
   public Collection<String> findReplicationsByLastGroupError(Class<? extends Throwable> faultType) {
      // Returns mo-values of groups whose last group error records exactly this throwable type,
      // compared by canonical class name, so subclasses do not match. faultType must be non-null.
      final String strQuery = new StringBuilder("SELECT obj.moValue FROM ").append(type.getCanonicalName())
            .append(" obj JOIN obj.lastGroupError err ")
            .append("WHERE err.typeName = :faultType").toString();
      Query query = manager.createQuery(strQuery);
      query.setParameter("faultType", faultType.getCanonicalName());
      @SuppressWarnings("unchecked")
      Collection<String> result = query.getResultList();
      return result;
   }

}
