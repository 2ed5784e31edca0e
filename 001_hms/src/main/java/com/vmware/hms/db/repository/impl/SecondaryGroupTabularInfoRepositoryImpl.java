/*
 * Builds and runs query-language strings over secondary (incoming) replication groups and turns
 * each result row into an IncomingReplicationTabularInfo. Every query selects the fixed, ordered
 * column paths in allProperties from the group joined to its VMs, HBR server and source site. The
 * same list is handed to the base class to turn a row array into a map keyed by those paths, and
 * extractTabularInfo builds the result from that map. readGroups adds optional site and group
 * conditions, then filter and sort clauses driven by toField and isFilteringSupported, binds the
 * named parameters and wraps the rows in a page.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupTabularInfoRepository;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.impl.DefaultPage;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.IncomingReplicationTabularInfo;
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

public class SecondaryGroupTabularInfoRepositoryImpl
                  extends GroupTabularInfoRepositoryImpl<SecondaryGroupEntity>
                  implements SecondaryGroupTabularInfoRepository {

   /**
    * Join aliases that prefix the column constants below; constructFromPart writes hbrMO,
    * hbrServer and srcSite as literals, so a rename here must be repeated there.
    */
   private static final String hbrMOName = "hbrMO";
   private static final String hbrServerName = "hbrServer";

   private static final String sourceSiteName = "srcSite";

   /**
    * Ordered select list, filled once by the static block; the select clause is generated from it
    * in this order and the row-to-map conversion gets the same list, so a column added here shows
    * up in both places.
    */
   private static final List<String> allProperties = new ArrayList<>();

   private static final String columnGroupStatus = "gr.groupStatus";

   private static final String columnGroupSourceSiteMoId = sourceSiteName + ".moValue";
   private static final String columnGroupSourceSiteUuid = sourceSiteName + ".server.uuid";
   private static final String columnGroupSourceSiteName = sourceSiteName + ".server.siteName";
   private static final String columnGroupSourceSitePairedVcUuid = sourceSiteName + ".pairedVcUuid";
   private static final String columnGroupDestSiteUuid = "gr.destinationSite.uuid";
   private static final String columnGroupDestSiteName = "gr.destinationSite.siteName";
   private static final String columnGroupRecoverySolution = "gr.recoveredBy";

   private static final String columnHbrMoValue = hbrMOName + ".moValue";
   private static final String columnHbrMoVmMoId = hbrMOName + ".vmMoId";
   private static final String columnHbrMoName = hbrMOName + ".hbrServerName";

   private static final String columnHbrServerUuid = hbrServerName + ".uuid";
   private static final String columnHbrServerSiteName = hbrServerName + ".siteName";

   static {
      allProperties.add("gr.moValue");
      allProperties.add("gr.name");
      allProperties.add("gr.testRecoveryState");
      allProperties.add(columnGroupStatus);
      allProperties.add("gr.currentRpoViolation");
      allProperties.add("gr.rpo");
      allProperties.add("gr.scaleOut");
      allProperties.add(columnGroupSourceSiteMoId);
      allProperties.add(columnGroupSourceSiteUuid);
      allProperties.add(columnGroupSourceSiteName);
      allProperties.add(columnGroupSourceSitePairedVcUuid);
      allProperties.add(columnGroupDestSiteUuid);
      allProperties.add(columnGroupDestSiteName);
      allProperties.add(columnGroupRecoverySolution);
      allProperties.add("vm.vcVmMoId");
      allProperties.add("vm.name");
      allProperties.add(columnHbrMoValue);
      allProperties.add(columnHbrMoName);
      allProperties.add(columnHbrMoVmMoId);
      allProperties.add(columnHbrServerUuid);
      allProperties.add(columnHbrServerSiteName);
   }

   /**
    * Field-injected; resolveSourceSite, resolveTargetSite and extractTabularInfo all call it, so
    * an instance built outside Spring fails there with a null reference.
    */
   @Autowired
   protected MoRefFactory moRefFactory;

   public SecondaryGroupTabularInfoRepositoryImpl() {
      super(SecondaryGroupEntity.class);
   }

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
            result = "gr.currentRpoViolation";
            break;
         case sourceSiteName:
            result = columnGroupSourceSiteName;
            break;
         case targetSiteName:
            result = columnGroupDestSiteName;
            break;
         case hbrServerName:
            result = columnHbrMoName;
            break;
         default:
            result = null;
            break;
      }
      return result;
   }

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
    * Appends each path after a space and puts a comma after all but the last, giving "select
    * gr.moValue, gr.name, ..., hbrServer.siteName", then the shared from and where part.
    */
   private StringBuilder constructReadGroupQuerySelectPart() {
      StringBuilder strQuery = new StringBuilder("select");

      final int size = allProperties.size();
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
    * Shares constructFromPart with the row query so that the count runs over the same joins,
    * including the inner join on VMs.
    */
   private StringBuilder constructCountGroupQuerySelectPart() {
      StringBuilder strQuery = new StringBuilder("select");

      strQuery.append(" count(*)");

      constructFromPart(strQuery);

      return strQuery;
   }

   /**
    * Uses the entity's canonical class name with alias gr, which every gr.* path in allProperties
    * depends on.
    */
   private void constructFromPart(StringBuilder strQuery) {
      strQuery.append(new StringBuilder(" from ").append(type.getCanonicalName()).
               append(" ").append("gr").toString());
      /*
       * VMs are mandatory! Introduced inner join so that groups with no VMs
       * are not returned.
       */
      strQuery.append(" inner join gr.vms vm");

      // Outer joins keep groups that have no HBR server or source site, and their columns come
      // back null; hbrServer is reached through hbrMO, so it is null whenever hbrMO is.
      strQuery.append(" left outer join gr.hbrServer hbrMO");
      strQuery.append(" left outer join hbrMO.server hbrServer");

      strQuery.append(" left outer join gr.sourceSite srcSite");

      // The always-true condition lets every later clause start with " and" without checking
      // whether a where clause already has content.
      strQuery.append(" where 1=1 ");
   }

   /**
    * @param siteMoId
    *           nullable. If not null only groups will be returned which are
    *           replicated from the specified site
    * @param groupMoIds
    *           nullable. If not null only the specified groups will be returned
    */
   private StringBuilder constructReadGroupsQuery(String siteMoId, String[] groupMoIds) {
      return restrictToSiteAndGroups(constructReadGroupQuerySelectPart(), siteMoId, groupMoIds);
   }

   /**
    * The site and group restrictions of both the page and its count.
    */
   private static StringBuilder restrictToSiteAndGroups(StringBuilder strQuery, String siteMoId,
         String[] groupMoIds) {
      // The :siteMoId and :groupMoIds placeholders added here are bound under those exact names in
      // readGroups and countGroups.
      if (siteMoId != null) {
         strQuery.append(" and gr.sourceSite.moValue = :siteMoId");
      }

      if (groupMoIds != null) {
         strQuery.append(" and gr.moValue in (:groupMoIds)");
      }

      return strQuery;
   }

   @Override
   protected String constructReadGroupQuery() {
      StringBuilder strQuery = constructReadGroupQuerySelectPart();

      // The :groupMoId parameter is bound by readGroup(String).
      strQuery.append(" and gr.moValue = :groupMoId");

      return strQuery.toString();
   }

   @Override
   protected StringBuilder constructCountGroupsQuery(String siteMoId, String[] groupMoIds) {
      return restrictToSiteAndGroups(constructCountGroupQuerySelectPart(), siteMoId, groupMoIds);
   }

   @Override
   protected Map<String, Object> convertGroupViewToPropertiesMap(Object[] groupView) {
      // Passes allProperties so the map keys match the select clause order built from the same
      // list.
      return super.convertGroupViewToPropertiesMap(groupView, allProperties);
   }

   private Vm resolveVm(Map<String, Object> properties) {
      Vm vm = null;
      // The row must name a VM; when it does not, the group's moValue goes into the exception
      // message.
      if (properties.get("vm.vcVmMoId") == null) {
         throw new IllegalStateException("vm.vcVmMoId is null for group" +
                  "with MO ID " + (properties.get("gr.moValue")));
      } else {
         // The VM reference uses the source site's paired VC uuid as its server part, so it points
         // at the VM in the source vCenter, not the local one.
         final ManagedObjectReference sourceVcVmRef =
                  new MoRef(VirtualMachine.class, (String) properties.get("vm.vcVmMoId"),
                           (String) properties.get(columnGroupSourceSitePairedVcUuid));
         vm = new Vm(sourceVcVmRef, (String) properties.get("vm.name"));
      }
      return vm;
   }

   private Site resolveSourceSite(Map<String, Object> properties) {
      String sourceSiteMoId = (String) properties.get(columnGroupSourceSiteMoId);
      // The peer is the source site's HMS server, addressed by its moValue through moRefFactory;
      // the source VC is the folder "group-d1" on the paired VC uuid.
      ManagedObjectReference peer = moRefFactory.toLocalHms(HmsServer.class, sourceSiteMoId);

      ManagedObjectReference sourceVc = new MoRef(Folder.class, "group-d1",
               (String) properties.get(columnGroupSourceSitePairedVcUuid));
      Site sourceSite = new VcSite(
               peer,
               new MoRef(ServiceInstance.class, "service-instance",
                        (String) properties.get(columnGroupSourceSiteUuid)),
               (String) properties.get(columnGroupSourceSiteName),
               sourceVc);
      return sourceSite;
   }

   private VcSite resolveTargetSite(Map<String, Object> properties) {
      // The target side is the local VC's "group-d1" folder with a null peer, and its service
      // instance uuid and name come from the group's destination site.
      ManagedObjectReference targetVc = moRefFactory.toLocalVc(Folder.class, "group-d1");
      VcSite targetSite = new VcSite(null,
               new MoRef(ServiceInstance.class, "service-instance",
                        (String) properties.get(columnGroupDestSiteUuid)),
               (String) properties.get(columnGroupDestSiteName),
               targetVc);
      return targetSite;
   }

   @Override
   protected ReplicationTabularInfo extractTabularInfo(Map<String, Object> properties) {
      // The group reference combines the group's moValue with the destination site uuid.
      final ManagedObjectReference group =
               GroupMoRef.makeSecondaryGroupRef((String) properties.get("gr.moValue"),
                        (String) properties.get(columnGroupDestSiteUuid));
      final Vm vm = resolveVm(properties);
      final Site sourceSite = resolveSourceSite(properties);
      final Site targetSite = resolveTargetSite(properties);

      String hbrServerUuid = null;
      String hbrServerName = null;
      ManagedObjectReference hbrServerVm = null;
      // The HBR uuid, name and VM stay null unless an hbrMO row was joined; the name prefers
      // hbrMO.hbrServerName and otherwise falls back to hbrServer.siteName, e.g. a null
      // hbrServerName with siteName "hbr-a" yields "hbr-a".
      if (properties.get(columnHbrMoValue) != null) {
         hbrServerUuid = (String) properties.get(columnHbrServerUuid);
         hbrServerName =
                  (properties.get(columnHbrMoName) == null) ? (String) properties
                           .get(columnHbrServerSiteName) : ((String) properties.get(columnHbrMoName));
         hbrServerVm = moRefFactory.toLocalVc(VirtualMachine.class,
                  (String) properties.get(columnHbrMoVmMoId));
      }

      // TODO Shall we expose isEnabled and neverTested??? HAVE TO CHECK!!!!!!!
      return new IncomingReplicationTabularInfo(
               group,
               vm,
               (String) properties.get("gr.name"),
               ((Group.Status) properties.get(columnGroupStatus)).toString(),
               (String) properties.get("gr.testRecoveryState"),
               (int) properties.get("gr.currentRpoViolation"),
               (Long) properties.get("gr.rpo"),
               sourceSite,
               targetSite,
               true,
               hbrServerUuid,
               hbrServerName,
               (Boolean) properties.get("gr.scaleOut"),
               hbrServerVm);
   }

   @Override
   public Page<IncomingReplicationTabularInfo> readGroups(
            int capacity,
            int startIndex,
            SortingSpec[] sortings,
            FilteringSpec filter,
            String siteMoId,
            String[] groupMoIds) {
      // The order matters: base query, then filter conditions, then sortings, so any ordering
      // clause ends up after every condition; applyFilter also collects its own parameter values
      // into filterValues.
      final StringBuilder querySb = constructReadGroupsQuery(siteMoId, groupMoIds);
      final Map<String, Object> filterValues = new HashMap<>();
      GroupTabularSortingAndFilteringUtils.applyFilter(querySb, filter, filterValues, this);
      GroupTabularSortingAndFilteringUtils
               .applySortings(querySb, sortings, this);
      // Only the parameters whose placeholders were appended are bound; binding one without its
      // placeholder, or the reverse, would make the query fail.
      if (siteMoId != null) {
         filterValues.put("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         // The array is bound as a list so that it can fill the in (...) clause.
         filterValues.put("groupMoIds", Arrays.asList(groupMoIds));
      }

      final String queryStr = querySb.toString();

      final List<? extends ReplicationTabularInfo> resultList =
               readGroups(capacity, startIndex, queryStr, filterValues);

      // Each element is cast because extractTabularInfo in this class always builds an
      // IncomingReplicationTabularInfo.
      final List<IncomingReplicationTabularInfo> typedResultList =
               new ArrayList<>(resultList.size());
      for (ReplicationTabularInfo replicationTabularInfo : resultList) {
         typedResultList.add((IncomingReplicationTabularInfo) replicationTabularInfo);
      }
      final Page<IncomingReplicationTabularInfo> result =
               new DefaultPage<>(capacity, startIndex, typedResultList);
      return result;
   }

   @Override
   public IncomingReplicationTabularInfo readGroup(String groupMoId) {
      final String strQuery = constructReadGroupQuery();
      Map<String, Object> filterValues = new HashMap<>();
      filterValues.put("groupMoId", groupMoId);
      final Object[] groupView = readGroup(strQuery, filterValues);
      // A null row means no group matched the given moValue, and null is passed back to the
      // caller.
      if (groupView == null) {
         return null;
      }
      // The overload taking the row array does the map conversion and extraction, and its result
      // is cast to the incoming type.
      return (IncomingReplicationTabularInfo) readGroup(groupView);
   }
}
