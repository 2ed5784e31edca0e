/*
 * Serves the outgoing-replication manager calls: configuring and destroying replications through
 * tasks, and answering group, VM, issue, summary and capability queries from the repositories, the
 * VC gateway and group objects. Most query methods get their result from a private helper, put it
 * in the caller's Future, and turn any exception into a fault on that Future rather than throwing
 * it. Paged queries share one shape: validate the range, return only the total count when count is
 * zero, and otherwise read one page and copy it into the VMODL page type. At startup, init marks
 * configurations that were cut short as failed, and the servers-started event launches monitoring
 * of incoming and outgoing groups plus a self-rescheduling refresh of missing HbrServer info.
 * Changes to a group's state and to its detachment from source VMs are made under the lock that
 * LocksManager holds for that group's moId.
 */
package com.vmware.hms;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.GroupExtendedInfoRepository;
import com.vmware.hms.db.repository.GroupTabularInfoRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.PrimaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryGroupTabularInfoRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.job.impl.PrimaryVc2VcConfigureReplicationWorkflow;
import com.vmware.hms.net.HmsServersStartedEvent;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.DestroyAllJob;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.VmPropertyMonitor;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.util.aspects.ValidateGroupId;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.hms.vmomifacade.adapters.ReplicationManagerBase;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.AuditLogger;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupExtendedInfoKeyedValue;
import com.vmware.vim.binding.hms.GroupInfoKeyedValue;
import com.vmware.vim.binding.hms.GroupKeyedValue;
import com.vmware.vim.binding.hms.GroupOperationError;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ReplicationIssue;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.VmReplicationCapability;
import com.vmware.vim.binding.hms.VmReplicationCapabilityKeyedValue;
import com.vmware.vim.binding.hms.fault.AbnormalTerminationFault;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * Receives HmsServersStartedEvent as a Spring ApplicationListener, so the monitoring work in
 * onApplicationEvent starts only after that event and not at construction.
 */
public class ReplicationManagerImpl extends ReplicationManagerBase implements ReplicationManager,
      ApplicationListener<HmsServersStartedEvent> {

   /**
    * Logs to a fixed named category rather than one derived from the class, so log settings for
    * that category cover this class.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.replication.manager");
   /**
    * Audit entries are written only for configure requests, with the state set to in progress when
    * the task is submitted.
    */
   private static final AuditLogger AUDIT_LOGGER = AuditLogger.getLogger(ReplicationManagerImpl.class);

   /**
    * Used only to start monitoring of incoming (secondary) groups by moId at startup.
    */
   private final ReplicationMonitor replicationMonitor;

   /**
    * Hands out a token for a group moId; every lock taken in this class is released with that
    * token in a finally block.
    */
   private final LocksManager lockManager;

   private final VmPropertyMonitor vmPropertyMonitor;

   /**
    * Source of the admin VC gateway used for capability queries.
    */
   private final ServerRegistryHms serverRegistry;

   /**
    * Total tries for getVmInfoPage when an entity disappears during the read: the first try plus
    * four retries.
    */
   private final static int RETRY_ATTEMPTS = 5;

   /**
    * Value used for LWD encryption when a configure spec leaves that setting null; an explicit
    * true or false in the spec is never replaced.
    */
   @Value("${lwd-encryption-enabled}")
   private boolean lwdEncryptionDefaultValue;

   @Autowired
   PrimaryGroupRepository primaryGroupRepository;
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   PrimaryGroupExtendedInfoRepository primaryGroupExtendedInfoRepository;
   @Autowired
   PrimaryGroupTabularInfoRepository primaryGroupTabularInfoRepository;
   @Autowired
   private PrimaryVirtualMachineRepository primaryVirtualMachineRepository;
   @Autowired
   private IssueRepository issueRepository;
   @Autowired
   private HmsTaskManager taskManager;
   @Autowired
   private MoRefFactory moRefFactory;
   @Autowired
   private GroupFactory groupFactory;

   /**
    * Used only to run the HbrServer info refresh again 30 seconds after a pass that had a failure.
    */
   @Resource(name = "scheduledThreadPool")
   ScheduledExecutorService scheduledThreadPool;

   /**
    * Only the context, the two monitors, the lock manager and the server registry are kept; the
    * remaining repositories and helpers are injected into fields.
    */
   public ReplicationManagerImpl(ManagedObjectContext context,
                                 ReplicationMonitor replicationMonitor,
                                 VmPropertyMonitor vmPropertyMonitor,
                                 SiteManagerInt siteManager,
                                 LocksManager lockManager,
                                 ServerRegistryHms serverRegistry,
                                 ExecutorService threadPool)
         throws NotInitializedException {
      super(context);
      this.replicationMonitor = replicationMonitor;
      this.lockManager = lockManager;
      this.vmPropertyMonitor = vmPropertyMonitor;
      this.serverRegistry = serverRegistry;
   }

   @Override
   public void configureReplication(ManagedObjectReference remoteSite,
                                    final Group.VcReplicationSpec configSpec,
                                    String licensingEntityId,
                                    Future<ManagedObjectReference> fTask) {
      // The spec is patched before anything reads it, so the target VM, the encryption setting and
      // the workflow all see the patched values.
      ConfigHelper.patchVcSpec(configSpec);

      // The first VM in the spec becomes the task's target object; a null or empty VM array gives
      // a null target, logged as "null".
      ManagedObjectReference targetVcObject = getTargetVcObject(configSpec.getVms());
      AUDIT_LOGGER.info(ThreadLocalStorage.getAuditDiagnosticContext(), AuditLogger.OperationState.IN_PROGRESS,
            "Configure replication started for VM: " + (targetVcObject != null ? targetVcObject : "null"));

      // Boxed Boolean so that "not set" (null) can be told apart from an explicit false.
      Boolean lwdEncryption = configSpec.getSettings().getLwdEncryptionEnabled();
      if (lwdEncryption == null) {
         configSpec.getSettings().setLwdEncryptionEnabled(lwdEncryptionDefaultValue);
      }

      // Configuration runs as an asynchronous task on the "configure" executor, and the caller's
      // future is handed to the task builder instead of being set here.
      taskManager.runTaskBuilder(new PrimaryVc2VcConfigureReplicationWorkflow(configSpec, null, remoteSite, false, false, false))
         .name("Configure replication")
         .typeId("ConfigureReplicationTask")
         .targetVcObject(targetVcObject)
         .future(fTask)
         .executorId("configure")
         .run();
   }

   /**
    * Returns the first spec's VM, or null when specs is null or empty; later specs are ignored.
    */
   private ManagedObjectReference getTargetVcObject(VirtualMachine.VmSpec[] specs) {
      return specs == null || specs.length == 0 ? null : specs[0].getVm();
   }

   /**
    * Any exception from the lookup becomes a fault on fGroup, so one bad input fails the whole
    * call and there are no per-VM errors.
    */
   @Override
   public void findReplicationGroup(ManagedObjectReference vm[], Future<GroupKeyedValue[]> fGroup) {
      try {
         GroupKeyedValue result[] = doFindReplicationGroup(vm);
         fGroup.set(result);
      } catch (Exception e) {
         log.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         fGroup.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Returns one entry per input VM in input order, keyed by the caller's own reference; VMs with
    * no group get a null value instead of being left out.
    */
   @Transactional(readOnly = true)
   private GroupKeyedValue[] doFindReplicationGroup(ManagedObjectReference vm[]) {
      // Collects the moId values so that a single repository call resolves every VM instead of one
      // query per VM.
      List<String> vmRefValues = new ArrayList<>(vm.length);
      for (ManagedObjectReference element : vm) {
         vmRefValues.add(element.getValue());
      }

      log.trace("ReplicationManagerImpl.findReplicationGroup(): number of VMs supplied " + vm.length);

      // The map goes from VM moId value to group moId value, so a VM given twice is looked up
      // twice and gets the same group.
      Map<String, String> vmGroupRefValues = primaryVirtualMachineRepository.findGroupsFor(vmRefValues);

      log.trace("ReplicationManagerImpl.findReplicationGroup(): number of groups found " + vmGroupRefValues.size());

      GroupKeyedValue[] result = new GroupKeyedValue[vm.length];
      int i = 0;
      for (ManagedObjectReference vmRef : vm) {
         result[i] = new GroupKeyedValue();
         String groupRefValue = vmGroupRefValues.get(vmRef.getValue());
         // The group moId is turned into a primary-group reference with no server GUID, then into
         // a local HMS reference by moRefFactory.
         ManagedObjectReference groupMoRef =
            groupRefValue != null ? moRefFactory.toLocalHms(GroupMoRef.makePrimaryGroupRef(groupRefValue, null)) : null;
         result[i].setKey(vmRef);
         result[i].setValue(groupMoRef);
         i++;
      }
      return result;
   }

   /**
    * Fetches the primary group entity by moId and loads its retention policy tiers before
    * returning it; null when there is no such group.
    */
   @Transactional(readOnly = true)
   private GroupEntity findPrimaryGroupTx(Object id) {
      PrimaryGroupEntity groupEntity = primaryGroupRepository.find(id);
      // size() is called only to make the persistence provider load the retention tiers collection
      // now; the count itself is discarded.
      if (groupEntity != null) {
         groupEntity.getRetentionPolicyTiers().size();
      }
      return groupEntity;
   }

   /**
    * Fills one keyed entry per requested group, in request order; a failure for one group becomes
    * that entry's fault and does not stop the others.
    */
   @Override
   @ValidateGroupId
   public void getGroupInfo(ManagedObjectReference group[], Future<GroupInfoKeyedValue[]> fInfo) {
      try {
         // The outer catch covers only failures outside the per-group loop, such as a null group
         // array.
         GroupInfoKeyedValue result[] = new GroupInfoKeyedValue[group.length];
         for (int i = 0; i < group.length; i++) {
            // Each entry is created and keyed before the lookup, so an entry that faults still
            // carries its group reference.
            try {
               result[i] = new GroupInfoKeyedValue();
               result[i].setKey(group[i]);
               // A null entity leaves the entry with no value and no fault.
               GroupEntity groupEntity = findPrimaryGroupTx(group[i].getValue());
               if (groupEntity != null) {
                  result[i].setValue(groupEntity.getInfo());
               }
            } catch (Exception e) {
               // The group fault wraps the exception message, and the full stack goes to the log.
               result[i].setFault(FaultFactory.newHmsFault(e.getMessage(), e));
               log.error("Exception while trying to get info for group " + group[i].getValue(), e);
            }
         }
         fInfo.set(result);
      } catch (Exception e) {
         log.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         fInfo.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Reads all requested groups' extended info in one repository call and lines the results up
    * with the request by moId value.
    */
   @Override
   @ValidateGroupId
   public void getExtendedGroupInfo(ManagedObjectReference group[], Future<GroupExtendedInfoKeyedValue[]> f) {
      try {

         // Only the moId values are passed to the repository; the types and server GUIDs of the
         // references play no part in the lookup.
         String[] groupMoIds = Arrays.asList(group).stream().map(moRef -> moRef.getValue()).toArray(String[]::new);

         Group.ExtendedInfo[] extendedInfos = primaryGroupExtendedInfoRepository.readGroupsById(groupMoIds);
         GroupExtendedInfoKeyedValue result[] = new GroupExtendedInfoKeyedValue[group.length];

         // Indexes the results by their group's moId value; Collectors.toMap throws
         // IllegalStateException on a duplicate key, which the catch below turns into a fault for
         // the whole call.
         Map<String, Group.ExtendedInfo> groupInfos = Arrays.asList(extendedInfos).stream()
            .collect(Collectors.toMap(extInfo -> extInfo.getGroup().getValue(), Function.identity()));

         for (int i = 0; i < group.length; i++) {
            result[i] = new GroupExtendedInfoKeyedValue();
            result[i].setKey(group[i]);
            // A requested group that the repository did not return gets a null value in its entry,
            // not a fault.
            result[i].setValue(groupInfos.get(group[i].getValue()));
         }

         f.set(result);
      } catch (Exception e) {
         // Unlike the other methods, the fault is set before logging, and only the exception's
         // localized message is logged with it.
         f.setException(FaultFactory.unpackFault(e));
         log.error(e.getLocalizedMessage(), e);
      }
   }

   /**
    * A null site is passed on as a null moId; the repository decides what null means for the
    * summary.
    */
   @Transactional(readOnly = true)
   private CountForGroupStatus[] getOutgoingReplicationsSummaryInternal(ManagedObjectReference site) {
      String siteMoId = site != null ? site.getValue() : null;
      return primaryGroupRepository.getReplicationsSummary(siteMoId);
   }

   @Override
   public void getOutgoingReplicationsSummary(ManagedObjectReference site, Future<CountForGroupStatus[]> fSummary) {
      try {
         CountForGroupStatus[] result = getOutgoingReplicationsSummaryInternal(site);
         fSummary.set(result);
      } catch (Exception e) {
         log.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         fSummary.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Loads the outgoing issues for the site, keeps one issue per group, and converts them to VMODL
    * issues.
    */
   @Transactional(readOnly = true)
   private Collection<ReplicationIssue> getOutgoingReplicationIssuesInternal(String siteMoId) {
      // Raw collection type, because the repository's views are passed straight to the filter and
      // conversion calls below.
      Collection issueViews = issueRepository.readOutgoingReplicationIssues(siteMoId);

      // keep only the most serious issue of each group
      issueViews = issueRepository.filterMostSeriousForEachGroup(issueViews).values();

      // Only the values of the per-group map are converted, so the result order follows that map's
      // iteration order.
      return issueRepository.replicationIssuesToVmodl(issueViews);
   }

   /**
    * Checks that a non-null site reference names a RemoteSite type before reading issues; a
    * reference of any other type fails with InvalidArgument("site").
    */
   @Override
   public void getOutgoingReplicationIssues(ManagedObjectReference site, Future<ReplicationIssue[]> fIssues) {
      try {
         if (site != null) {
            // The reference's type name is resolved through the VMODL type map to a Java class, so
            // subtypes of RemoteSite pass the isAssignableFrom check as well.
            VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
            VmodlType vmodlType = typeMap.getVmodlType(site.getType());
            Class<?> clazz = vmodlType.getTypeClass();
            if (!RemoteSite.class.isAssignableFrom(clazz)) {
               throw new InvalidArgument("site");
            }
         }

         // A null site skips the type check and is passed on as a null moId.
         String siteMoId = site != null ? site.getValue() : null;
         Collection<ReplicationIssue> issues = getOutgoingReplicationIssuesInternal(siteMoId);
         fIssues.set(issues.toArray(new ReplicationIssue[issues.size()]));
      } catch (Exception e) {
         fIssues.setException(FaultFactory.unpackFault(e));
         log.error(e.getLocalizedMessage(), e);
      }
   }

   /**
    * Paged tabular query over outgoing replications for one site, with no group restriction.
    */
   @Override
   public void getOutgoingReplications(int start, int count, SortingSpec[] sorters, FilteringSpec filter,
                                       ManagedObjectReference site, Future<ReplicationTabularInfo.Page> f) {
      getOutgoingReplicationsInternal(start, count, sorters, filter, site, null, f);
   }

   /**
    * Returns every matching row for the given groups in a single page, with no site restriction.
    */
   @Override
   public void getOutgoingReplicationGroups(SortingSpec[] sorters, FilteringSpec filter,
                                            ManagedObjectReference groups[],
                                            Future<ReplicationTabularInfo.Page> f) {
      // Start 0 with count Integer.MAX_VALUE asks for everything in one page.
      getOutgoingReplicationsInternal(0, Integer.MAX_VALUE, sorters, filter, null, groups, f);
   }

   /**
    * Shared paging path for tabular info; exactly one of site and groups is non-null for the two
    * public callers shown.
    */
   private void getOutgoingReplicationsInternal(int start, int count, SortingSpec[] sorters, FilteringSpec filter,
                                                ManagedObjectReference site, ManagedObjectReference groups[],
                                                Future<ReplicationTabularInfo.Page> f) {
      try {

         // Runs before any repository access, so an invalid start or count fails the call without
         // a query.
         ConfigHelper.validatePagingRange(start, count);

         String siteMoId = site != null ? site.getValue() : null;
         String[] groupMoIds = groups != null ? Arrays.stream(groups).map(ManagedObjectReference::getValue).toArray(String[]::new) : null;

         // A zero count is a count-only request: the page carries the total and the requested
         // start, and info stays null.
         if (count == 0) {
            ReplicationTabularInfo.Page result = new ReplicationTabularInfo.Page();
            result.setRequestedCount(count);
            int totalCount = primaryGroupTabularInfoRepository.countGroups(filter, siteMoId, groupMoIds);
            result.setTotalCount(totalCount);
            result.setStartPosition(start);
            result.setInfo(null);
            f.set(result);
         } else {
            // ReplicationManagerImpl$GroupInfoPageReader reads the page and the total count for the arguments given
            // here when read() runs.
            GroupTabularInfoRepository.TabularInfoPageReader reader =
               new ReplicationManagerImpl$GroupInfoPageReader(this, count, start, sorters, filter, siteMoId, groupMoIds);
            reader.read();

            // The start position comes from the page actually read, which may differ from the
            // requested start, while the requested count is echoed as given.
            ReplicationTabularInfo.Page result =
               new ReplicationTabularInfo.Page(reader.getPage().startIndex(), count, reader.getTotalCount(),
                  reader.getPage().content().toArray(new ReplicationTabularInfo[0]));

            f.set(result);
         }

      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
         log.error(e.getLocalizedMessage(), e);
      }
   }

   /**
    * Group.ExtendedInfo paging for one site; groups is always null on this path.
    */
   @Override
   public void getOutgoingReplicationExtendedInfoPage(ManagedObjectReference site, int start, int count,
                                                      SortingSpec[] sorters,
                                                      Future<Group.ExtendedInfo.Page> f) {
      getOutgoingReplicationExtendedInfoPageInternal(site, start, count, sorters, null, f);
   }

   /**
    * Same paging as the extended-info page, with each entry converted to PrimaryExtendedInfo that
    * also carries a remote peer reference.
    */
   @Override
   public void getOutgoingReplicationPrimaryExtendedInfoPage(ManagedObjectReference site, int start,
                                                             int count,
                                                             SortingSpec[] sorters,
                                                             Future<PrimaryGroup.PrimaryExtendedInfo.Page> _f) {
      getOutgoingReplicationPrimaryExtendedInfoPageInternal(site, start, count, sorters, null, _f);
   }

   @Override
   public void getOutgoingReplicationGroupsExtendedInfoPage(SortingSpec[] sorters, ManagedObjectReference groups[],
                                                            Future<PrimaryGroup.PrimaryExtendedInfo.Page> _f) {
      // Start 0 and count Integer.MAX_VALUE ask for all the given groups in one page.
      getOutgoingReplicationPrimaryExtendedInfoPageInternal(null, 0, Integer.MAX_VALUE, sorters, groups, _f);
   }

   /**
    * Shared extended-info paging; the result or the fault always ends up on f, never thrown.
    */
   private void getOutgoingReplicationExtendedInfoPageInternal(ManagedObjectReference site, int start, int count,
                                                               SortingSpec[] sorters, ManagedObjectReference groups[],
                                                               Future<Group.ExtendedInfo.Page> f) {
      try {

         ConfigHelper.validatePagingRange(start, count);

         String siteMoId = site != null ? site.getValue() : null;
         String[] groupMoIds = groups != null ? Arrays.stream(groups).map(ManagedObjectReference::getValue).toArray(String[]::new) : null;

         // A count-only request returns the group total for the site and groups with null info and
         // the requested start.
         if (count == 0) {
            Group.ExtendedInfo.Page result = new Group.ExtendedInfo.Page();
            result.setRequestedCount(count);
            result.setTotalCount(primaryGroupRepository.countGroupsForSite(siteMoId, groupMoIds));
            result.setStartPosition(start);
            result.setInfo(null);
            f.set(result);
         } else {
            // The reader receives siteMoId and groupMoIds in its constructor and reads the page
            // and their group count during read().
            GroupExtendedInfoRepository.ExtendedInfoPageReader reader =
               new ReplicationManagerImpl$ExtendedInfoPageReader(this, count, start, siteMoId, sorters, groupMoIds);
            reader.read();

            // As in the tabular path, the start comes from the page that was read and the
            // requested count is the caller's count.
            Group.ExtendedInfo.Page result =
               new Group.ExtendedInfo.Page(reader.getPage().startIndex(), count, reader.getTotalCount(),
                  reader.getPage().content().toArray(new Group.ExtendedInfo[0]));

            f.set(result);
         }
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
         log.error(e.getLocalizedMessage(), e);
      }
   }

   /**
    * Runs the extended-info query into a local future, then copies every field of each entry into
    * a PrimaryExtendedInfo and adds the peer reference.
    */
   private void getOutgoingReplicationPrimaryExtendedInfoPageInternal(ManagedObjectReference site, int start,
                                                                      int count,
                                                                      SortingSpec[] sorters,
                                                                      ManagedObjectReference groups[],
                                                                      Future<PrimaryGroup.PrimaryExtendedInfo.Page> f) {
      // SynchronousFuture is used so that get() below returns at once, because the internal call
      // sets the future before returning.
      Future<Group.ExtendedInfo.Page> fPage = new SynchronousFuture<>();
      getOutgoingReplicationExtendedInfoPageInternal(site, start, count, sorters, groups, fPage);
      try {
         // If the inner call set an exception, get() raises it here and the catch passes it on as
         // a fault on f.
         Group.ExtendedInfo.Page page = fPage.get();
         Group.ExtendedInfo[] info = page.getInfo();
         PrimaryGroup.PrimaryExtendedInfo[] primExInfo =
            info != null ? new PrimaryGroup.PrimaryExtendedInfo[info.length] : null;
         for (int i = 0; info != null && i < info.length; i++) {
            // The peer's value and server GUID are rewrapped as a SecondaryGroup MoRef and turned
            // into a remote reference; other fields are passed through unchanged.
            ManagedObjectReference peer = GroupMoRef.toRemoteRef(new MoRef(SecondaryGroup.class,
               info[i].getPeer().getValue(), info[i].getPeer().getServerGuid()));
            primExInfo[i] = new PrimaryGroup.PrimaryExtendedInfo(info[i].getSettings(), info[i].getConfigurationState(),
               info[i].getConfigurationError(), info[i].getRecoveryState(), info[i].getRecoveryError(),
               info[i].getTestRecoveryState(), info[i].getLastTestRecoveryError(), info[i].getSourceSiteUuid(),
               info[i].getDestinationSiteUuid(), info[i].getCurrentRpoViolation(), info[i].getHasInstance(),
               info[i].getStatus(), info[i].getGroup(), info[i].getInstance(), info[i].getVm(),
               info[i].getHbr(), info[i].getLastGroupError(), info[i].getIssue(), peer);
         }
         // Start, requested count and total are copied from the inner page unchanged.
         f.set(new PrimaryGroup.PrimaryExtendedInfo.Page(page.getStartPosition(), page.getRequestedCount(),
            page.getTotalCount(), primExInfo));
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Counts primary groups for a site moId; getOutgoingReplicationPage runs this count on every
    * call, including count-only requests.
    */
   @Transactional(readOnly = true)
   private int countPrimaryGroupsForSiteTx(String remoteSiteMoId) {
      return primaryGroupRepository.countGroupsForSite(remoteSiteMoId, null);
   }

   /**
    * Returns one page of primary group moIds for the site, ordered by the given sortings.
    */
   @Transactional(readOnly = true)
   private Page<String> readPrimaryGroupsMoIdsForSiteTx(int capacity, int startIndex, String siteMoId,
                                                        SortingSpec[] sortings) {
      return primaryGroupRepository.readGroupsMoIdsForSite(capacity, startIndex, siteMoId, sortings);
   }

   /**
    * Returns outgoing group references for a remote site, one page at a time, with the site total
    * taken from a separate count.
    */
   @Override
   public void getOutgoingReplicationPage(ManagedObjectReference remoteSite, int start, int count,
                                          SortingSpec[] sorter,
                                          FilteringSpec filter,
                                          Future<Group.GroupPage> fGroupPage) {
      try {
         ConfigHelper.validatePagingRange(start, count);

         String remoteSiteMoId = remoteSite != null ? remoteSite.getValue() : null;
         // The total is read before the page, so rows added or removed between the two reads can
         // make it differ from what paging shows.
         int allOutgoingCount = countPrimaryGroupsForSiteTx(remoteSiteMoId);

         Group.GroupPage result;
         // Count zero returns only the total; groups stays null rather than an empty array.
         if (count == 0) {
            result = new Group.GroupPage();
            result.setRequestedCount(count);
            result.setTotalCount(allOutgoingCount);
            result.setStartPosition(start);
            result.setGroups(null);
            fGroupPage.set(result);
         } else {
            // The filter argument is not passed to the read; only the site, the range and the
            // sorter shape the page.
            Page<String> moIds = readPrimaryGroupsMoIdsForSiteTx(count, start, remoteSiteMoId, sorter);

            result = new Group.GroupPage();
            // Requested count and start are taken from the page returned by the repository, not
            // from the arguments.
            result.setRequestedCount(moIds.capacity());
            result.setTotalCount(allOutgoingCount);
            result.setStartPosition(moIds.startIndex());

            // The array is sized from the page content, so a short last page gives a shorter
            // array; for example start 40 and count 20 over 50 groups gives 10 references.
            ManagedObjectReference[] data = new ManagedObjectReference[moIds.content().size()];
            Iterator<String> iter = moIds.content().iterator();

            for (int i = 0; i < data.length; i++) {
               // Each moId becomes a primary-group reference with no server GUID, made local to
               // this HMS.
               data[i] = moRefFactory.toLocalHms(GroupMoRef.makePrimaryGroupRef(iter.next(), null));
            }

            result.setGroups(data);
            fGroupPage.set(result);
         }
      } catch (Exception e) {
         log.error("Failed to get outgoing replication page: " + e.toString(), e);
         fGroupPage.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * remoteSite must be non-null, because its moId is read before the page is built.
    */
   @Override
   public void getVmPage(ManagedObjectReference remoteSite, int start, int count,
                         Future<VirtualMachine.VmPage> fVmPage) {
      try {
         VirtualMachine.VmPage result = doGetVmPage(remoteSite.getValue(), start, count);
         fVmPage.set(result);
      } catch (Exception e) {
         log.error("Failed to get VM page for site " + remoteSite.getValue(), e);
         fVmPage.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Pages the primary VMs for a destination site and returns plain VirtualMachine references
    * built from their moIds.
    */
   @Transactional(readOnly = true)
   private VirtualMachine.VmPage doGetVmPage(String destinationSiteMoId, int start, int count) {
      ConfigHelper.validatePagingRange(start, count);

      // The total is counted before the page is read, and both count-only and paged results use
      // it.
      int allVmCount = primaryVirtualMachineRepository.countVms(destinationSiteMoId);

      VirtualMachine.VmPage result = new VirtualMachine.VmPage();

      // count != 0 reads a page; zero returns only the total, the requested start, and null vms.
      if (count != 0) {
         Page<PrimaryVirtualMachineEntity> vmPage;
         vmPage = primaryVirtualMachineRepository.readVmMoIds(destinationSiteMoId, count, start);

         ManagedObjectReference[] data;
         data = new ManagedObjectReference[vmPage.content().size()];

         Iterator<PrimaryVirtualMachineEntity> iter = vmPage.content().iterator();
         for (int i = 0; i < data.length; i++) {
            // References are built from the VM type and moId value alone, with no server GUID.
            data[i] = new MoRef(VirtualMachine.class, iter.next().getMoValue());
         }
         result.setStartPosition(vmPage.startIndex());
         result.setRequestedCount(vmPage.capacity());
         result.setTotalCount(allVmCount);
         result.setVms(data);
      } else {
         result.setRequestedCount(count);
         result.setTotalCount(allVmCount);
         result.setStartPosition(start);
         result.setVms(null);
      }
      return result;
   }

   /**
    * Retries the VM info read when an entity disappears while the page is being built; any other
    * failure ends the call at once.
    */
   @Override
   public void getVmInfoPage(ManagedObjectReference remoteSite, int start, int count,
                             Future<ReplicationManager.VmInfoPage> fVmPage) {
      int attempt = 0;
      // Retries follow immediately with no delay; with RETRY_ATTEMPTS at 5, the read runs at most
      // five times.
      while (attempt < RETRY_ATTEMPTS) {
         try {
            ReplicationManager.VmInfoPage result = doGetVmInfoPage(remoteSite.getValue(), start, count);
            fVmPage.set(result);
            return;
         } catch (EntityNotFoundException enf) {
            // On attempts 0 to 3 the counter goes up and the loop tries again; a failure on
            // attempt 4 sets a generic fault whose text holds none of the original exception.
            if (attempt < RETRY_ATTEMPTS - 1) {
               log.warn("Entity disappeared unexpectedly (will retry the operation): " + enf);
               attempt++;
            } else {
               fVmPage.setException(FaultFactory.newHmsFault("Operation failed due to EntityNotFoundException errors."));
               return;
            }
         } catch (Exception e) {
            // remoteSite.getValue() is read again in this log line.
            log.error("Failed to get VM info page for site " + remoteSite.getValue(), e);
            fVmPage.setException(FaultFactory.unpackFault(e));
            return;
         }
      }
   }

   /**
    * Same paging as doGetVmPage, except that each entry is the full VirtualMachine.Info taken from
    * the entity.
    */
   @Transactional(readOnly = true)
   private ReplicationManager.VmInfoPage doGetVmInfoPage(String destinationSiteMoId, int start, int count) {
      ConfigHelper.validatePagingRange(start, count);

      int allVmCount = primaryVirtualMachineRepository.countVms(destinationSiteMoId);

      ReplicationManager.VmInfoPage result = new ReplicationManager.VmInfoPage();

      // Zero count returns only totals; otherwise each entity's info is read, and an entity that
      // is gone at that point gives the EntityNotFoundException the caller retries on.
      if (count != 0) {
         Page<PrimaryVirtualMachineEntity> vmPage;
         vmPage = primaryVirtualMachineRepository.readVmMoIds(destinationSiteMoId, count, start);

         VirtualMachine.Info[] data;
         data = new VirtualMachine.Info[vmPage.content().size()];

         Iterator<PrimaryVirtualMachineEntity> iter = vmPage.content().iterator();
         for (int i = 0; i < data.length; i++) {
            // getInfo() is called on each entity in page order.
            data[i] = iter.next().getInfo();
         }

         result.setStartPosition(vmPage.startIndex());
         result.setRequestedCount(vmPage.capacity());
         result.setTotalCount(allVmCount);
         result.setVms(data);
      } else {
         result.setRequestedCount(count);
         result.setTotalCount(allVmCount);
         result.setStartPosition(start);
         result.setVms(null);
      }

      return result;
   }

   /**
    * Loads primary groups whose configuration is still recorded as in progress.
    */
   @Transactional(readOnly = true)
   private List<PrimaryGroupImpl> findGroupsConfigurationInProgress() {
      List<PrimaryGroupEntity> groupEntities = primaryGroupRepository.findGroupsConfigurationInProgress();
      return instantiatePrimaryGroups(groupEntities);
   }

   /**
    * Loads primary groups whose HbrServer info is missing, to be refreshed after the servers
    * start.
    */
   @Transactional(readOnly = true)
   private List<PrimaryGroupImpl> findGroupsWithMissingHbrServerInfo() {
      List<PrimaryGroupEntity> groupEntities = primaryGroupRepository.findGroupsWithMissingHbrServerInfo();
      return instantiatePrimaryGroups(groupEntities);
   }

   /**
    * Builds a PrimaryGroupImpl for each entity from its moId and its destination site's UUID,
    * keeping the entity order.
    */
   private List<PrimaryGroupImpl> instantiatePrimaryGroups(List<PrimaryGroupEntity> groupEntities) {
      List<PrimaryGroupImpl> result = new ArrayList<>(groupEntities.size());

      for (PrimaryGroupEntity groupEntity : groupEntities) {
         // Each entity is expected to have a destination site, because its UUID is read with no
         // null check.
         UUID destinationSiteUuid = groupEntity.getDestinationSite().getUuid();
         PrimaryGroupImpl primaryGroup = PrimaryGroupImpl.create(groupEntity.getMoValue(), destinationSiteUuid);
         result.add(primaryGroup);
      }
      return result;
   }

   /**
    * Any group still in configuration is set to the error configuration state with an
    * AbnormalTerminationFault.
    */
   private void handleConfigureInProgress() {

      // groups left with an aborted configure/reconfigure are marked as failed with an abnormal termination fault
      Exception configError = new AbnormalTerminationFault();

      // The same fault instance is recorded for every group found.
      List<PrimaryGroupImpl> groups = findGroupsConfigurationInProgress();
      for (PrimaryGroupImpl primaryGroup : groups) {
         try {
            // The group lock is held only while its state is written, and the finally block
            // releases it even if the write fails.
            String lockToken = lockManager.lock(primaryGroup._getRef().getValue());
            try {
               primaryGroup.setConfigurationStateAndErrorTx(Group.CommonInfo.ConfigurationState.error, configError);
            } finally {
               lockManager.release(lockToken);
            }
         } catch (Exception e) {
            // A failure for one group is logged and the loop moves on to the remaining groups.
            log.error("Failed to set configuration error for replication " + primaryGroup._getRef().getValue()
               + " with aborted configure/reconfigure: " + e, e);
         }
      }
   }

   /**
    * Handles configurations that never finished; exceptions from the lookup itself pass out of
    * init.
    */
   public void init() throws Exception {
      handleConfigureInProgress();
   }

   /**
    * Starts three independent jobs on the executor so that a failure or a slow step in one does
    * not hold up the others.
    */
   @Override
   public void onApplicationEvent(HmsServersStartedEvent event) {

      // start replication monitoring for incoming groups
      getExecutor().execute(new Runnable() {
         @Override
         public void run() {
            // Exceptions are caught inside the Runnable so that a failure is logged instead of
            // being lost on the executor thread.
            try {
               startMonitoringIncomingGroups();
            } catch (Exception e) {
               log.warn("Error while starting incoming groups monitoring", e);
            }
         }
      });

      // start VM monitoring for outgoing groups
      getExecutor().execute(new Runnable() {
         @Override
         public void run() {
            try {
               startMonitoringOutgoingGroups();
            } catch (Exception e) {
               log.warn("Error while starting outgoing groups monitoring", e);
            }
         }
      });

      // update hbrServerInfo for outgoing groups
      getExecutor().execute(new Runnable() {
         @Override
         public void run() {
            // Retry is requested when any group's refresh failed or when the whole pass threw.
            boolean retry = false;
            try {
               retry = updateOutgoingReplicationGroups();
            } catch (Exception e) {
               log.error("Error while trying to update outgoing replications", e);
               retry = true;
            }
            if (retry) {
               // Reschedules this same Runnable after 30 seconds; it keeps rescheduling until one
               // pass finishes with every group refreshed.
               scheduledThreadPool.schedule(this, 30, TimeUnit.SECONDS);
            }
         }
      });
   }

   /**
    * Counts all secondary groups; the result sizes the single page read at startup.
    */
   @Transactional(readOnly = true)
   private int countSecondaryGroupsTx() {
      return secondaryGroupRepository.count();
   }

   @Transactional(readOnly = true)
   private Page<String> readSecondaryGroupsMoIdsTx(int capacity, int startIndex) {
      return secondaryGroupRepository.readGroupsMoIds(capacity, startIndex);
   }

   /**
    * Starts replication monitoring for every incoming group known at startup.
    */
   private void startMonitoringIncomingGroups() {
      // With no groups the read is skipped, so a page capacity of zero is never requested.
      int groupCount = countSecondaryGroupsTx();
      if (groupCount > 0) {
         // One page whose capacity equals the count, starting at 0, fetches every moId in a single
         // read.
         Page<String> incomingGroupsPage = readSecondaryGroupsMoIdsTx(groupCount, 0);
         for (String groupMoid : incomingGroupsPage.content()) {
            try {
               // An HmsException for one group is logged and the others still start; any other
               // exception ends the loop and reaches the Runnable's catch.
               replicationMonitor.startMonitoring(groupMoid);
            } catch (HmsException e) {
               log.warn("Unable to start replication monitoring for group: " + groupMoid, e);
            }
         }
      }
   }

   /**
    * Returns the moIds of outgoing groups enabled for replication.
    */
   @Transactional(readOnly = true)
   private List<String> findOutgoingGroupsEnabledForReplication() {
      return primaryGroupRepository.findGroupsEnabledForReplication();
   }

   /**
    * Loads each enabled outgoing group and starts VM property monitoring for it.
    */
   private void startMonitoringOutgoingGroups() {
      List<String> outgoingGroups = findOutgoingGroupsEnabledForReplication();
      for (String groupMoid : outgoingGroups) {
         try {
            // The factory's result is cast to PrimaryGroupImpl, so the factory must return that
            // type for a primary group moId.
            PrimaryGroupImpl<?> group = (PrimaryGroupImpl<?>) groupFactory.loadPrimaryGroup(groupMoid);
            group.startVmMonitoring();
         } catch (HmsException e) {
            log.error("Unable to start Virtual Machine monitoring for group: " + groupMoid, e);
         }
      }
   }

   /**
    * Refreshes HbrServer info for each group missing it and returns true if any refresh failed.
    */
   private boolean updateOutgoingReplicationGroups() {

      List<PrimaryGroupImpl> primaryGroups = findGroupsWithMissingHbrServerInfo();
      boolean retry = false;
      // Every group is tried even after a failure, so one failing group does not block the others.
      for (PrimaryGroupImpl group : primaryGroups) {
         try {
            group.refreshHbrServerInfo();
         } catch (Exception error) {
            log.error("Failed to refresh HbrServer info for group " + group._getRef().getValue(), error);
            retry = true;
         }
      }

      return retry;
   }

   /**
    * Returns a group object to detach, null when the group is already detached, and throws
    * ManagedObjectNotFound when no entity exists.
    */
   @Transactional(readOnly = true)
   private PrimaryGroupImpl loadGroupNotDetachedFromSourceVms(String groupMoId) {

      PrimaryGroupEntity groupEntity = primaryGroupRepository.find(groupMoId);

      // The not-found fault names the moId with the generic Group type and a message with the
      // moId.
      if (groupEntity == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(new MoRef(Group.class, groupMoId));
         fault.setMessage("Group not found. moId = " + groupMoId);
         throw fault;
      }

      // Null here tells detachSourceVms to skip the group, so detaching an already detached group
      // reports success.
      return groupEntity.isDetachedFromSourceVms()
               ? null
               : PrimaryGroupImpl.create(groupMoId, groupEntity.getDestinationSite().getUuid());
   }

   /**
    * Detaches each group from its source VMs under that group's lock and returns one result per
    * group in input order, with a null fault on success.
    */
   @ValidateGroupId
   @Override
   public void detachSourceVms(ManagedObjectReference[] groupRefs, Future<GroupOperationError[]> f) {

      // Results are collected per group, so a failure on one group never stops the rest and f
      // never gets an exception.
      List<GroupOperationError> groupOperationResults = new ArrayList<>(groupRefs.length);

      for (ManagedObjectReference groupRef : groupRefs) {
         Exception fault;

         try {
            // The lock is taken before the group is loaded, so the detached check and the detach
            // happen under the same lock.
            String lockToken = lockManager.lock(groupRef.getValue());
            try {
               PrimaryGroupImpl primaryGroup = loadGroupNotDetachedFromSourceVms(groupRef.getValue());
               if (primaryGroup != null) {
                  // Records whether monitoring was stopped so that a failed detach resumes
                  // monitoring only when it was stopped here.
                  boolean monitoringStopped = false;
                  try {
                     // A failure to stop monitoring is logged but does not stop the detach.
                     primaryGroup.stopVmMonitoring();
                     monitoringStopped = true;
                  } catch (Exception e) {
                     log.warn("Stopping VM property monitoring for group with MOID '" + groupRef.getValue() + "' failed.", e);
                  }
                  try {
                     primaryGroup.detachFromSourceVms();
                  } catch (Exception e) {
                     // Monitoring is resumed only if this call stopped it, and the original
                     // exception is rethrown in any case.
                     if (monitoringStopped) {
                        log.warn("Failed to detach group " + groupRef.getValue() +
                             " from its source VMs, resuming VM monitoring: " + e, e);
                        primaryGroup.startVmMonitoring();
                     }
                     throw e;
                  }
               }
            } finally {
               // The null check guards the release if the lock manager returns no token.
               if (lockToken != null) {
                  lockManager.release(lockToken);
               }
            }

            // Reached only when the lock, load and detach all finished without an exception, so
            // success gives a null fault.
            fault = null;
         } catch (ManagedObjectNotFound monf) {
            log.error("Failed to detach non-existent group " + groupRef.getValue() + " from its source VMs", monf);
            // A missing group keeps its ManagedObjectNotFound fault as is instead of going through
            // unpackFault.
            fault = monf;
         } catch (Exception ex) {
            log.error("Failed to detach group " + groupRef.getValue() + " from its source VMs" + ": " + ex.toString(), ex);
            fault = FaultFactory.unpackFault(ex);
         }

         // Each result pairs the caller's reference with its fault, or with null.
         groupOperationResults.add(new GroupOperationError(groupRef, fault));
      }

      f.set(groupOperationResults.toArray(new GroupOperationError[groupOperationResults.size()]));
   }

   /**
    * Builds the keyed result for one VM: a fault if there is one, otherwise the capability copied
    * from the HbrServer data.
    */
   private VmReplicationCapabilityKeyedValue convertHbrVmCapability(ManagedObjectReference vm,
                                                                    Exception fault, ReplicationCapabilities hbrVmCapability) {
      // When a fault is present the capability argument is ignored, and the entry carries the
      // fault with a null capability.
      if (fault != null) {
         return new VmReplicationCapabilityKeyedValue(fault, vm, null);
      } else {
         // Only quiesce mode, compression support, maximum source disk size, minimum scale-out RPO
         // and maximum RPO are copied.
         VmReplicationCapability vmReplicationCapability = new VmReplicationCapability(
               hbrVmCapability.getQuiesceModeSupported(),
               hbrVmCapability.isCompressionSupported(),
               hbrVmCapability.getMaxSourceDiskSizeBytesSupported(),
               hbrVmCapability.getMinRpoScaleOut(),
               hbrVmCapability.getMaxRpo());
         return new VmReplicationCapabilityKeyedValue(null, vm, vmReplicationCapability);
      }
   }

   /**
    * Queries capabilities for all VMs in one gateway call and returns them in the same order as
    * the input.
    */
   @Override
   public void queryReplicationCapabilities(ManagedObjectReference[] vms, Future<VmReplicationCapabilityKeyedValue[]> f) {

      try {
         // Every call gets the admin VC gateway from the registry with the flag false.
         VcGateway vcGateway = serverRegistry.getAdminVcGateway(false);

         // The result map is keyed by VM moId value, so a VM listed twice in the input gets the
         // same entry twice.
         Map<String, VmReplicationCapabilitiesOrFault> vmCapabilitiesByMoId =
               vcGateway.queryReplicationCapabilities(vms);

         int n = vms.length;
         VmReplicationCapabilityKeyedValue[] result = new VmReplicationCapabilityKeyedValue[n];

         for (int i = 0; i < n; i++) {

            // Each value holds either a fault or a capability, and convertHbrVmCapability picks
            // between them.
            VmReplicationCapabilitiesOrFault capabilitiesOrFault = vmCapabilitiesByMoId.get(vms[i].getValue());
            VmReplicationCapabilityKeyedValue vmReplicationCapabilityKeyedValue =
                  convertHbrVmCapability(vms[i], capabilitiesOrFault.getFault(), capabilitiesOrFault.getValue());

            result[i] = vmReplicationCapabilityKeyedValue;

         }

         // The future is set only after every VM has been converted; any exception before that
         // fails the whole call.
         f.set(result);
      } catch (Exception ex) {
         log.error("Failed to query replication capabilities: " + ex, ex);
         f.setException(FaultFactory.unpackFault(ex));
      }

   }

   /**
    * Submits a task that destroys all outgoing replications; the caller's future is handed to the
    * task builder.
    */
   @Override
   public void destroyAllOutgoingReplications(Future<ManagedObjectReference> fTask) {
      // Runs on the "unconfigure" executor under the UnconfigureAllReplicationsTask type id.
      taskManager.runTaskBuilder(new DestroyAllJob(true, false))
         .name("Destroy all primary groups")
         .typeId("UnconfigureAllReplicationsTask")
         .future(fTask)
         .executorId("unconfigure")
         .run();
   }

}
