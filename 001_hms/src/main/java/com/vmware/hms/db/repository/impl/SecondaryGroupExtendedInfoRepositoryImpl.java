/*
 * Reads replication groups on the secondary side from JPA and turns each result row into the vmodl
 * extended-info objects. One query string is built from the ordered property list allProperties,
 * left-outer-joined to the VMs, stored errors, VR Managed Object, VR Server and source site. Each
 * row is mapped back to names by that same list, then split into settings, VM info, VR Server
 * info, peer reference and group instance. Sort fields come from toField. Paged reads build a
 * sorted first query and an unsorted re-read query with the same filters, and hand both to
 * readGroupsForSite.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.GroupInstanceRepository;
import com.vmware.hms.db.repository.SecondaryGroupExtendedInfoRepository;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vmomifacade.converters.hms.instance.GroupInstanceEntityToVmodlConverter;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.VirtualMachineExtendedInfo;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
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
 * The JPA specific implementation of the
 * 'SecondaryGroupExtendedInfoRepository' interface.
 */
public class SecondaryGroupExtendedInfoRepositoryImpl
   extends GroupExtendedInfoRepositoryImpl<SecondaryGroupEntity> 
   implements SecondaryGroupExtendedInfoRepository,
      GroupSortingUtils.GroupPropertyToFieldMapper {
   /**
    * Join alias for the group's VR Managed Object. The column constants below and the join clause
    * in constructReadGroupQuerySelectPart both use it, so a rename must reach both.
    */
   private static final String hbrMOName = "hbrMO";
   /**
    * Join alias for the VR Server reached through the VR Managed Object's server association.
    */
   private static final String hbrServerName = "hbrServer";
   /**
    * Join alias for the group's source site, joined only so that its pairedVcUuid can be selected.
    */
   private static final String sourceSiteName = "srcSite";

   /**
    * Ordered select list of the query. Its order is the column order of every result row, so
    * convertGroupViewToPropertiesMap and the indexOf lookups depend on it. Adding, removing or
    * reordering an entry changes every row index at once.
    */
   private static final List<String> allProperties = new ArrayList<String>(47);

   private static final String columnGroupStatus
      = "gr.groupStatus";
   private static final String columnGroupSourceSiteUuid
      = "gr.sourceSite.server.uuid";
   /**
    * Read from the joined source site and used as the server GUID of the source VC virtual machine
    * reference.
    */
   private static final String columnGroupSourceSitePairedVcUuid
      = sourceSiteName + ".pairedVcUuid";
   private static final String columnGroupDestSiteUuid
      = "gr.destinationSite.uuid";
   private static final String columnGroupHasInstance
      = "gr.hasInstance";
   private static final String columnGroupState
      = "gr.state";
   private static final String columnGroupRecoverySolution
      = "gr.recoveredBy";
   private static final String columnHbrMoValue
      = hbrMOName + ".moValue";
   private static final String columnHbrMoVmMoId
      = hbrMOName + ".vmMoId";
   private static final String columnHbrMoConnected
      = hbrMOName + ".connected";
   private static final String columnHbrMoName
      = hbrMOName + ".hbrServerName";
   private static final String columnHbrMoHostUuid
      = hbrMOName + ".hostUUID";
   private static final String columnHbrServerThumbprint
      = hbrServerName + ".thumbprint";
   private static final String columnHbrServerAddress
      = hbrServerName + ".address";
   private static final String columnHbrServerSiteName
      = hbrServerName + ".siteName";
   private static final String columnHbrServerPort
      = hbrServerName + ".port";
   private static final String columnHbrServerUuid
      = hbrServerName + ".uuid";
   private static final String columnHbrServerReplicationTrafficAddress
      = hbrMOName + ".replicationTrafficAddress";
   private static final String columnHbrServerConfigurationUrl
      = hbrMOName + ".configurationUrl";
   protected static final String columnVmTestRecoveryVmMoId
      = "vm.testRecoveryVmMoId";

   static {
      // The internal JPA version is read back per group by extractGroupInitialJpaVersion and
      // extractGroupsInitialJpaVersion through indexOf on this exact string.
      allProperties.add("gr.internalJPAVersion");
      allProperties.add("gr.name");
      allProperties.add("gr.rpo");
      allProperties.add("gr.currentRpoViolation");
      allProperties.add("gr.quiesceGuestEnabled");
      allProperties.add("gr.networkCompressionEnabled");
      allProperties.add("gr.lwdEncryption");
      allProperties.add("gr.version");

      allProperties.add("gr.configurationState");
      // Bare aliases of joined error entities, so the entity itself (or null when the join found
      // nothing) lands in the row.
      allProperties.add("configurationError");
      allProperties.add("lastGroupError");
      allProperties.add("gr.recoveryState");
      allProperties.add("recoveryError");
      allProperties.add("gr.testRecoveryState");
      allProperties.add("testRecoveryError");

      allProperties.add(columnGroupStatus);
      allProperties.add("gr.moValue");
      allProperties.add(columnGroupSourceSiteUuid);
      allProperties.add(columnGroupSourceSitePairedVcUuid);
      allProperties.add(columnGroupDestSiteUuid);
      allProperties.add(columnGroupHasInstance);
      allProperties.add(columnGroupState);
      allProperties.add(columnGroupRecoverySolution);
      allProperties.add("gr.autoReplicateNewDisks");
      allProperties.add("gr.autoReplicateNewDisksType");
      allProperties.add("primaryReplicationError");
      allProperties.add("gr.dataSetsReplicationEnabled");
      allProperties.add("gr.scaleOut");

      // VM columns come from a left outer join, so a group without a VM yields nulls here;
      // extractVmsExtendedInfo tests vm.moValue for that case.
      allProperties.add("vm.name");
      allProperties.add("vm.moValue");
      allProperties.add("vm.vcVmMoId");
      allProperties.add("vm.configFilesDatastoreMoid");
      allProperties.add("vm.configFilesPath");
      allProperties.add("vm.storageProfileId");
      allProperties.add("vm.testRecoveryVmMoId");
      allProperties.add("vm.replicationTag");

      // VR columns come from two chained left outer joins and are all null when the group has no
      // VR Managed Object.
      allProperties.add(columnHbrMoName);
      allProperties.add(columnHbrMoConnected);
      allProperties.add(columnHbrMoVmMoId);
      allProperties.add(columnHbrMoValue);
      allProperties.add(columnHbrMoHostUuid);
      allProperties.add(columnHbrServerUuid);
      allProperties.add(columnHbrServerPort);
      allProperties.add(columnHbrServerSiteName);
      allProperties.add(columnHbrServerAddress);
      allProperties.add(columnHbrServerThumbprint);
      allProperties.add(columnHbrServerReplicationTrafficAddress);
      allProperties.add(columnHbrServerConfigurationUrl);
   }

   @Autowired
   protected GroupInstanceRepository groupInstanceRepository;
   @Autowired
   protected EmbeddedHbrHelper embeddedHbrHelper;
   @Autowired
   protected MoRefFactory moRefFactory;

   /**
    * Fixes the entity type to SecondaryGroupEntity; its canonical name becomes the from clause of
    * every query built here.
    */
   public SecondaryGroupExtendedInfoRepositoryImpl() {
      super(SecondaryGroupEntity.class);
   }

   @Override
   public String toField(Group.Property property) {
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
            result = columnHbrMoName;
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
            // No sortable field for the other properties.
            result = null;
            break;
      }

      return result;
   }

   /**
    * Builds the select part of the base query. This query never changes.
    * 
    * @return  the query builder, containing the select part of the base query.
    */
   private StringBuilder constructReadGroupQuerySelectPart() {
      // Each entry appends its own leading space, so "select" needs none of its own.
      StringBuilder strQuery = new StringBuilder("select");
      int size = allProperties.size();
      for (int i = 0; i < size; i++) {
         strQuery.append(new StringBuilder(" ")
            .append(allProperties.get(i)).toString());
         if (i < size - 1) {
            strQuery.append(",");
         }
      }
      strQuery.append(new StringBuilder(" from ")
         .append(type.getCanonicalName()).append(" ")
         .append("gr").toString());
      strQuery.append(" left outer join gr.vms vm");
      strQuery.append(" left outer join gr.configurationError configurationError");
      strQuery.append(" left outer join gr.lastGroupError lastGroupError");
      strQuery.append(" left outer join gr.recoveryError recoveryError");
      strQuery.append(" left outer join gr.testRecoveryError testRecoveryError");
      strQuery.append(" left outer join gr.primaryReplicationError primaryReplicationError");
      strQuery.append(" left outer join gr.hbrServer " 
         + hbrMOName);
      // Add the join of the VR MO and the VR Server.
      strQuery.append(" left outer join " + hbrMOName + ".server " 
         + hbrServerName);
      // Add the join so we can select the pairedVcUuid.
      strQuery.append(" left outer join gr.sourceSite " + sourceSiteName);
      // Add the dummy where filter. We need this so that we do not need
      // to do 'clever' work with the queries to 'know' whether we should
      // append the conditions with 'and' or 'where'.
      strQuery.append(" where 1=1");

      return strQuery;
   }

   /**
    * Gets the base query that should be used for retrieving groups for
    * some site.
    * 
    * @param siteMoId - the specified site MoId, or null if there is no such
    *    condition.
    *
    * @return a string builder with the base query for retrieving groups for
    *    a site.
    */
   private StringBuilder constructReadGroupsQuery(
         String siteMoId) {
      StringBuilder strQuery = constructReadGroupQuerySelectPart();
      
      if (siteMoId != null) {
         // Add a filter condition for the site.
         strQuery.append(" and gr.sourceSite.moValue = :siteMoId");
      }

      return strQuery;
   }

   /**
    * Like constructReadGroupsQuery but also able to limit the result to given group MoIds. Each
    * non-null argument adds one named parameter, siteMoId or groupMoIds, which the caller must
    * bind with the same name.
    */
   private StringBuilder constructReadGroupsByIdQuery(
         String siteMoId, String[] groupMoIds) {
      StringBuilder strQuery = constructReadGroupQuerySelectPart();
      
      if (siteMoId != null) {
         // Add a filter condition for the site.
         strQuery.append(" and gr.sourceSite.moValue = :siteMoId");
      }
      if (groupMoIds != null) {
         // The in list takes a collection parameter, which is why readGroupsForSiteAndGroups binds
         // Arrays.asList of the array.
         strQuery.append(" and gr.moValue in (:groupMoIds)");
      }

      return strQuery;
   }

   @Override
   protected String constructReadGroupQuery() {
      StringBuilder strQuery = constructReadGroupQuerySelectPart();
      strQuery.append(" and gr.moValue = :groupMoId");

      return strQuery.toString();
   }

   /**
    * Converts a single group view object returned by the JPA to a map of
    * properties.
    *
    * @param groupView - The object that was returned by the JPA.
    *
    * @return the converted map of properties.
    */
   @Override
   protected Map<String, Object> convertGroupViewToPropertiesMap(
         Object[] groupView) {
      return super.convertGroupViewToPropertiesMap(
         groupView, allProperties);
   }

   /**
    * Builds the VM info of one row. The row holds at most one VM, so the result has zero or one
    * entry. Disks, per-disk ETC and last test recovery info are left null, and the HMS VM value is
    * added to vmsToObtainDisksFor so the disks can be filled in later.
    */
   private VirtualMachineExtendedInfo[] extractVmsExtendedInfo(
         Map<String, Object> properties,
         Set<String> vmsToObtainDisksFor) {
      if (properties.get("vm.moValue") == null) {
         // The group has no VM.
         return new VirtualMachineExtendedInfo[0];
      }
      
      // Fixed length one: each joined row carries a single VM.
      VirtualMachineExtendedInfo[] vmExInfos = new VirtualMachineExtendedInfo[1];

      // TODO: Decide whether this should be a local or a remote
      // VC datastore.
      DatastorePath configFileLocation = new DatastorePath(
         moRefFactory.toLocalVc(Datastore.class, (String)properties.get(
            "vm.configFilesDatastoreMoid")),
         (String)properties.get(
            "vm.configFilesPath"),
         null);
      
      String profileIDString = (String)properties.get(
         "vm.storageProfileId");
      ProfileId profileId = (profileIDString == null)
         ? null
         : new ProfileId(profileIDString);
      // Reference to the test-recovery VM only when a MoId was stored; otherwise null.
      ManagedObjectReference testRecoveryVm
         = (String)properties.get(
            columnVmTestRecoveryVmMoId) == null
            ? null
            : moRefFactory.toLocalVc(VirtualMachine.class,
               (String)properties.get(
                  columnVmTestRecoveryVmMoId));
      
      // Group and HMS VM references use the destination site UUID as server GUID, since the
      // secondary group lives on that site.
      ManagedObjectReference groupRef = new MoRef(Group.class,
         (String)properties.get("gr.moValue"),
         (String)properties.get(columnGroupDestSiteUuid));
      ManagedObjectReference hmsVmRef = new MoRef(
         com.vmware.vim.binding.hms.VirtualMachine.class,
         (String)properties.get(
            "vm.moValue"),
         (String)properties.get(columnGroupDestSiteUuid));
      // The source VM lives in the VC paired with the source site, so that VC's UUID is its server
      // GUID.
      ManagedObjectReference sourceVcVmRef
         = new MoRef(VirtualMachine.class,
            (String)properties.get(
               "vm.vcVmMoId"),
            (String)properties.get(columnGroupSourceSitePairedVcUuid));

      vmExInfos[0] = new VirtualMachineExtendedInfo(groupRef,
         hmsVmRef,
         sourceVcVmRef,
         (String)properties.get(columnGroupSourceSiteUuid),
         (String)properties.get(columnGroupDestSiteUuid),
         profileId,
         (String)properties.get(
            "vm.replicationTag"),
         configFileLocation,
         // We do not return the disks here.
         null,
         // We do not return the ETC for each disk, here.
         null,
         (String)properties.get(
            "vm.name"),
         testRecoveryVm,
         // For a secondary group, we do not populate the last successful test
         // recovery info.
         null);

      // We need the disks later from a disk repository.
      vmsToObtainDisksFor.add(vmExInfos[0].getHmsVm().getValue());

      return vmExInfos;
   }
   
   private HbrServer.Info extractHbrInfo(
         Map<String, Object> properties) {
      HbrServer.Info hbrInfo = null;
   
      if (properties.get(
         columnHbrMoValue) == 
         null) {
         // The VR Managed Object is null, so there is no VR Server info.
      }
      else {
         URI uri = null;
         try {
            // The seven-argument URI constructor takes scheme, user info, host, port, path, query
            // and fragment; only scheme, host and port are set.
            uri = new URI("https", null, 
               (String)properties.get(columnHbrServerAddress),
               (Integer)properties.get(columnHbrServerPort), null, null, null);
         }
         catch (URISyntaxException e) {
            // We should never get here. Otherwise the address or port of
            // the VR Server are corrupted.
            throw new InvalidArgument("Invalid VR Server URI");
         }
         ConnectionParams hbrServerConnectionParams = new ConnectionParams(
            uri.toString(), 
            (String)properties.get(
               columnHbrServerThumbprint), 
            null);
         // Fall back to the site name when the VR Managed Object has no name.
         String hbrServerName = 
            properties.get(
                  columnHbrMoName) == null
                     ? (String)properties.get(
                        columnHbrServerSiteName)
                     : (String)properties.get(
                        columnHbrMoName);
         // VR appliance VM reference in the local VC, from the MoId on the VR Managed Object.
         ManagedObjectReference hbrVm
            = 
            moRefFactory.toLocalVc(VirtualMachine.class, (String)properties.get(
                  columnHbrMoVmMoId));
         String hostUUID = (String)properties.get(
               columnHbrMoHostUuid);
         // A stored host UUID marks the VR Server as host based; no host UUID gives false.
         boolean isHostBased = hostUUID != null;
         hbrInfo = new HbrServer.Info(
            hbrServerName, 
            (String)properties.get(
               columnHbrServerUuid), 
            hbrServerConnectionParams,
            (Boolean)properties.get(
               columnHbrMoConnected),
            (String)properties.get(
               columnHbrServerConfigurationUrl), 
            hbrVm, 
            (String)properties.get(
               columnHbrServerSiteName),
            (String)properties.get(
               columnHbrServerReplicationTrafficAddress), 
            -1, 
            false, 
            null, 
            embeddedHbrHelper.isEmbeddedHbr((String)properties.get(
               columnHbrServerUuid)),
            isHostBased);
      }

      return hbrInfo;
   }

   /**
    * Extracts a group's data from a specified map of properties.
    * 
    * @param properties - The map of properties, as obtained by querying
    *    the JPA.
    * @param vmsToObtainDisksFor - an output parameter that contains the names
    *    of the VMs for which their disks need to be fetched from another
    *    store.
    */
   @Override
   protected Group.ExtendedInfo extractExtendedInfo(
         Map<String, Object> properties, Set<String> vmsToObtainDisksFor,
         Set<String> groupsToObtainIssuesFor) {
      // The target VR Server is null when the group has no VR Managed Object.
      ManagedObjectReference targetHbrServer = properties.get(
            columnHbrMoValue) == null
         ? null
         : new MoRef(HbrServer.class,
               (String)properties.get(columnHbrMoValue));
      // gr.version is stored as an Integer and passed to the settings as its decimal string.
      Group.Settings currentSettings = new Group.Settings(
         (String)properties.get("gr.name"),
         ((Long)properties.get("gr.rpo")),
         ((Boolean)properties.get("gr.quiesceGuestEnabled")),
         ((Boolean)properties.get("gr.networkCompressionEnabled")),
         targetHbrServer,
         (Boolean)properties.get("gr.lwdEncryption"),
         // The data sets are only on the primary group. Use null.
         null,
         ((Integer)properties.get("gr.version")).toString(),
         (Boolean)properties.get("gr.autoReplicateNewDisks"),
         (String)properties.get("gr.autoReplicateNewDisksType"),
         (Boolean)properties.get("gr.dataSetsReplicationEnabled"),
         (Boolean)properties.get("gr.scaleOut"));
      VirtualMachineExtendedInfo[] vmExInfos
         = extractVmsExtendedInfo(properties, vmsToObtainDisksFor);
      HbrServer.Info hbrInfo = extractHbrInfo(properties);
      
      // The peer of a secondary group is the primary group on the source
      // site.
      ManagedObjectReference group = GroupMoRef.makeSecondaryGroupRef(
         (String)properties.get("gr.moValue"),
         (String)properties.get(columnGroupDestSiteUuid));
      // The remote form of the secondary group reference is rebuilt with the source site UUID as
      // server GUID, so the peer points to the primary group's site.
      ManagedObjectReference peerTmp = GroupMoRef.toRemoteRef(group);
      ManagedObjectReference peer = new MoRef(peerTmp.getType(),
         peerTmp.getValue(), (String)properties.get(columnGroupSourceSiteUuid));

      Exception configurationError = extractConfigurationError(properties);
      Exception lastGroupError = extractLastGroupError(properties);
      // A group with no stored last group error shows its primary replication error instead, if
      // one exists.
      if (lastGroupError == null) {
         lastGroupError = extractPrimaryReplicationError(properties);
      }
      Exception recoveryError = extractRecoveryError(properties);
      Exception testRecoveryError = extractTestRecoveryError(properties);
      groupsToObtainIssuesFor.add(group.getValue());
      // One repository lookup per extracted group, not part of the joined query.
      GroupInstance instance = extractGroupInstance(group.getValue());

      Group.ExtendedInfo currentInfo = new Group.ExtendedInfo(
         currentSettings,
         // Configuration state
         (String)properties.get(
            "gr.configurationState"),
         configurationError,
         // Recovery state
         (String)properties.get("gr.recoveryState"),
         recoveryError,
         // Test recovery state
         (String)properties.get("gr.testRecoveryState"),
         testRecoveryError,
         (String)properties.get(
            columnGroupSourceSiteUuid),
         (String)properties.get(
            columnGroupDestSiteUuid),
         peer,
         (Integer)properties.get(
            "gr.currentRpoViolation"),
         ((Group.CommonInfo.ReplicationState)properties.get(
            columnGroupState)).toString(),
         instance != null,
         ((Group.Status)properties.get(columnGroupStatus)).toString(),
         group,
         instance,
         vmExInfos,
         hbrInfo,
         lastGroupError,
         // Issue
         null,
         // Recovery Solution
         (String)properties.get(columnGroupRecoverySolution)
         );

      return currentInfo;
   }

   /**
    * Obtains the latest group instance corresponding to the specified group,
    * or null if no such group instance exists.
    * @param groupMoId - the MoId of the group whose instance is returned.
    * @return the group instance corresponding to that MoId, or null if no
    * such group instance exists.
    */
   private GroupInstance extractGroupInstance(String groupMoId) {
      GroupInstanceEntity groupInstanceEntity
         = groupInstanceRepository.getLatestGroupInstance(groupMoId);
      if (groupInstanceEntity != null) {
         return GroupInstanceEntityToVmodlConverter.toVmodl(groupInstanceEntity);
      }

      return null;
   }

   @Override
   protected Map<String, Number> extractGroupsInitialJpaVersion(
         Collection<Object[]> groupViewContent) {
      // Sized to the row count, which is the most entries the map can get.
      Map<String, Number> result = new HashMap<String, Number>(groupViewContent.size());

      for(Object[] groupView : groupViewContent) {
         final String groupMoValue = (String)groupView[allProperties.indexOf(
               "gr.moValue")];
         final Number internalJpaVersion = (Number) groupView[allProperties
                  .indexOf("gr.internalJPAVersion")];

         result.put(groupMoValue, internalJpaVersion);
      }

      return result;
   }

   @Override
   protected Number extractGroupInitialJpaVersion(Object[] groupView) {
      return (Number) groupView[allProperties.indexOf(
            "gr.internalJPAVersion")];
   }

   @Override
   public Page<Group.ExtendedInfo> readGroupsForSiteAndGroups(
         int capacity, int startIndex, String siteMoId,
         String hbrServerMoId, SortingSpec[] sortings, String[] groupMoIds) {
      // Build the initial, sorted query.
      StringBuilder initialQuerySb = constructReadGroupsByIdQuery(siteMoId, groupMoIds);
      Map<String, Object> initialFilterValues = new HashMap<String, Object>();

      if (siteMoId != null) {
         initialFilterValues.put("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         initialFilterValues.put("groupMoIds", Arrays.asList(groupMoIds));
      }
      if (!StringUtil.isTrimmedEmptyOrNull(hbrServerMoId)) {
         // Filters on the hbrMO alias joined in the select part.
         initialQuerySb.append(" and hbrMO.moValue = :hbrServerMoId");
         initialFilterValues.put("hbrServerMoId", hbrServerMoId);
      }
      // Sortings are applied only after all where conditions are appended, since they extend the
      // query text at its end.
      GroupSortingUtils.applySortings(initialQuerySb, sortings, this);
      String initialQueryStr = initialQuerySb.toString();
      
      // Build the query used for re-reading the contents of the groups.
      StringBuilder rereadQuerySb = constructReadGroupsByIdQuery(
         siteMoId, groupMoIds);
      Map<String, Object> rereadFilterValues = new HashMap<String, Object>();

      if (siteMoId != null) {
         rereadFilterValues.put("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         rereadFilterValues.put("groupMoIds", Arrays.asList(groupMoIds));
      }
      if (!StringUtil.isTrimmedEmptyOrNull(hbrServerMoId)) {
         rereadQuerySb.append(" and hbrMO.moValue = :hbrServerMoId");
         rereadFilterValues.put("hbrServerMoId", hbrServerMoId);
      }
      String rereadQueryStr = rereadQuerySb.toString();

      return readGroupsForSite(capacity, startIndex,
            initialQueryStr, initialFilterValues,
            rereadQueryStr, rereadFilterValues);
   }

   @Override
   public SecondaryGroup.SecondaryExtendedInfo readSecondaryGroup(String groupMoId) {
      // Make a request for the group's extended info, that is generic for both
      // primary and secondary groups.
      final Group.ExtendedInfo ei = readGroup(groupMoId);

      ManagedObjectReference peer = GroupMoRef.toRemoteRef(new MoRef(
         // A PrimaryGroup MoRef, converted to a remote one.
         PrimaryGroup.class,
         ei.getPeer().getValue(), ei.getPeer().getServerGuid()));

      // The argument order differs from Group.ExtendedInfo: the peer and state come near the end,
      // and lastTestRecoveryError fills the test recovery error position.
      return new SecondaryGroup.SecondaryExtendedInfo(
         ei.settings, ei.configurationState, ei.configurationError, ei.recoveryState,
         ei.recoveryError, ei.testRecoveryState, ei.lastTestRecoveryError, ei.sourceSiteUuid,
         ei.destinationSiteUuid, ei.currentRpoViolation, ei.hasInstance, ei.status,
         ei.group, ei.instance, ei.vm, ei.hbr, ei.lastGroupError, ei.issue,
         peer, ei.state, ei.recoverySolution);
   }
}
