/*
 * Reads primary replication groups from JPA into the vmodl Group.ExtendedInfo shape, for one
 * group, a page of groups filtered by destination site and group ids, or a fixed id list. Every
 * query starts from one shared select of 38 columns in the order held by allProperties. Each
 * result row is turned into a property map keyed by those same column strings, and the map is
 * converted into settings, one VM, the replication server, errors, peer reference and instance
 * data. The readGroupsForSite and readGroup paths come from the superclass, which calls back into
 * the extract and fill methods here.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryGroupInstanceEntity;
import com.vmware.hms.db.entities.RecoveryVmNicEntity;
import com.vmware.hms.db.repository.PrimaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.db.repository.RecoveryVmNicRepository;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.vmomifacade.converters.hms.instance.PrimaryGroupInstanceEntityToVmodlConverter;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.VirtualMachineExtendedInfo;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Supplies the primary-group select and row conversion to the generic group repository, and maps
 * sortable Group properties to query columns for GroupSortingUtils.
 */
public class PrimaryGroupExtendedInfoRepositoryImpl
   extends GroupExtendedInfoRepositoryImpl<PrimaryGroupEntity>
   implements PrimaryGroupExtendedInfoRepository, GroupSortingUtils.GroupPropertyToFieldMapper {
   /**
    * Query alias for the joined replication server info; it must match the alias given to
    * gr.hbrServerInfo in the join, or every hbrServer.* column below stops resolving.
    */
   private static final String hbrServerInfoName = "hbrServer";
   /**
    * Select-list columns in positional order; the capacity of 38 equals the number of entries
    * added below. Row arrays are read by index into this list, so reordering or inserting an entry
    * shifts every column.
    */
   private static final List<String> allProperties = new ArrayList<String>(38);
   private static final String columnGroupStatus = "gr.groupStatus";
   private static final String columnGroupSourceSiteUuid = "gr.sourceSite.uuid";
   private static final String columnGroupDestSiteUuid = "gr.destinationSite.server.uuid";
   private static final String columnHbrServerInfoUuid = hbrServerInfoName + ".uuid";
   private static final String columnHbrServerInfoName = hbrServerInfoName + ".name";
   private static final String columnHbrServerInfoUri = hbrServerInfoName + ".uri";
   private static final String columnHbrServerSiteName = hbrServerInfoName + ".siteName";
   private static final String columnHbrServerInfoReplicationTrafficAddress = hbrServerInfoName
      + ".replTrafficAddress";
   private static final String columnHbrServerInfoConfigurationUrl = hbrServerInfoName
      + ".configurationUrl";
   private static final String columnHbrServerInfoConnected = hbrServerInfoName + ".connected";

   static {
      allProperties.add("gr.internalJPAVersion");
      allProperties.add("gr.name");
      allProperties.add("gr.rpo");
      allProperties.add("gr.currentRpoViolation");
      allProperties.add("gr.quiesceGuestEnabled");
      allProperties.add("gr.networkCompressionEnabled");
      allProperties.add("gr.lwdEncryption");
      allProperties.add("gr.configurationState");
      allProperties.add("configurationError");
      allProperties.add("gr.recoveryState");
      allProperties.add("recoveryError");
      allProperties.add("gr.testRecoveryState");
      allProperties.add("testRecoveryError");
      allProperties.add("gr.groupStatus");
      allProperties.add("lastGroupError");
      allProperties.add("gr.version");
      allProperties.add("gr.moValue");
      allProperties.add("gr.sourceSite.uuid");
      allProperties.add("gr.destinationSite.server.uuid");
      allProperties.add("gr.autoReplicateNewDisks");
      allProperties.add("gr.autoReplicateNewDisksType");
      allProperties.add("primaryReplicationError");
      allProperties.add("gr.dataSetsReplicationEnabled");
      allProperties.add("gr.scaleOut");
      allProperties.add("vm.name");
      allProperties.add("vm.moValue");
      allProperties.add("vm.vcVmMoId");
      allProperties.add("vm.configFilesDatastoreMoid");
      allProperties.add("vm.configFilesPath");
      allProperties.add("vm.storageProfileId");
      allProperties.add("vm.replicationTag");
      allProperties.add(columnHbrServerInfoUuid);
      allProperties.add(columnHbrServerInfoName);
      allProperties.add(columnHbrServerInfoUri);
      allProperties.add(columnHbrServerSiteName);
      allProperties.add(columnHbrServerInfoReplicationTrafficAddress);
      allProperties.add(columnHbrServerInfoConfigurationUrl);
      allProperties.add(columnHbrServerInfoConnected);
   }

   @Autowired
   protected PrimaryGroupInstanceRepository primaryGroupInstanceRepository;
   @Autowired
   protected RecoveryVmNicRepository recoveryVmNicRepository;

   public PrimaryGroupExtendedInfoRepositoryImpl() {
      super(PrimaryGroupEntity.class);
   }

   // ---------------------------Group.Property to Entity.Field implementation-----------------
   @Override
   public String toField(Group.Property property) {
      // Maps only these eight properties; any other value yields null. For example, status maps to
      // "gr.groupStatus" and hbrServerName maps to "hbrServer.name".
      String result;
      switch (property) {
         case name:
            result = "gr.name";
            break;
         case status:
            result = columnGroupStatus;
            break;
         case rpo:
            result = "gr.rpo";
            break;
         case hbrServerName:
            result = columnHbrServerInfoName;
            break;
         case quiescingMode:
            result = "gr.quiesceGuestEnabled";
            break;
         case sourceSiteUuid:
            result = columnGroupSourceSiteUuid;
            break;
         case destinationSiteUuid:
            result = columnGroupDestSiteUuid;
            break;
         case currentRpoViolation:
            result = "gr.currentRpoViolation";
            break;
         default:
            result = null;
            break;
      }
      return result;
   }

   private StringBuilder constructReadGroupQuerySelectPart() {
      // Builds "select c1, c2, ..., c38 from <entity> gr" followed by the joins, with a comma
      // after every column except the last.
      StringBuilder strQuery = new StringBuilder("select");
      int size = allProperties.size();

      for (int i = 0; i < size; i++) {
         strQuery.append(new StringBuilder(" ").append(allProperties.get(i)).toString());
         if (i < size - 1) {
            strQuery.append(",");
         }
      }
      strQuery.append(
         new StringBuilder(" from ").append(type.getCanonicalName()).append(" ").append("gr")
            .toString());
      // Outer joins keep groups that have no VMs, no errors or no replication server; their joined
      // columns come back as null. A group with several VMs yields one row per VM.
      strQuery.append(" left outer join gr.vms vm");
      strQuery.append(" left outer join gr.configurationError configurationError");
      strQuery.append(" left outer join gr.lastGroupError lastGroupError");
      strQuery.append(" left outer join gr.recoveryError recoveryError");
      strQuery.append(" left outer join gr.testRecoveryError testRecoveryError");
      strQuery.append(" left outer join gr.primaryReplicationError"
         + " primaryReplicationError");
      strQuery.append(" left outer join gr.hbrServerInfo hbrServer");
      // The always-true clause lets callers append every filter as " and ..." without tracking
      // whether a where clause already exists.
      strQuery.append(" where 1=1");
      return strQuery;
   }

   /**
    * The siteMoId filter is only appended when the id is non-null, so the caller must bind the
    * siteMoId parameter exactly in that case.
    */
   private StringBuilder constructReadGroupsQuery(String siteMoId) {
      StringBuilder strQuery = constructReadGroupQuerySelectPart();

      if (siteMoId != null) {
         strQuery.append(" and gr.destinationSite.moValue = :siteMoId");
      }
      return strQuery;
   }

   /**
    * With site "s" and two ids the query ends " where 1=1 and gr.destinationSite.moValue =
    * :siteMoId and gr.moValue in (:groupMoIds)"; with both null it selects every primary group.
    */
   private StringBuilder constructReadGroupsByIdQuery(String siteMoId, String[] groupMoIds) {
      StringBuilder strQuery = constructReadGroupQuerySelectPart();

      if (siteMoId != null) {
         strQuery.append(" and gr.destinationSite.moValue = :siteMoId");
      }
      if (groupMoIds != null) {
         strQuery.append(" and gr.moValue in (:groupMoIds)");
      }
      return strQuery;
   }

   @Override
   protected String constructReadGroupQuery() {
      StringBuilder strQuery = constructReadGroupQuerySelectPart();
      // Single-group read; the caller binds groupMoId.
      strQuery.append(" and gr.moValue = :groupMoId");
      return strQuery.toString();
   }

   @Override
   protected Map<String, Object> convertGroupViewToPropertiesMap(Object[] groupView) {
      // Passing allProperties keeps the map keys aligned with the select order built above.
      return super.convertGroupViewToPropertiesMap(groupView, allProperties);
   }

   private VirtualMachineExtendedInfo[] extractVmsExtendedInfo(Map<String, Object> properties,
                                                               Set<String> vmsToObtainDisksFor) {
      // A null VM id means the outer join found no VM for this row, so the group carries an empty
      // VM array.
      if (properties.get("vm.moValue") == null) {
         return new VirtualMachineExtendedInfo[0];
      }

      String destinationSiteUuid = (String) properties.get(columnGroupDestSiteUuid);

      // Each row holds at most one VM, so the array always has length one here.
      VirtualMachineExtendedInfo[] vmExInfos = new VirtualMachineExtendedInfo[1];

      // The config-file datastore reference is built as a remote VC reference on the destination
      // site, while the VM reference below uses the local VC.
      DatastorePath configFileLocation = new DatastorePath(
         moRefFactory.toRemoteVc(Datastore.class,
            (String) properties.get("vm.configFilesDatastoreMoid"), destinationSiteUuid),
         (String) properties.get("vm.configFilesPath"), null);
      String profileIDString = (String) properties.get("vm.storageProfileId");
      // A null storage profile id is kept as a null ProfileId rather than wrapped.
      ProfileId profileId = profileIDString == null ? null : new ProfileId(profileIDString);

      vmExInfos[0] = new VirtualMachineExtendedInfo(
         new MoRef(Group.class, (String) properties.get("gr.moValue")),
         new MoRef(VirtualMachine.class, (String) properties.get("vm.moValue")),
         moRefFactory.toLocalVc(
            com.vmware.vim.binding.vim.VirtualMachine.class,
            (String) properties.get("vm.vcVmMoId")),
         (String) properties.get(columnGroupSourceSiteUuid),
         destinationSiteUuid,
         profileId,
         (String) properties.get("vm.replicationTag"),
         configFileLocation,
         null, null, (String) properties.get("vm.name"), null, null);
      // Records the HMS VM id so the caller can collect disk data for it later.
      vmsToObtainDisksFor.add(vmExInfos[0].getHmsVm().getValue());
      return vmExInfos;
   }

   private HbrServer.Info extractHbrInfo(Map<String, Object> properties) {
      // No server uuid means the left join matched no replication server row, so the group reports
      // no server info.
      if (properties.get(columnHbrServerInfoUuid) == null) {
         return null;
      }

      URI uri;
      try {
         uri = new URI((String) properties.get(columnHbrServerInfoUri));
      } catch (URISyntaxException e) {
         // A stored URI that fails to parse is reported to the caller as an InvalidArgument fault
         // rather than a URISyntaxException.
         throw new InvalidArgument("Invalid VR Server URI");
      }

      ConnectionParams hbrServerConnectionParams = new ConnectionParams(uri.toString(), null, null);
      String hbrServerName = (String) properties.get(columnHbrServerInfoName);
      ManagedObjectReference hbrVm =
         new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, "vm-unknown");
      String hbrServerInfoUuid = (String) properties.get(columnHbrServerInfoUuid);
      // The host-based flag is derived from the server uuid alone through
      // HbrServerInfoEntity.isHbrBroker.
      final boolean isHostBased = HbrServerInfoEntity.isHbrBroker(hbrServerInfoUuid);
      HbrServer.Info hbrInfo = new HbrServer.Info(hbrServerName, (String) properties.get(columnHbrServerInfoUuid),
         hbrServerConnectionParams, (Boolean) properties.get(columnHbrServerInfoConnected),
         (String) properties.get(columnHbrServerInfoConfigurationUrl), hbrVm,
         (String) properties.get(columnHbrServerSiteName),
         (String) properties.get(columnHbrServerInfoReplicationTrafficAddress), -1, false, null,
         false, isHostBased);
      return hbrInfo;
   }

   @Override
   protected Group.ExtendedInfo extractExtendedInfo(Map<String, Object> properties,
                                              Set<String> vmsToObtainDisksFor,
                                              Set<String> groupsToObtainAdditionalInfoFor) {
      // The stored version is an Integer and is turned into its decimal string, for example 7
      // becomes "7".
      Group.Settings currentSettings = new Group.Settings((String) properties.get("gr.name"),
         (Long) properties.get("gr.rpo"),
         (Boolean) properties.get("gr.quiesceGuestEnabled"),
         (Boolean) properties.get("gr.networkCompressionEnabled"),
         null,
         (Boolean) properties.get("gr.lwdEncryption"),
         null, ((Integer) properties.get("gr.version")).toString(),
         (Boolean) properties.get("gr.autoReplicateNewDisks"),
         (String) properties.get("gr.autoReplicateNewDisksType"),
         (Boolean) properties.get("gr.dataSetsReplicationEnabled"),
         (Boolean) properties.get("gr.scaleOut"));
      VirtualMachineExtendedInfo[] vmExInfos = extractVmsExtendedInfo(properties, vmsToObtainDisksFor);
      HbrServer.Info hbrInfo = extractHbrInfo(properties);
      // The group reference carries the source site uuid; its remote counterpart is then rebuilt
      // below so that the peer points at the destination site uuid.
      ManagedObjectReference group = GroupMoRef.makePrimaryGroupRef(
         (String) properties.get("gr.moValue"), (String) properties.get(columnGroupSourceSiteUuid));
      ManagedObjectReference peerTmp = GroupMoRef.toRemoteRef(group);
      ManagedObjectReference peer = new MoRef(peerTmp.getType(), peerTmp.getValue(),
         (String) properties.get(columnGroupDestSiteUuid));
      Exception configurationError = extractConfigurationError(properties);
      Exception lastGroupError = extractLastGroupError(properties);
      // When no last group error is stored, the primary replication error is reported in its
      // place.
      if (lastGroupError == null) {
         lastGroupError = extractPrimaryReplicationError(properties);
      }
      Exception recoveryError = extractRecoveryError(properties);
      Exception testRecoveryError = extractTestRecoveryError(properties);
      // Records the group id so the caller can load extra per-group data after the rows are read.
      groupsToObtainAdditionalInfoFor.add(group.getValue());
      // One repository lookup per converted row; hasInstance below is true exactly when an
      // instance was found.
      final GroupInstance instance = extractGroupInstanceInfo(group.getValue());
      Group.ExtendedInfo extendedInfo = new Group.ExtendedInfo(currentSettings,
         (String) properties.get("gr.configurationState"),
         configurationError,
         (String) properties.get("gr.recoveryState"),
         recoveryError,
         (String) properties.get("gr.testRecoveryState"),
         testRecoveryError,
         (String) properties.get(columnGroupSourceSiteUuid),
         (String) properties.get(columnGroupDestSiteUuid),
         peer,
         (Integer) properties.get("gr.currentRpoViolation"),
         Group.CommonInfo.ReplicationState.unknown.toString(),
         instance != null,
         ((Group.Status) properties.get(columnGroupStatus)).toString(),
         group,
         instance,
         vmExInfos,
         hbrInfo,
         lastGroupError,
         null,
         null);
      return extendedInfo;
   }

   private GroupInstance extractGroupInstanceInfo(String groupMoId) {
      // The instance entity for the group id is converted to vmodl by
      // PrimaryGroupInstanceEntityToVmodlConverter.
      PrimaryGroupInstanceEntity infoEntity = primaryGroupInstanceRepository.findByGroupMoId(groupMoId);
      return PrimaryGroupInstanceEntityToVmodlConverter.toVmodl(infoEntity);
   }

   @Override
   protected Map<String, Number> extractGroupsInitialJpaVersion(
      Collection<Object[]> groupViewContent) {
      // Presized to the row count, but rows sharing a group id, such as one per VM, overwrite the
      // same key.
      Map<String, Number> result = new HashMap<>(groupViewContent.size());
      for (Object[] groupView : groupViewContent) {
         // Columns are located by name in allProperties; gr.moValue sits at index 16 and
         // gr.internalJPAVersion at index 0.
         String groupMoValue = (String) groupView[allProperties
            .indexOf("gr.moValue")];

         Number internalJpaVersion = (Number) groupView[allProperties
            .indexOf("gr.internalJPAVersion")];

         result.put(groupMoValue, internalJpaVersion);
      }

      return result;
   }

   @Override
   protected Number extractGroupInitialJpaVersion(Object[] groupView) {
      return (Number) groupView[allProperties.indexOf("gr.internalJPAVersion")];
   }

   @Override
   public Page<Group.ExtendedInfo> readGroupsForSiteAndGroups(int capacity,
      int startIndex,
      String siteMoId,
      SortingSpec[] sortings,
      String[] groupMoIds) {

      // Only the first query gets the sort clauses; the reread query below is built fresh with the
      // same filters but no ordering.
      StringBuilder initialQuerySb = constructReadGroupsByIdQuery(siteMoId, groupMoIds);
      Map<String, Object> initialFilterValues = new HashMap<>();
      if (siteMoId != null) {
         initialFilterValues.put("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         // The id array is bound as a list so it can fill the in (:groupMoIds) clause.
         initialFilterValues.put("groupMoIds", Arrays.asList(groupMoIds));
      }
      GroupSortingUtils.applySortings(initialQuerySb, sortings, this);
      String initialQueryStr = initialQuerySb.toString();

      final String rereadQueryStr = constructReadGroupsByIdQuery(siteMoId, groupMoIds).toString();
      // Kept as a separate map so each query owns its parameters, with the same keys added under
      // the same null checks.
      Map<String, Object> rereadFilterValues = new HashMap<>();
      if (siteMoId != null) {
         rereadFilterValues.put("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         rereadFilterValues.put("groupMoIds", Arrays.asList(groupMoIds));
      }
      return readGroupsForSite(capacity, startIndex, initialQueryStr, initialFilterValues,
         rereadQueryStr, rereadFilterValues);
   }

   @Override
   protected void fillRecoveryVmNics(Group.ExtendedInfo extendedInfo, Set<String> vmMoIds) {
      // One lookup fetches NICs for every requested VM, grouped by VM id.
      final Map<String, List<RecoveryVmNicEntity>> groupedNics =
         recoveryVmNicRepository.findRecoveryVmNicEntitiesForVmMoIds(vmMoIds);

      for (VirtualMachineExtendedInfo vmInfo : extendedInfo.getVm()) {
         List<RecoveryVmNicEntity> nics = groupedNics.get(vmInfo.getHmsVm().getValue());
         int size = nics == null ? 0 : nics.size();
         // VMs with no recorded NICs keep whatever target NIC info they already had.
         if (size == 0) {
            continue;
         }

         VirtualMachine.NicNetworkInfo[] result = new VirtualMachine.NicNetworkInfo[size];

         // Only the MAC address is copied; other NicNetworkInfo fields stay at their defaults.
         for (int j = 0; j < size; j++) {
            VirtualMachine.NicNetworkInfo info = new VirtualMachine.NicNetworkInfo();
            info.setMacAddress(nics.get(j).getMac());
            result[j] = info;
         }
         vmInfo.setTargetNicsNetworkInfo(result);
      }
   }

   @Override
   public Group.ExtendedInfo[] readGroupsById(String[] groupMoIds) {
      // No site filter is applied; groupMoIds must be non-null, since Arrays.asList throws on a
      // null array.
      final String strQuery = constructReadGroupsByIdQuery(null, groupMoIds).toString();
      Map<String, Object> filterValues = new HashMap<>();
      filterValues.put("groupMoIds", Arrays.asList(groupMoIds));

      // Capacity equals the number of requested ids and the start index is 0, so all requested
      // groups fit in one page; the same query and parameters serve both the initial read and the
      // reread.
      return readGroupsForSite(groupMoIds.length, 0, strQuery, filterValues, strQuery,
         filterValues).content().toArray(new Group.ExtendedInfo[0]);
   }

   @Override
   public PrimaryGroup.PrimaryExtendedInfo readPrimaryGroup(String groupMoId) {
      Group.ExtendedInfo ei = readGroup(groupMoId);
      // The stored peer value and server guid are first wrapped as a SecondaryGroup reference, and
      // the remote reference of that becomes the peer of the primary result.
      ManagedObjectReference peer = GroupMoRef.toRemoteRef(new MoRef(SecondaryGroup.class,
         ei.getPeer().getValue(), ei.getPeer().getServerGuid()));
      // Copies every field of the generic extended info into the primary-specific type, adding
      // only the recomputed peer.
      return new PrimaryGroup.PrimaryExtendedInfo(ei.settings, ei.configurationState, ei.configurationError,
         ei.recoveryState, ei.recoveryError, ei.testRecoveryState, ei.lastTestRecoveryError,
         ei.sourceSiteUuid, ei.destinationSiteUuid, ei.currentRpoViolation, ei.hasInstance,
         ei.status, ei.group, ei.instance, ei.vm, ei.hbr, ei.lastGroupError, ei.issue, peer);
   }
}
