/*
 * Builds and runs JPQL queries that read outgoing (primary) replication groups as tabular rows,
 * turning each row into an OutgoingReplicationTabularInfo. The static allProperties list is the
 * single source of the selected columns: it builds the select clause and later names the
 * positional values of each result row, so a row can be read as a map keyed by those column
 * strings. Queries join each group with its VMs, HBR server info and destination site, so every
 * result row is one group–VM pair. readGroups and readGroup build the query, add filter, sorting
 * and id parameters, and let the base class run it and call extractTabularInfo on each row.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryGroupTabularInfoRepository;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.impl.DefaultPage;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.OutgoingReplicationTabularInfo;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.Site;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.TabularProperty;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.VcSite;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.Vm;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads ReplicationTabularInfo data of primary (outgoing) replication groups.
 */
public class PrimaryGroupTabularInfoRepositoryImpl extends
      GroupTabularInfoRepositoryImpl<PrimaryGroupEntity> implements
      PrimaryGroupTabularInfoRepository {
   // aliases of the joined entities in the queries
   private static final String hbrServerInfoName =
         "hbrServer";
   private static final String destSiteName =
         "destSite";

   /**
    * The order of entries matters: it is both the select column order and the key order used to
    * read result rows back, so adding a column means appending it here and nowhere else.
    */
   private static final List<String> allProperties = new ArrayList<>();

   private static final String columnGroupStatus =
         "gr.groupStatus";
   private static final String columnGroupSourceSiteUuid =
         "gr.sourceSite.uuid";
   private static final String columnGroupSourceSiteName =
         "gr.sourceSite.siteName";
   private static final String columnGroupDestSiteMoId =
         destSiteName + ".moValue";
   private static final String columnGroupDestSiteUuid =
         destSiteName + ".server.uuid";
   private static final String columnGroupDestSiteName =
         destSiteName + ".server.siteName";
   private static final String columnGroupDestSitePairedVcUuid =
         destSiteName + ".pairedVcUuid";
   private static final String columnHbrServerInfoUuid =
         hbrServerInfoName + ".uuid";
   private static final String columnHbrServerInfoName =
         hbrServerInfoName + ".name";
   private static final String columnHbrServerSiteName =
         hbrServerInfoName + ".siteName";
   static {
      // Entries are added in a static block, so the list is filled once, when the class loads, and
      // is shared by every instance.
      allProperties.add("gr.moValue");
      allProperties.add("gr.name");
      allProperties.add("gr.testRecoveryState");
      allProperties.add(columnGroupStatus);
      allProperties.add("gr.currentRpoViolation");
      allProperties.add("gr.rpo");
      allProperties.add("gr.scaleOut");
      allProperties.add(columnGroupSourceSiteUuid);
      allProperties.add(columnGroupSourceSiteName);
      allProperties.add(columnGroupDestSiteMoId);
      allProperties.add(columnGroupDestSiteUuid);
      allProperties.add(columnGroupDestSiteName);
      allProperties.add(columnGroupDestSitePairedVcUuid);
      allProperties.add("vm.vcVmMoId");
      allProperties.add("vm.name");
      allProperties.add(columnHbrServerInfoUuid);
      allProperties.add(columnHbrServerInfoName);
      allProperties.add(columnHbrServerSiteName);
   }
   /**
    * Used to turn stored VM and site MO ids into local VC and HMS references when resolving rows.
    */
   @Autowired
   private MoRefFactory moRefFactory;

   /**
    * Constructor for PrimaryGroupTabularInfoRepositoryImpl.
    */
   public PrimaryGroupTabularInfoRepositoryImpl() {
      super(PrimaryGroupEntity.class);
   }

   /**
    * Maps a tabular property to the JPQL path used in where or order-by clauses; properties with
    * no column here, such as any not listed below, yield null.
    */
   @Override
   public String toField(TabularProperty property) {
      String result;
      switch (property) {
         case name:
            result = "gr.name";
            break;
         case status:
            result = columnGroupStatus;
            break;
         case currentRpoViolation:
            result =
                  "gr.currentRpoViolation";
            break;
         case sourceSiteName:
            result =
                  columnGroupSourceSiteName;
            break;
         case targetSiteName:
            result =
                  columnGroupDestSiteName;
            break;
         case hbrServerName:
            result = columnHbrServerInfoName;
            break;
           default:
              result = null;
              break;
      }

      return result;
   }

   /**
    * Narrower than toField: currentRpoViolation has a column but is not offered for filtering.
    */
   @Override
   public boolean isFilteringSupported(TabularProperty property) {
      switch (property) {
         case name:
         case status:
         case sourceSiteName:
         case targetSiteName:
         case hbrServerName:
            return true;
         default:
            return false;
      }
   }

   /**
    * Produces "select gr.moValue, gr.name, …" with commas between entries but none after the last,
    * followed by the shared from/join part.
    */
   private StringBuilder constructReadGroupQuerySelectPart() {
      StringBuilder strQuery = new StringBuilder("select");
      int size = allProperties.size();
      for (int i = 0; i < size; i++) {
         strQuery.append(new StringBuilder(" ").append(allProperties.get(i)).toString());
         if (i < size - 1) {
            strQuery.append(",");
         }
      }
      constructFromPart(strQuery);
      return strQuery;
   }

   /**
    * Counts joined rows rather than distinct groups, because the from part joins gr.vms; a group
    * with three VMs counts as three.
    */
   private StringBuilder constructCountGroupQuerySelectPart() {
      StringBuilder strQuery = new StringBuilder("select");
      strQuery.append(" count(*)");
      constructFromPart(strQuery);
      return strQuery;
   }

   /**
    * Outer joins keep groups that have no VMs, no HBR server or no destination site, leaving those
    * columns null in the row.
    */
   private void constructFromPart(StringBuilder strQuery) {
      strQuery.append(new StringBuilder(" from ")
            .append(type.getCanonicalName())
            .append(" gr").toString());

      strQuery.append(" left outer join gr.vms vm");
      strQuery.append(" left outer join gr.hbrServerInfo hbrServer");
      strQuery.append(" left outer join gr.destinationSite destSite");
      // The always-true condition lets every later restriction be appended as " and …" without
      // tracking whether a where clause exists yet.
      strQuery.append(" where 1=1 ");
   }

   private StringBuilder constructReadGroupsQuery(String siteMoId,
         String[] groupMoIds) {
      return restrictToSiteAndGroups(constructReadGroupQuerySelectPart(), siteMoId, groupMoIds);
   }

   /**
    * The site and group restrictions of both the page and its count. Each restriction is added
    * only for a non-null argument; readGroups and countGroups bind the matching parameter under the
    * same condition, so the checks must stay in step.
    */
   private static StringBuilder restrictToSiteAndGroups(StringBuilder strQuery, String siteMoId,
         String[] groupMoIds) {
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
      strQuery.append(" and gr.moValue = :groupMoId");
      return strQuery.toString();
   }

   @Override
   protected StringBuilder constructCountGroupsQuery(String siteMoId, String[] groupMoIds) {
      return restrictToSiteAndGroups(constructCountGroupQuerySelectPart(), siteMoId, groupMoIds);
   }

   /**
    * Passes the same list that built the select clause, so each position in groupView lines up
    * with its column name.
    */
   @Override
   protected Map<String, Object> convertGroupViewToPropertiesMap(
         Object[] groupView) {
      return super.convertGroupViewToPropertiesMap(groupView, allProperties);
   }

   /**
    * A row without a VM id fails here, which includes a group that has no VMs, since the outer
    * join leaves vm.vcVmMoId null.
    */
   private Vm resolveVm(Map<String, Object> properties) {
      Vm vm = null;
      if (properties.get("vm.vcVmMoId") == null) {
         throw new IllegalStateException(
               new StringBuilder("vm.vcVmMoId is null for group with MO ID ")
                     .append(properties.get("gr.moValue"))
                     .toString());
      }
      ManagedObjectReference sourceVcVmRef =
            moRefFactory.toLocalVc(VirtualMachine.class,
                  (String) properties.get("vm.vcVmMoId"));
      vm = new Vm(sourceVcVmRef, (String) properties.get("vm.name"));
      return vm;
   }

   /**
    * The source VC is always the local one, with a fixed folder id; the source site has no peer
    * reference, so the first VcSite argument is null.
    */
   private VcSite resolveSourceSite(Map<String, Object> properties) {
      ManagedObjectReference sourceVc = moRefFactory.toLocalVc(Folder.class,
            "group-d1");
      VcSite sourceSite = new VcSite(null,
            new MoRef(
                  ServiceInstance.class, "service-instance",
                  (String) properties.get(columnGroupSourceSiteUuid)),
            (String) properties.get(columnGroupSourceSiteName), sourceVc);
      return sourceSite;
   }

   /**
    * Unlike the source, the target VC reference is built directly from the paired VC uuid stored
    * on the destination site, while the peer is resolved as a local HMS reference.
    */
   private Site resolveTargetSite(Map<String, Object> properties) {
      String destSiteMoId =
            (String) properties.get(columnGroupDestSiteMoId);
      ManagedObjectReference peer =
            moRefFactory.toLocalHms(HmsServer.class, destSiteMoId);

      ManagedObjectReference targetVc = new MoRef(
            Folder.class, "group-d1",
            (String) properties.get(columnGroupDestSitePairedVcUuid));
      Site targetSite = new VcSite(
            peer,
            new MoRef(
                  ServiceInstance.class, "service-instance",
                  (String) properties.get(columnGroupDestSiteUuid)),
            (String) properties.get(columnGroupDestSiteName), targetVc);

      return targetSite;
   }

   /**
    * Status and currentRpoViolation must be non-null: toString on a null status or unboxing a null
    * Integer into int throws NullPointerException.
    */
   @Override
   protected ReplicationTabularInfo extractTabularInfo(
         Map<String, Object> properties) {
      ManagedObjectReference group = GroupMoRef
            .makePrimaryGroupRef(
                  (String) properties.get("gr.moValue"),
                  (String) properties.get(columnGroupSourceSiteUuid));
      Vm vm = resolveVm(properties);

      Site sourceSite = resolveSourceSite(properties);
      Site targetSite = resolveTargetSite(properties);

      // Both stay null when the group has no HBR server joined.
      String hbrServerUuid = null;
      String hbrServerName = null;

      // For example, uuid "u1" with a null name and siteName "s1" gives hbrServerName "s1"; with
      // name "h1" it gives "h1".
      if (properties.get(columnHbrServerInfoUuid) != null) {
         hbrServerUuid = (String) properties.get(columnHbrServerInfoUuid);
         // fall back to the site name when the server has no name
         hbrServerName =
               properties.get(columnHbrServerInfoName)
                     == null
                           ? (String) properties.get(columnHbrServerSiteName)
                           : (String) properties.get(columnHbrServerInfoName);

      }

      // The literal true is passed in a fixed position for every primary group row.
      return new OutgoingReplicationTabularInfo(group, vm,
            (String) properties.get("gr.name"),
            ((Group.Status) properties.get(columnGroupStatus)).toString(),
            (String) properties.get("gr.testRecoveryState"),
            (int) properties.get("gr.currentRpoViolation"),
            (Long) properties.get("gr.rpo"),
            sourceSite, targetSite, true, hbrServerUuid, hbrServerName,
            (Boolean) properties.get("gr.scaleOut"));
   }

   /**
    * The returned page is built from capacity and startIndex as given, so it carries no total
    * count.
    */
   @Override
   public Page<OutgoingReplicationTabularInfo> readGroups(int capacity,
         int startIndex,
         SortingSpec[] sortings, FilteringSpec filter,
         String siteMoId, String[] groupMoIds) {
      StringBuilder querySb =
            constructReadGroupsQuery(siteMoId, groupMoIds);
      Map<String, Object> filterValues = new HashMap<>();

      // The filter is applied before sorting so that its where conditions come before the order-by
      // clause appended next.
      GroupTabularSortingAndFilteringUtils.applyFilter(querySb, filter,
            filterValues, this);
      GroupTabularSortingAndFilteringUtils.applySortings(querySb, sortings,
            this);

      if (siteMoId != null) {
         filterValues.put("siteMoId", siteMoId);
      }

      if (groupMoIds != null) {
         // The id array is bound as a list so it can fill the "in (:groupMoIds)" clause.
         filterValues.put("groupMoIds", Arrays.asList(groupMoIds));
      }

      String queryStr = querySb.toString();
      List<? extends ReplicationTabularInfo> resultList =
            readGroups(capacity, startIndex, queryStr, filterValues);
      List<OutgoingReplicationTabularInfo> typedResultList =
            new ArrayList<>(resultList.size());
      // The base method returns the general type, but every row here comes from
      // extractTabularInfo, so each cast holds.
      for (ReplicationTabularInfo replicationTabularInfo : resultList) {
         typedResultList
               .add((OutgoingReplicationTabularInfo) replicationTabularInfo);
      }

      Page<OutgoingReplicationTabularInfo> result =
            new DefaultPage<>(
                  capacity,
                  startIndex,
                  typedResultList);
      return result;
   }

   @Override
   public OutgoingReplicationTabularInfo readGroup(String groupMoId) {
      // The single-group query selects the same columns, so one group with several VMs still
      // yields several joined rows.
      String strQuery = constructReadGroupQuery();
      Map<String, Object> filterValues = new HashMap<>();
      filterValues.put("groupMoId", groupMoId);
      Object[] groupView = readGroup(strQuery, filterValues);
      // A null view means no matching group, and the caller gets null rather than an exception.
      if (groupView == null) {
         return null;
      }
      return (OutgoingReplicationTabularInfo) readGroup(groupView);
   }
}
