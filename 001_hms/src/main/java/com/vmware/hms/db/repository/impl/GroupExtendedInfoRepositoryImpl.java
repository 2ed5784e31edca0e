/*
 * Reads replication groups as Group.ExtendedInfo objects through JPQL queries that subclasses
 * build, so that reads stay consistent while groups are changed concurrently. Each result row
 * becomes a property map and then an ExtendedInfo, which is enriched in batch with disks, the most
 * serious replication issue and retention policy tiers. Each row also carries the group's
 * internalJPAVersion as it was read, and this is compared with a fresh read of the current
 * version. Groups whose version moved are read again until they are stable, and groups that
 * vanished are dropped. Subclasses supply the query text, the row-to-map conversion, the
 * ExtendedInfo construction and the version extraction.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.GroupRetentionPolicyTierEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.GroupExtendedInfoRepository;
import com.vmware.hms.db.repository.GroupRetentionPolicyTierRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.view.ReplicationIssueView;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vmomifacade.converters.hms.RetentionPolicyVmodlConverter;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.impl.DefaultPage;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicationIssue;
import com.vmware.vim.binding.hms.VirtualMachineExtendedInfo;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Repository for extended info for groups with different types.
 */
@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public abstract class GroupExtendedInfoRepositoryImpl<T extends GroupEntity> extends EntityAdapter<T>
                                                      implements GroupExtendedInfoRepository {

   final static int RETRY_COUNT = 20;

   /**
    * Alias of the group entity in every JPQL query; the gr-prefixed column constants below depend
    * on queries using exactly this alias.
    */
   protected final static String groupName = "gr";

   /**
    * Alias of the VM entity; the vm-prefixed column constants only resolve in queries that join
    * the VM under this name.
    */
   protected final static String vmName = "vm";

   /**
    * Version column read twice per group, once with the row and once afterwards, to detect a
    * concurrent update between the two reads.
    */
   protected final static String columnGroupInternalJPAVersion =
                                    groupName + ".internalJPAVersion";

   protected final static String columnGroupName = groupName + ".name";

   protected final static String columnGroupRpo = groupName + ".rpo";

   protected final static String columnGroupCurrentRpoViolation =
                                    groupName + ".currentRpoViolation";

   protected final static String columnGroupQuiesceGuestEnabled =
                                    groupName + ".quiesceGuestEnabled";

   protected final static String columnGroupNetworkCompressionEnabled =
                                    groupName + ".networkCompressionEnabled";

   protected final static String columnLwdEncryptionEnabled =
                                    groupName + ".lwdEncryption";

   protected final static String columnGroupConfigurationState =
                                    groupName + ".configurationState";

   protected final static String columnGroupVersion = groupName + ".version";

   protected final static String columnGroupMoValue = groupName + ".moValue";

   /**
    * Unlike the gr-prefixed names, this and the other error names are plain keys looked up in the
    * property map by the extract...Error methods, so the subclass property list must use the same
    * string.
    */
   protected final static String columnGroupConfigurationError =
                                    "configurationError";

   protected final static String columnGroupLastGroupError =
                                    "lastGroupError";

   protected final static String columnGroupRecoveryState =
                                    groupName + ".recoveryState";

   protected final static String columnGroupRecoveryError =
                                    "recoveryError";

   protected final static String columnGroupTestRecoveryState =
                                    groupName + ".testRecoveryState";

   protected final static String columnGroupTestRecoveryError =
                                    "testRecoveryError";

   protected final static String columnAutoReplicateNewDisksEnabled =
                                    groupName + ".autoReplicateNewDisks";

   protected final static String columnAutoReplicateNewDisksType =
                                    groupName + ".autoReplicateNewDisksType";

   protected static final String columnDataSetsReplicationEnabled =
         groupName + ".dataSetsReplicationEnabled";

   protected final static String columnScaleOut = groupName + ".scaleOut";

   protected final static String columnVmName = vmName + ".name";

   protected final static String columnVmMoValue = vmName + ".moValue";

   protected final static String columnVmVcMoId = vmName + ".vcVmMoId";

   protected final static String columnVmConfigFilesDSMoId =
                                                vmName + ".configFilesDatastoreMoid";

   protected final static String columnVmConfigFilesPath =
                                    vmName + ".configFilesPath";

   protected final static String columnVmStorageProfileId =
                                    vmName + ".storageProfileId";

   protected final static String columnVmReplicationTag =
                                    vmName + ".replicationTag";

   protected final static String columnGroupPrimaryReplicationError =
                                    "primaryReplicationError";

   /**
    * Used for one batched lookup of disk entities keyed by VM moid per read.
    */
   @Autowired
   protected DiskRepository diskRepository;

   @Autowired
   protected IssueRepository issueRepository;

   @Autowired
   protected MoRefFactory moRefFactory;

   /**
    * Used for one batched lookup of retention policy tiers keyed by group moid per read.
    */
   @Autowired
   private GroupRetentionPolicyTierRepository groupRetentionPolicyTiersRepository;

   /**
    * The entity class passed here is the type whose canonical name the version queries select
    * from.
    */
   public GroupExtendedInfoRepositoryImpl(Class<T> type) {
      super(type);
   }

   /**
    * The returned query must declare a named parameter groupMoId, because readGroup(String) binds
    * only that parameter.
    */
   protected abstract String constructReadGroupQuery();

   /**
    * Binds every map entry as a named parameter, so each key must match a parameter in the query
    * or JPA rejects it, and then lets genericReadPage apply capacity and startIndex.
    */
   protected Page<Object[]> readGroupsPage(String strQuery, Map<String, Object> filterValues,
                                           int capacity, int startIndex) {
      Query query = manager.createQuery(strQuery.toString());

      for (Map.Entry<String, Object> entry : filterValues.entrySet()) {
         query.setParameter(entry.getKey(), entry.getValue());
      }

      return genericReadPage(capacity, startIndex, query);
   }

   /**
    * Same parameter binding as readGroupsPage but returns all matching rows without paging.
    */
   protected Collection<Object[]> readGroups(String strQuery, Map<String, Object> filterValues) {
      Query query = manager.createQuery(strQuery);

      for (Map.Entry<String, Object> entry : filterValues.entrySet()) {
         query.setParameter(entry.getKey(), entry.getValue());
      }

      return query.getResultList();
   }

   /**
    * Returns null when no row matches or the entity is gone; more than one match is not caught and
    * propagates as a JPA exception.
    */
   protected Object[] readGroup(String strQuery, Map<String, Object> filterValues) {
      Query query = manager.createQuery(strQuery);

      for (Map.Entry<String, Object> entry : filterValues.entrySet()) {
         query.setParameter(entry.getKey(), entry.getValue());
      }

      try {
         return (Object[]) query.getSingleResult();
      } catch (NoResultException e) {
         return null;
      } catch (javax.persistence.EntityNotFoundException e) {
         return null;
      }
   }

   /**
    * Pairs row cells with property names by position, so the list order must match the select
    * order. For example, names [gr.name, gr.rpo] and row {"g1", 15} give {gr.name=g1, gr.rpo=15};
    * a row shorter than the list throws ArrayIndexOutOfBoundsException.
    */
   protected Map<String, Object> convertGroupViewToPropertiesMap(Object[] groupView,
                                                                 List<String> allProperties) {
      Map<String, Object> properties = new HashMap<>();
      for (int i = 0; i < allProperties.size(); i++) {
         properties.put(allProperties.get(i), groupView[i]);
      }

      return properties;
   }

   /**
    * Subclasses call the two-argument variant with their own property list matching their select
    * clause.
    */
   protected abstract Map<String, Object> convertGroupViewToPropertiesMap(Object[] groupView);

   /**
    * Looks up the disks by the HMS VM moid; with no entry the disks stay unset. Disks removed from
    * the source are dropped entirely, excluded disks contribute only their device key, and the
    * rest are returned with their destination datastore rewritten as a reference on the remote VC.
    */
   private void fillVmDisksInfo(VirtualMachineExtendedInfo vmInfoEx,
         Map<String, List<DiskEntity>> groupedDisks) {
      final String vmMoId = vmInfoEx.getHmsVm().getValue();
      List<DiskEntity> allDisks = groupedDisks.get(vmMoId);
      if (allDisks == null) {
         return;
      }

      List<Disk> includedDisks = new ArrayList<>();
      List<Integer> excludedDisks = new ArrayList<>();

      for (DiskEntity disk : allDisks) {
         // Disks removed from the source are skipped
         if (disk.isRemovedFromSource()) {
            continue;
         } else if (disk.isExcluded()) {
            excludedDisks.add(disk.getDeviceKey());
            continue;
         }

         includedDisks.add(disk.getDisk());
      }

      // change destination datastore moid to remote
      final String destinationSiteUuid = vmInfoEx.destinationSiteUuid;
      // Rewrites the datastore on the Disk objects collected above, using the destination site
      // UUID; disks without a destination or datastore are left as they are.
      includedDisks.forEach(disk -> {
         if (disk.getDestination() != null &&
             disk.getDestination().getDatastore() != null) {
            ManagedObjectReference dsRef = disk.getDestination().getDatastore();
            disk.getDestination().setDatastore(
               moRefFactory.toRemoteVc(Datastore.class, dsRef.getValue(), destinationSiteUuid));
         }
      });

      // Set even when no disk is included, giving an empty array rather than null.
      vmInfoEx.setDisks(includedDisks.toArray(new Disk[0]));

      // Excluded disks are set only when there are any, so otherwise the field keeps its prior
      // value; device keys 2000 and 2001 become [2000, 2001].
      if (!excludedDisks.isEmpty()) {
         int[] exclDisksToSet = new int[excludedDisks.size()];
         for (int i = 0; i < excludedDisks.size(); i++) {
            exclDisksToSet[i] = excludedDisks.get(i);
         }
         vmInfoEx.setExcludedDisks(exclDisksToSet);
      }
   }

   /**
    * Only the first VM of the extended info gets disk data; a null or empty VM array leaves the
    * info untouched.
    */
   protected void fillDisksInfo(Group.ExtendedInfo extendedInfo,
                                Map<String, List<DiskEntity>> groupedDisks) {
      VirtualMachineExtendedInfo vmInfoEx =
               extendedInfo.getVm() == null || extendedInfo.getVm().length == 0 ? null :
                  extendedInfo.getVm()[0];
      if (vmInfoEx == null) {
         return;
      }

      fillVmDisksInfo(vmInfoEx, groupedDisks);
   }

   /**
    * Applies the same shared disk map to every info, so one batched disk query serves the whole
    * page.
    */
   protected void fillDisksInfo(Collection<Group.ExtendedInfo> resultList,
                                Map<String, List<DiskEntity>> groupedDisks) {
      for (Group.ExtendedInfo exInfo : resultList) {
         fillDisksInfo(exInfo, groupedDisks);
      }
   }

   /**
    * Takes the issue view for this group's moid and stamps it with both site UUIDs;
    * UUID.fromString throws if either string is malformed.
    */
   protected void fillInIssueInfo(Group.ExtendedInfo extendedInfo,
                                  Map<String, ReplicationIssueView> groupIssueViewMap) {
      ReplicationIssueView issueView = groupIssueViewMap.get(
               extendedInfo.getGroup().getValue());

      if (issueView != null) {
         issueView.setSourceSiteUuid(UUID.fromString(extendedInfo.getSourceSiteUuid()));
         issueView.setDestinationSiteUuid(UUID.fromString(extendedInfo.getDestinationSiteUuid()));
      }

      // Called even when no issue exists for the group, so the issue field always receives
      // whatever toVmodl yields for a null view.
      ReplicationIssue issue = issueRepository.toVmodl(issueView);
      extendedInfo.setIssue(issue);
   }

   protected void fillInIssueInfo(Collection<Group.ExtendedInfo> resultList,
                                  Map<String, ReplicationIssueView> groupIssueViewMap) {
      for (Group.ExtendedInfo extendedInfo : resultList) {
         fillInIssueInfo(extendedInfo, groupIssueViewMap);
      }
   }

   /**
    * The asserts only run with assertions enabled; without them a null settings object fails at
    * setRetentionPolicy instead.
    */
   private void fillInRetentionPolicyInfo(
         Group.ExtendedInfo extendedInfo,
         Map<String, Set<GroupRetentionPolicyTierEntity>> tiers) {
      assert (extendedInfo != null);
      assert (extendedInfo.getSettings() != null);

      String groupMoId = extendedInfo.getGroup().getValue();
      Set<GroupRetentionPolicyTierEntity> groupTiers = tiers.get(groupMoId);

      // groupTiers == null is valid because there might not be any tiers for the group
      extendedInfo.getSettings().setRetentionPolicy(RetentionPolicyVmodlConverter.toVmodl(groupTiers));
   }

   private void fillInRetentionPolicyInfo(
         List<Group.ExtendedInfo> resultList,
         Map<String, Set<GroupRetentionPolicyTierEntity>> tiers) {
      for (Group.ExtendedInfo extendedInfo : resultList) {
         fillInRetentionPolicyInfo(extendedInfo, tiers);
      }
   }

   /**
    * A missing fault yields a null exception, so groups without an error report none.
    */
   protected Exception extractError(FaultEntity faultEntity) {
      return faultEntity != null ? faultEntity.getException() : null;
   }

   protected Exception extractConfigurationError(Map<String, Object> properties) {
      return extractError((FaultEntity) properties.get(columnGroupConfigurationError));
   }

   protected Exception extractLastGroupError(Map<String, Object> properties) {
      return extractError((FaultEntity) properties.get(columnGroupLastGroupError));
   }

   protected Exception extractRecoveryError(Map<String, Object> properties) {
      return extractError((FaultEntity) properties.get(columnGroupRecoveryError));
   }

   protected Exception extractTestRecoveryError(Map<String, Object> properties) {
      return extractError((FaultEntity) properties.get(columnGroupTestRecoveryError));
   }

   protected Exception extractPrimaryReplicationError(Map<String, Object> properties) {
      return extractError((FaultEntity) properties.get(columnGroupPrimaryReplicationError));
   }

   /**
    * Builds the extended info from the properties of one group row and collects the VMs and
    * groups for which additional info has to be read.
    *
    * @param properties {@link Map}
    * @param vmsToObtainDisksFor {@link Set}
    * @param groupsToObtainIssuesFor {@link Set}
    * @return {@link Group.ExtendedInfo}
    */
   protected abstract Group.ExtendedInfo extractExtendedInfo(Map<String, Object> properties,
                  Set<String> vmsToObtainDisksFor, Set<String> groupsToObtainIssuesFor);

   /**
    * Builds one info per row in row order; the two sets are filled by extractExtendedInfo as a
    * side effect and later drive the batched lookups.
    */
   protected List<Group.ExtendedInfo> extractExtendedInfoCollection(
         Collection<Object[]> groupViewContent,
         Set<String> vmsToObtainDisksFor,
         Set<String> groupsToObtainIssuesFor) {

      List<Group.ExtendedInfo> resultList = new ArrayList<>();
      for (Object[] currentRow : groupViewContent) {
         Map<String, Object> properties = convertGroupViewToPropertiesMap(currentRow);

         Group.ExtendedInfo currentInfo = extractExtendedInfo(properties,
                  vmsToObtainDisksFor, groupsToObtainIssuesFor);

         resultList.add(currentInfo);
      }

      return resultList;
   }

   protected abstract Map<String, Number> extractGroupsInitialJpaVersion(
         Collection<Object[]> groupViewContent);

   protected abstract Number extractGroupInitialJpaVersion(Object[] groupView);

   /**
    * Returns moid to current version for the given groups; an empty set returns an empty map
    * without querying. Groups not found are absent from the map, which checkVersions treats as
    * removed.
    */
   protected Map<String, Number> readGroupsCurrentJpaVersion(Set<String> groupMoIds) {

      if (groupMoIds.isEmpty()) {
         return new HashMap<>();
      }

      StringBuilder selectGroupsVersionQueryStr = new StringBuilder(
            new StringBuilder().append("select ").append(columnGroupMoValue).append(", ").
                                 append(columnGroupInternalJPAVersion).append(
               " from ").append(type.getCanonicalName()).append(
               " ").append(groupName).append(" where").toString());

      // Yields select gr.moValue, gr.internalJPAVersion from <entity> gr where gr.moValue in
      // (:groupMoIds).
      selectGroupsVersionQueryStr.append(" ").append(columnGroupMoValue).append(" in (:groupMoIds)");

      Query query = manager.createQuery(selectGroupsVersionQueryStr.toString());
      query.setParameter("groupMoIds", groupMoIds);

      List<Object[]> versions = query.getResultList();

      Map<String, Number> result = new HashMap<>();

      for (Object[] versionRow : versions) {
         result.put((String) versionRow[0], (Number) versionRow[1]);
      }

      return result;
   }

   /**
    * Returns null when the group no longer exists, which readGroup(String) takes as the group
    * having been removed.
    */
   protected Number readGroupCurrentJpaVersion(String groupMoId) {

      StringBuilder selectGroupVersionQueryStr = new StringBuilder(
            new StringBuilder().append("select ").
                                 append(columnGroupInternalJPAVersion).append(
               " from ").append(type.getCanonicalName()).append(
               " ").append(groupName).append(" where").toString());

      // The literal gr.moValue equals columnGroupMoValue and depends on the alias appended just
      // above.
      selectGroupVersionQueryStr.append(" gr.moValue = :groupMoId");

      Query query = manager.createQuery(selectGroupVersionQueryStr.toString());
      query.setParameter("groupMoId", groupMoId);

      try {
         return (Number) query.getSingleResult();
      } catch (NoResultException e) {
         return null;
      } catch (javax.persistence.EntityNotFoundException e) {
         return null;
      }
   }

   /**
    * Wraps each issue entity in a view so that filterMostSeriousForEachGroup can pick one issue
    * per group.
    */
   private Collection<ReplicationIssueView> copyReplicationIssueEntitiesToViews(
         Collection<IssueEntity> issueEntities) {
      Collection<ReplicationIssueView> issueViews = new ArrayList<>(issueEntities.size());
      for (IssueEntity issueEntity : issueEntities) {
         ReplicationIssueView issueView = new ReplicationIssueView();
         issueView.setIssueEntity(issueEntity);
         issueViews.add(issueView);
      }
      return issueViews;
   }

   /**
    * Builds all infos first, collecting which VMs and groups need more data, then runs one batched
    * query each for disks, issues and tiers instead of one per group. Empty input returns an
    * immutable empty list.
    */
   protected List<Group.ExtendedInfo> readGroups(Collection<Object[]> groupViewContent) {

      if (groupViewContent.isEmpty()) {
         return Collections.emptyList();
      }

      Set<String> vmsToObtainDisksFor = new HashSet<>();
      Set<String> groupsToObtainAdditionalInfoFor = new HashSet<>();

      List<Group.ExtendedInfo> resultList = extractExtendedInfoCollection(groupViewContent,
               vmsToObtainDisksFor, groupsToObtainAdditionalInfoFor);

      // Skipped when no VM needs disks, avoiding a query with an empty moid set.
      if (!vmsToObtainDisksFor.isEmpty()) {
         Map<String, List<DiskEntity>> groupedDisks =
                  diskRepository.findDiskEntitiesForVmMoIds(vmsToObtainDisksFor);
         fillDisksInfo(resultList, groupedDisks);
      }

      // Issues and tiers share the same set of group moids, filled by extractExtendedInfo.
      if (!groupsToObtainAdditionalInfoFor.isEmpty()) {
         Collection<IssueEntity> issueEntities =
                  issueRepository.findReplicationIssuesForGroupMoIds(
                           groupsToObtainAdditionalInfoFor);
         Collection<ReplicationIssueView> issueViews =
                  copyReplicationIssueEntitiesToViews(issueEntities);

         Map<String, ReplicationIssueView> groupIssueViewMap =
                  issueRepository.filterMostSeriousForEachGroup(issueViews);

         fillInIssueInfo(resultList, groupIssueViewMap);
      }

      if (!groupsToObtainAdditionalInfoFor.isEmpty()) {

         Map<String, Set<GroupRetentionPolicyTierEntity>> tiers =
               groupRetentionPolicyTiersRepository.findRetentionPolicyTiersForGroupMoIds(
                     groupsToObtainAdditionalInfoFor);

         fillInRetentionPolicyInfo(resultList, tiers);
      }

      return resultList;
   }

   /**
    * For each group seen in the rows, a missing current version marks it removed and an unequal
    * version marks it changed. With initial {g1=3, g2=5, g3=7} and current {g1=3, g2=6}, g2 goes
    * to differentVersions and g3 to removedGroups. Number.equals compares type as well as value,
    * so both maps must hold the same Number subtype.
    */
   protected void checkVersions(Map<String, Number> initialGroupVersions,
                                Map<String, Number> currentGroupVersions,
                                Set<String> differentVersions,
                                Set<String> removedGroups) {
      for (Map.Entry<String, Number> initialVersionEntry : initialGroupVersions.entrySet()) {
         String groupMoId = initialVersionEntry.getKey();
         Number initialVersion = initialVersionEntry.getValue();

         Number currentVersion = currentGroupVersions.get(groupMoId);
         if (currentVersion == null) {
            removedGroups.add(groupMoId);
            continue;
         }

         if (!initialVersion.equals(currentVersion)) {
            differentVersions.add(groupMoId);
         }
      }
   }

   /**
    * Maps each group moid to its index in the list so reread infos can be put back in the same
    * slot; a duplicate moid keeps the later index.
    */
   protected Map<String, Integer> getPosition(List<Group.ExtendedInfo> resultList) {
      Map<String, Integer> position = new HashMap<>(resultList.size());
      for (int i = 0, j = resultList.size(); i < j; ++i) {
         position.put(resultList.get(i).getGroup().getValue(), i);
      }
      return position;
   }

   /**
    * Returns the input list itself when nothing was removed, otherwise a new list holding the
    * surviving groups in their original order.
    */
   protected List<Group.ExtendedInfo> cleanupRemovedGroups(
         List<Group.ExtendedInfo> resultList, Set<String> removedGroups) {
      if (removedGroups.isEmpty()) {
         return resultList;
      }

      List<Group.ExtendedInfo> onlyExistingResultList = new ArrayList<>(
            resultList.size() - removedGroups.size());

      for (Group.ExtendedInfo extendedInfo : resultList) {
         if (!removedGroups.contains(extendedInfo.getGroup().getValue())) {
            onlyExistingResultList.add(extendedInfo);
         }
      }

      return onlyExistingResultList;
   }

   /**
    * Same enrichment as the batched readGroups but for one row, and it also calls the
    * fillRecoveryVmNics hook once the disks are set.
    */
   private Group.ExtendedInfo readExtendedInfo(Object[] groupView) {

      if (groupView == null) {
         return null;
      }

      Set<String> vmsToObtainDisksFor = new HashSet<>();
      Set<String> groupsToObtainAdditionalInfoFor = new HashSet<>();

      final Map<String, Object> properties = convertGroupViewToPropertiesMap(groupView);

      Group.ExtendedInfo extendedInfo = extractExtendedInfo(properties, vmsToObtainDisksFor,
            groupsToObtainAdditionalInfoFor);

      if (!vmsToObtainDisksFor.isEmpty()) {
         final Map<String, List<DiskEntity>> groupedDisks =
               diskRepository.findDiskEntitiesForVmMoIds(new HashSet<>(vmsToObtainDisksFor));
         fillDisksInfo(extendedInfo, groupedDisks);
      }

      if (!vmsToObtainDisksFor.isEmpty()) {
         fillRecoveryVmNics(extendedInfo, vmsToObtainDisksFor);
      }

      if (!groupsToObtainAdditionalInfoFor.isEmpty()) {

         Collection<IssueEntity> issueEntities =
                  issueRepository.findReplicationIssuesForGroupMoIds(
                           groupsToObtainAdditionalInfoFor);
         Collection<ReplicationIssueView> issueViews =
                  copyReplicationIssueEntitiesToViews(issueEntities);

         Map<String, ReplicationIssueView> groupIssueViewMap =
                  issueRepository.filterMostSeriousForEachGroup(issueViews);

         fillInIssueInfo(extendedInfo, groupIssueViewMap);
      }

      if (!groupsToObtainAdditionalInfoFor.isEmpty()) {

         Map<String, Set<GroupRetentionPolicyTierEntity>> tiers =
               groupRetentionPolicyTiersRepository.findRetentionPolicyTiersForGroupMoIds(
                  groupsToObtainAdditionalInfoFor);

         fillInRetentionPolicyInfo(extendedInfo, tiers);
      }

      return extendedInfo;
   }

   /**
    * Hook for subclasses to add recovery VM NIC data for the given VM moids; the default leaves
    * the info unchanged.
    */
   @SuppressWarnings("unused")
   protected void fillRecoveryVmNics(Group.ExtendedInfo extendedInfo, Set<String> vmMoIds) {
      // Do nothing by default
   }

   /**
    * Puts each reread info into the slot its group held on the first pass. Groups whose version
    * moved again are skipped and keep their old info until a later pass reads them stable.
    */
   private static void replaceUpdatedExtendedInfo(List<Group.ExtendedInfo> resultList,
                                           Map<String, Integer> position,
                                           List<Group.ExtendedInfo> updatedExtendedInfoGroups,
                                           Set<String> differentVersions) {
      for (Group.ExtendedInfo updatedExtendedInfo : updatedExtendedInfoGroups) {
         String groupMoId = updatedExtendedInfo.getGroup().getValue();
         if (differentVersions.contains(groupMoId)) {
            // Still changing, the group will be read again.
            continue;
         }

         resultList.set(position.get(groupMoId), updatedExtendedInfo);
      }
   }

   /**
    * Reads a page, then repeatedly rereads only the groups whose version changed while they were
    * being read, until a pass finds no changed version or RETRY_COUNT passes have run. For
    * example, if the page holds g1, g2 and
    * g3 and g2 is updated mid-read, the second pass rereads just g2; if it is stable by then, its
    * new info replaces slot 1 and the loop ends. Removed groups are dropped at the end.
    */
   protected Page<Group.ExtendedInfo> readGroupsForSite(int capacity, int startIndex,
                                    String initialQueryStr,
                                    Map<String, Object> initialFilterValues,
                                    String rereadQueryStr,
                                    Map<String, Object> rereadFilterValues) {

      boolean firstReadAttempt = true;

      List<Group.ExtendedInfo> resultList = null;
      Map<String, Integer> position = null;

      Set<String> differentVersions = null;
      // Gathered across all passes, while differentVersions is rebuilt on each pass.
      Set<String> removedGroups = new HashSet<>();
      int attempts = 0;

      do {
         List<Group.ExtendedInfo> updatedExtendedInfoGroups = null;
         Collection<Object[]> groupViewContent;

         // Only the first pass pages; later passes query the changed moids directly.
         if (firstReadAttempt) {
            Page<Object[]> groupsView = readGroupsPage(initialQueryStr, initialFilterValues,
                  capacity, startIndex);
            groupViewContent = groupsView.content();
            resultList = readGroups(groupViewContent);
            position = getPosition(resultList);
         } else {
            // Writes the changed moids into the caller's map, which therefore is modified by this
            // call.
            rereadFilterValues.put("groupMoIds", differentVersions);

            // Appends the moid filter only once; the reread query must already end in a where
            // clause for the appended and to be valid.
            if (!rereadQueryStr.contains("groupMoIds")) {
               rereadQueryStr = new StringBuilder(rereadQueryStr).
                                       append(" and ").append(columnGroupMoValue).
                                       append(" in (:groupMoIds)").toString();
            }
            groupViewContent = readGroups(rereadQueryStr, rereadFilterValues);
            updatedExtendedInfoGroups = readGroups(groupViewContent);
         }

         // Versions as they were when the rows were read, which are compared against a fresh read
         // below.
         Map<String, Number> initialGroupVersions = extractGroupsInitialJpaVersion(groupViewContent);

         Set<String> groupMoIds = new HashSet<>(initialGroupVersions.keySet());

         Map<String, Number> currentGroupVersions = readGroupsCurrentJpaVersion(groupMoIds);

         differentVersions = new HashSet<>();

         // On a reread pass only the reread groups are checked, so differentVersions then holds
         // just those still changing.
         checkVersions(initialGroupVersions, currentGroupVersions, differentVersions, removedGroups);

         // The first pass has nothing to replace because resultList already holds the page.
         if (firstReadAttempt) {
            firstReadAttempt = false;
         } else {
            replaceUpdatedExtendedInfo(resultList, position, updatedExtendedInfoGroups,
                                       differentVersions);
         }

      } while (!differentVersions.isEmpty() && ++attempts < RETRY_COUNT);

      // Removal runs once after the loop, since a group dropped on any pass is still in
      // removedGroups.
      resultList = cleanupRemovedGroups(resultList, removedGroups);

      // The page keeps the requested capacity and start index even when groups were dropped.
      return new DefaultPage<>(capacity, startIndex, resultList);
   }

   /**
    * Rereads the group, at most RETRY_COUNT times, until the version in its row equals the
    * version read after its info was
    * built. Returns null if the row is missing or the group disappears during the read.
    */
   public Group.ExtendedInfo readGroup(String groupMoId) {
      String strQuery = constructReadGroupQuery();

      Map<String, Object> filterValues = new HashMap<>();
      filterValues.put("groupMoId", groupMoId);

      Group.ExtendedInfo extendedInfo = null;

      Number initialGroupVersion;
      Number currentGroupVersion;
      int attempts = 0;

      do {
         Object[] groupView = readGroup(strQuery, filterValues);

         if (groupView == null) {
            return null;
         }

         initialGroupVersion = extractGroupInitialJpaVersion(groupView);

         extendedInfo = readExtendedInfo(groupView);

         currentGroupVersion = readGroupCurrentJpaVersion(groupMoId);

         if (currentGroupVersion == null) {
            return null;
         }
      } while(!initialGroupVersion.equals(currentGroupVersion) && ++attempts < RETRY_COUNT);

      return extendedInfo;
   }
}
