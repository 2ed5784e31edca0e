/*
 * Serves the secondary side of replication, mostly through asynchronous calls that complete a
 * Future with a result or a fault rather than returning or throwing. Read calls pass through small
 * read-only transactional helpers over the secondary group, VM, image, instance, issue and
 * tabular/extended-info repositories, then convert entities into vmodl pages or arrays.
 * Long-running work such as creating, committing or reverting images, configuring a new secondary
 * group, destroying all groups, balancing and scaling out is handed to the task manager under a
 * named executor, with the caller's Future attached. Group statistics come from VR servers found
 * through the server registry. Datastore details combine the datastore info map, disallowed hosts
 * and enabled hbrsrvuw entities. Almost every entry point catches Exception and turns it into a
 * fault through FaultFactory, so callers see failures only through their Future.
 */
package com.vmware.hms;

import com.google.common.collect.ArrayListMultimap;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.GroupExtendedInfoRepository;
import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.db.repository.GroupInstanceRepository;
import com.vmware.hms.db.repository.GroupTabularInfoRepository;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.SecondaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupTabularInfoRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.hbr.loadbalancer.HbrLoadBalanceWorkflow;
import com.vmware.hms.hbrsrvuw.ScaleOutReplicationsWorkflow;
import com.vmware.hms.job.impl.SecondaryVc2VcConfigureReplicationWorkflow;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replica.CommitToImageJob;
import com.vmware.hms.replica.CreateImageJob;
import com.vmware.hms.replica.CreateImageSpec;
import com.vmware.hms.replica.DestroyImageJob;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.DestroyAllJob;
import com.vmware.hms.replication.ReplicationPort;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.replication.capabilities.ReplicationCapabilitiesResolver;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.task.TaskFuture;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.util.aspects.ValidateGroupId;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.hms.vmomifacade.adapters.ReplicaManagerBase;
import com.vmware.hms.vmomifacade.converters.hbr.HbrGroupStatsToHmsGroupStatsConverter;
import com.vmware.hms.vmomifacade.converters.hms.image.GroupImageEntityToVmodlConverter;
import com.vmware.hms.vmomifacade.converters.hms.instance.GroupInstanceEntityToVmodlConverter;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.GroupKeyedValue;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.NetworkStats;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.PropertySpec;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.hms.ReplicationIssue;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.WorkflowAlreadyStartedFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * The repositories and services below are field-injected after the constructor has run, so the
 * constructor may use only the context it is given.
 */
public class ReplicaManagerImpl extends ReplicaManagerBase implements ReplicaManager {

    /**
     * The logger uses the fixed category "hms.replica" rather than the class name, so logging
     * configuration must target that category to change this class's output.
     */
    private static final Logger log = LoggerFactory.getLogger("hms.replica");

    /**
     * Taken from the context once, at construction, and only handed out by getThreadPool.
     */
    private final ExecutorService threadPool;

    /**
     * The first three repositories have package access while the rest are private; all of them are
     * filled by Spring field injection.
     */
    @Autowired
    SecondaryGroupRepository                secondaryGroupRepository;
    @Autowired
    SecondaryGroupExtendedInfoRepository    secondaryGroupExtendedInfoRepository;
    @Autowired
    SecondaryGroupTabularInfoRepository     secondaryGroupTabularInfoRepository;
    @Autowired
    private SecondaryVirtualMachineRepository secondaryVirtualMachineRepository;
    @Autowired
    private IssueRepository                 issueRepository;
    @Autowired
    private GroupInstanceRepository         groupInstanceRepository;
    @Autowired
    private GroupImageRepository            groupImageRepository;
    @Autowired
    private HmsTaskManager                  taskManager;
    @Autowired
    private MoRefFactory                    moRefFactory;
    @Autowired
    private IssueCalcRequestRepository      issueCalcRequestRepository;
    @Autowired
    private ServerRegistryHms               serverRegistry;
    @Autowired
    private ReplicationCapabilitiesResolver capsResolver;
    @Autowired
    private VmodlCapabilitiesAdapter        vmodlCapsAdapter;
    @Autowired
    private EmbeddedHbrHelper               embeddedHbrHelper;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HbrService                      hbrService;
    /**
     * Source of every datastore moId and its host mounts for getDatastoreDetails.
     */
    @Autowired
    private DatastoreInfoMap dsInfoMap;

    /**
     * Captures the context's executor after the base class has been set up with the same context;
     * a NotInitializedException from either step stops construction.
     */
    public ReplicaManagerImpl(ManagedObjectContext context) throws NotInitializedException {
        super(context);
        threadPool = context.getExecutor();
    }

    /**
     * Gives getIncomingReplicationPage its total count, which is computed separately from the page
     * read and so does not depend on start or count.
     */
    @Transactional(readOnly = true)
    private int countGroupsForSiteTx(String remoteSiteMoId) {
        return secondaryGroupRepository.countGroupsForSite(remoteSiteMoId, null);
    }

    /**
     * The repository takes count before start, the reverse of the public paging methods' order, so
     * keep the arguments in this order when calling it.
     */
    @Transactional(readOnly = true)
    private Page<String> readGroupsMoIdsForSiteTx(int count,
            int start,
            String remoteSiteMoId,
            SortingSpec[] sorter) {
        return secondaryGroupRepository.readGroupsMoIdsForSite(count, start, remoteSiteMoId, sorter);
    }

    /**
     * A committed image takes precedence and is returned with committed forced to true. Otherwise
     * the image repository is searched by group moId, and that result keeps whatever committed
     * value the converter gives it. An unknown group becomes a ManagedObjectNotFound fault in the
     * Future, while a known group with no image gives a null result rather than a fault.
     */
    @Override
    @ValidateGroupId
    @Transactional(readOnly = true)
    public void getGroupImage(ManagedObjectReference groupRef,
            Future<GroupImage> fImage) {
        try {
            SecondaryGroupEntity group =  secondaryGroupRepository.find(groupRef.getValue());
            GroupImageEntity groupImageEntity = null;

            if (group != null) {
                groupImageEntity = group.getCommittedImage();

                if (groupImageEntity != null) {
                    GroupImage groupImage = GroupImageEntityToVmodlConverter.toVmodl(groupImageEntity);
                    groupImage.setCommitted(true);
                    fImage.set(groupImage);
                    return;
                } else {
                    groupImageEntity = groupImageRepository.findByGroupMoId(groupRef.getValue());
                }
            } else {
                // The fault is thrown inside the try so that the catch below logs it and hands it
                // to fImage through unpackFault; it never reaches the caller directly.
                ManagedObjectNotFound monf = new ManagedObjectNotFound();
                monf.setObj(new MoRef(Group.class, groupRef.getValue()));
                monf.setMessage("HMS Group managed object '" + groupRef.getValue() + "' not found");
                throw monf;
            }

            if (groupImageEntity == null) {
                log.debug("No image found for group '" + groupRef.getValue() + "'");
                // Having no image is an expected state, so it is logged only at debug level and
                // reported as a null value instead of an exception.
                fImage.set(null);
            } else {
                fImage.set(GroupImageEntityToVmodlConverter.toVmodl(groupImageEntity));
            }
        } catch (Exception ex) {
            log.error("Failed to get group image: " + ex.toString(), ex);
            fImage.setException(FaultFactory.unpackFault(ex));
        }
    }

    @Transactional(readOnly = true)
    private SecondaryGroupEntity findSecondaryGroupTx(String moref) {
        return secondaryGroupRepository.find(moref);
    }

    /**
     * Unlike getGroupImage, an unknown group is reported by setting the fault directly and
     * returning, so it skips unpackFault. Both failure paths log at error level.
     */
    @ValidateGroupId
    public void findGroupInstances(ManagedObjectReference groupRef,
            Future<GroupInstance[]> groupInstances) {
        try {
            SecondaryGroupEntity groupEntity = findSecondaryGroupTx(groupRef.getValue());
            if (groupEntity == null) {
                ManagedObjectNotFound monf = new ManagedObjectNotFound();
                monf.setObj(new MoRef(Group.class, groupRef.getValue()));
                monf.setMessage("HMS Group managed object '" + groupRef.getValue() + "' not found");
                groupInstances.setException(monf);
                log.error("Failed to get group instances", monf);
                return;
            }

            // All instances of the group come back from one lookup and are converted as an array
            // in a single call.
            GroupInstanceEntity[] groupInstancesEntities = groupInstanceRepository.findAllByGroupMoId(groupRef.getValue());
            GroupInstance[] result = GroupInstanceEntityToVmodlConverter.toVmodl(groupInstancesEntities);
            groupInstances.set(result);
        } catch (Exception ex) {
            log.error("Failed to get group instances", ex);
            groupInstances.setException(FaultFactory.unpackFault(ex));
        }
    }

    /**
     * Delegates to the transactional helper; any exception, including one caused by a null site or
     * a null VM array, reaches the caller only as a fault in fGroup.
     */
    public void findReplicationGroup(ManagedObjectReference remoteSite,
            ManagedObjectReference[] vm,
            Future<GroupKeyedValue[]> fGroup) {
        try {
            GroupKeyedValue[] result = doFindReplicationGroup(remoteSite, vm);
            fGroup.set(result);
        } catch (Exception e) {
            log.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
            fGroup.setException(FaultFactory.unpackFault(e));
        }
    }

    /**
     * Collects the VM moIds and resolves them with a single repository query for the site, which
     * returns a map from VM moId to group moId. The result has one entry per input VM, in input
     * order. For example, vm [vm-1, vm-2] with map {vm-1: g-7} gives [{vm-1, local ref of g-7},
     * {vm-2, null}], so an unreplicated VM keeps its slot with a null value.
     */
    @Transactional(readOnly = true)
    private GroupKeyedValue[] doFindReplicationGroup(ManagedObjectReference remoteSite,
                            ManagedObjectReference[] vm) {
        List<String> vmRefValues = new ArrayList<>(vm.length);
        for (ManagedObjectReference element : vm) {
            vmRefValues.add(element.getValue());
        }

        log.trace("ReplicaManagerImpl.findReplicationGroup(): number of VMs supplied " + vm.length);
        Map<String, String> vmGroupRefValues = secondaryVirtualMachineRepository.findGroupsFor(remoteSite.getValue(), vmRefValues);
        log.trace("ReplicaManagerImpl.findReplicationGroup(): number of groups found " + vmGroupRefValues.size());

        GroupKeyedValue[] result = new GroupKeyedValue[vm.length];
        int j = 0;
        for (ManagedObjectReference vmRef : vm) {
            result[j] = new GroupKeyedValue();
            String groupRefValue = vmGroupRefValues.get(vmRef.getValue());
            // The group moId is wrapped as a secondary group reference with a null second argument
            // and then turned into a local HMS reference, so callers receive references in this
            // server's own form.
            ManagedObjectReference groupMoRef = groupRefValue != null ? moRefFactory.toLocalHms(GroupMoRef.makeSecondaryGroupRef(groupRefValue, null)) : null;
            result[j].setKey(vmRef);
            result[j].setValue(groupMoRef);
            j++;
        }
        return result;
    }

    /**
     * Per-pair problems come back as faults inside the returned VmPairExt entries; only an
     * exception from the whole batch is set on the Future.
     */
    public void setRecoveredVms(VmPair[] vmPairs, Future<VmPairExt[]> f) {
        try {
            VmPairExt[] result = doSetRecoveredVms(vmPairs);
            f.set(result);
        } catch (Exception e) {
            log.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
            f.setException(FaultFactory.unpackFault(e));
        }
    }

    /**
     * Finds every group holding one of the source VMs with one query and keys each group by the
     * moId of its first secondary VM. Every group must therefore hold at least one VM. Two groups
     * whose first VM has the same moId make Collectors.toMap throw, which fails the whole call.
     * The source-site association is touched afterwards so that it is loaded while the transaction
     * is still open.
     */
    @Transactional
    private VmPairExt[] doSetRecoveredVms(VmPair[] vmPairs) {
        Map<String, SecondaryGroupEntity> vmToSecondaryGroup = secondaryGroupRepository
                .findGroupsByVm(Arrays.stream(vmPairs).map(pair -> pair.getSourceVm().getValue())
                        .collect(Collectors.toList()))
                .stream().collect(Collectors.toMap(
                        g -> g.getSecondaryVirtualMachines().get(0).getVcVmMoId(),
                        Function.identity()));

        // trigger lazy load
        vmToSecondaryGroup.values().forEach(SecondaryGroupEntity::getSourceSite);

        // The result has the same length and order as vmPairs, and each slot is filled exactly
        // once, either with the recorded pair or with a fault.
        VmPairExt[] result = new VmPairExt[vmPairs.length];
        for (int i = 0; i < vmPairs.length; i++) {
            VmPair pair = vmPairs[i];
            VmPairExt vmPairExt = new VmPairExt();
            vmPairExt.setSourceVm(pair.getSourceVm());
            vmPairExt.setRecoveredVm(pair.getRecoveredVm());
            SecondaryGroupEntity secondaryGroupEntity = vmToSecondaryGroup.get(vmPairExt.getSourceVm().getValue());

            if (secondaryGroupEntity != null) {

                // Each group is locked by its moValue while its VM entity is changed, and the
                // finally block releases the token even if the update throws, so a failing pair
                // does not leave its group locked.
                LocksManager lockManager = getLockManager();
                String sourceGroupLockToken = lockManager.lock(secondaryGroupEntity.getMoValue());
                try {
                    SecondaryVirtualMachineEntity secondaryVirtualMachineEntity =
                            secondaryGroupEntity
                            .getSecondaryVirtualMachines().get(0);

                    // The recovered VM moId is stored only when the VM entity is in optimized
                    // reprotect mode; otherwise that pair alone gets a fault. For example, the
                    // pair (vm-1, vm-9) with optimizeReprotect set records vm-9 on vm-1's entity
                    // and leaves the fault empty.
                    if (secondaryVirtualMachineEntity.isOptimizeReprotect()) {
                        secondaryVirtualMachineEntity.setRecoveredVmMoId(vmPairExt.getRecoveredVm().getValue());
                    } else {
                        HmsMethodFault fault = new HmsMethodFault();
                        fault.setMessage("Recovered vmMoId can only be set in optimized "
                                + "reprotect mode.");
                        vmPairExt.setFault(fault);
                    }
                } finally {
                    lockManager.release(sourceGroupLockToken);
                }
            } else {
                // if no group is found, the fault is reported back to the caller
                HmsMethodFault fault = new HmsMethodFault();
                fault.setMessage("Couldn't find secondary group for vm " + vmPairExt.getSourceVm().getValue());
                vmPairExt.setFault(fault);
            }

            result[i] = vmPairExt;
        }
        return result;
    }

    /**
     * A null site passes a null moId through to the repository, and no check is made on the
     * reference's type here.
     */
    @Transactional(readOnly = true)
    private CountForGroupStatus[] getIncomingReplicationsSummaryInternal(ManagedObjectReference site) {
        String siteMoId = site != null ? site.getValue() : null;
        return secondaryGroupRepository.getReplicationsSummary(siteMoId);
    }

    public void getIncomingReplicationsSummary(ManagedObjectReference site,
                                               Future<CountForGroupStatus[]> fSummary) {
        try {
            CountForGroupStatus[] result = getIncomingReplicationsSummaryInternal(site);
            fSummary.set(result);
        } catch (Exception e) {
            log.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
            fSummary.setException(FaultFactory.unpackFault(e));
        }
    }

    /**
     * Reads all incoming issues for the site, keeps one issue per group by filtering for the most
     * serious, and converts the surviving map values to vmodl. The raw Collection type only
     * carries the repository's values between these three steps.
     */
    @Transactional(readOnly = true)
    private Collection<ReplicationIssue> getIncomingReplicationIssuesInternal(String siteMoId) {
        Collection issueViews = issueRepository.readIncomingReplicationIssues(siteMoId);
        issueViews = issueRepository.filterMostSeriousForEachGroup(issueViews).values();
        return issueRepository.replicationIssuesToVmodl(issueViews);
    }

    /**
     * A non-null site must resolve through the vmodl type map to RemoteSite or a subtype, or the
     * call fails with InvalidArgument on "site". A null site skips the check and is passed on as a
     * null moId.
     */
    public void getIncomingReplicationIssues(ManagedObjectReference site,
            Future<ReplicationIssue[]> fIssues) {
        try {
            if (site != null) {
                VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
                VmodlType vmodlType = typeMap.getVmodlType(site.getType());
                Class<?> clazz = vmodlType.getTypeClass();
                if (!RemoteSite.class.isAssignableFrom(clazz)) {
                    InvalidArgument exception = new InvalidArgument("site");
                    throw exception;
                }
            }

            String siteMoId = site != null ? site.getValue() : null;
            Collection<ReplicationIssue> issues = getIncomingReplicationIssuesInternal(siteMoId);
            fIssues.set(issues.toArray(new ReplicationIssue[issues.size()]));
        } catch (Exception e) {
            // The fault is set on the Future before the error is logged, so a failure while
            // logging cannot stop the caller from being completed.
            fIssues.setException(FaultFactory.unpackFault(e));
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Validates the paging range first, then always computes the total for the site. A count of
     * zero asks only for the total: the page echoes the requested count and start and carries null
     * groups, so callers can size a view without reading rows.
     */
    @Override
    public void getIncomingReplicationPage(ManagedObjectReference remoteSite,
            int start,
            int count,
            SortingSpec[] sorter,
            FilteringSpec filter,
            Future<Group.GroupPage> fGroupPage) {
        try {
            ConfigHelper.validatePagingRange(start, count);
            String remoteSiteMoId = remoteSite != null ? remoteSite.getValue() : null;
            int allIncomingCount = countGroupsForSiteTx(remoteSiteMoId);
            if (count != 0) {
                Page<String> moIds = readGroupsMoIdsForSiteTx(count, start, remoteSiteMoId, sorter);

                Group.GroupPage result = new Group.GroupPage();
                // The requested count and start position come from the page the repository
                // returned, not from the raw arguments, so any adjustment the repository made
                // shows up in the reply.
                result.setRequestedCount(moIds.capacity());
                result.setTotalCount(allIncomingCount);
                result.setStartPosition(moIds.startIndex());
                // The array is sized from the rows actually returned, and the iterator moves in
                // step with the index, so a short last page gives a shorter array with no null
                // entries.
                ManagedObjectReference[] data = new ManagedObjectReference[moIds.content().size()];
                Iterator<String> iter = moIds.content().iterator();
                for (int i = 0; i < data.length; i++) {
                    data[i] = moRefFactory.toLocalHms(GroupMoRef.makeSecondaryGroupRef(iter.next(), null));
                }
                result.setGroups(data);
                fGroupPage.set(result);
                return;
            } else {
                Group.GroupPage result = new Group.GroupPage();
                result.setRequestedCount(count);
                result.setTotalCount(allIncomingCount);
                result.setStartPosition(start);
                result.setGroups(null);
                fGroupPage.set(result);
                return;
            }
        } catch (Exception e) {
            log.error("Failed to get incoming replication page: " + e.toString(), e);
            fGroupPage.setException(FaultFactory.unpackFault(e));
        }
    }

    /**
     * The site is required: its moId is read straight away and, when present, in the error log,
     * and everything inside the try reaches the caller as a fault.
     */
    public void getVmPage(ManagedObjectReference site,
                          int start,
                          int count,
                          Future<VirtualMachine.VmPage> fVmPage) {
        try {
            VirtualMachine.VmPage result = doGetVmPage(site.getValue(), start, count);
            fVmPage.set(result);
        } catch (Exception e) {
            log.error("Failed to get VM page for site " + (site != null ? site.getValue() : null), e);
            fVmPage.setException(FaultFactory.unpackFault(e));
        }
    }

    /**
     * Mirrors the group page logic for VMs. References are built directly as VirtualMachine MoRefs
     * from each entity's moValue, not through moRefFactory. A zero count again returns only the
     * total with null VMs and the arguments echoed back.
     */
    @Transactional(readOnly = true)
    private VirtualMachine.VmPage doGetVmPage(String sourceSiteMoId, int start, int count) {
        ConfigHelper.validatePagingRange(start, count);
        int allVmCount = secondaryVirtualMachineRepository.countVms(sourceSiteMoId);
        VirtualMachine.VmPage result = new VirtualMachine.VmPage();
        if (count != 0) {
            Page<SecondaryVirtualMachineEntity> vmPage =
                    secondaryVirtualMachineRepository.readVmMoIds(sourceSiteMoId, count, start);
            ManagedObjectReference[] data = new ManagedObjectReference[vmPage.content().size()];
            Iterator<SecondaryVirtualMachineEntity> iter = vmPage.content().iterator();
            for (int i = 0; i < data.length; i++) {
                data[i] = new MoRef(VirtualMachine.class, iter.next().getMoValue());
            }
            result.setStartPosition(vmPage.startIndex());
            result.setRequestedCount(vmPage.capacity());
            result.setTotalCount(allVmCount);
            result.setVms(data);
            return result;
        } else {
            result.setRequestedCount(count);
            result.setTotalCount(allVmCount);
            result.setStartPosition(start);
            result.setVms(null);
            return result;
        }
    }

    /**
     * Returns the executor captured from the context at construction.
     */
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Pages incoming replications by site with no explicit group list.
     */
    public void getIncomingReplications(int start,
                                        int count,
                                        SortingSpec[] sorters,
                                        FilteringSpec filter,
                                        ManagedObjectReference site,
                                        Future<ReplicationTabularInfo.Page> f) {
        getIncomingReplicationsInternal(start, count, sorters, filter, site, null, f);
    }

    public void getIncomingReplicationGroups(SortingSpec[] sorters,
                                             FilteringSpec filter,
                                             ManagedObjectReference[] groups,
                                             Future<ReplicationTabularInfo.Page> f) {
        // All given groups are returned in a single page.
        getIncomingReplicationsInternal(0, Integer.MAX_VALUE, sorters, filter, null, groups, f);
    }

    /**
     * Shared body for site paging and explicit group lists. A ReplicaManagerImpl$1 reader binds
     * the repository's readGroups to the captured arguments, and read() must run before
     * getPage and getTotalCount are used. Here the requested count in the reply is the count
     * argument itself. In the zero-count case the total comes from countGroups, which is given
     * the filter and the site and group ids.
     */
    private void getIncomingReplicationsInternal(int start,
                                                 int count,
                                                 SortingSpec[] sorters,
                                                 FilteringSpec filter,
                                                 ManagedObjectReference site,
                                                 ManagedObjectReference[] groups,
                                                 Future<ReplicationTabularInfo.Page> f) {
        try {
            ConfigHelper.validatePagingRange(start, count);
            String siteMoId = site != null ? site.getValue() : null;
            String[] groupMoIds = groups != null ? Arrays.stream(groups).map(ManagedObjectReference::getValue).toArray(String[]::new)
                                                 : null;
            if (count != 0) {
                GroupTabularInfoRepository.TabularInfoPageReader reader =
                        new ReplicaManagerImpl$1(this, count, start, sorters, filter, siteMoId, groupMoIds);
                reader.read();

                // The start position comes from the page that was actually read, while the
                // requested count is echoed as given; for a group list this is Integer.MAX_VALUE.
                ReplicationTabularInfo.Page page = new ReplicationTabularInfo.Page(
                        reader.getPage().startIndex(),
                        count,
                        reader.getTotalCount(),
                        reader.getPage().content().toArray(new ReplicationTabularInfo[] {}));
                f.set(page);
            } else {
                ReplicationTabularInfo.Page result = new ReplicationTabularInfo.Page();
                result.setRequestedCount(count);
                int totalCount = secondaryGroupTabularInfoRepository.countGroups(filter, siteMoId, groupMoIds);
                result.setTotalCount(totalCount);
                result.setStartPosition(start);
                result.setInfo(null);
                f.set(result);
            }
        } catch (Exception e) {
            f.setException(FaultFactory.unpackFault(e));
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds a reader whose read queries extended info by site, sort order and optional group
     * moIds, using the same values given to its constructor.
     */
    private GroupExtendedInfoRepository.ExtendedInfoPageReader createExtendedInfoPageReader(String siteMoId,
                                                                int start,
                                                                int count,
                                                                SortingSpec[] sorters,
                                                                String[] groupMoIds) {
        return new ReplicaManagerImpl$2(this, count, start, siteMoId, sorters, groupMoIds);
    }

    /**
     * Same as createExtendedInfoPageReader, but hbrServerMoId is passed to both the reader's
     * constructor and its read, so rows are also limited to that VR server.
     */
    private GroupExtendedInfoRepository.ExtendedInfoPageReader createExtendedInfoPageReaderForHbr(String siteMoId,
                                                                      String hbrServerMoId,
                                                                      int start,
                                                                      int count,
                                                                      SortingSpec[] sorters,
                                                                      String[] groupMoIds) {
        return new ReplicaManagerImpl$3(this, count, start, siteMoId, hbrServerMoId, sorters, groupMoIds);
    }

    /**
     * Accepts only a managed object reference whose type string equals the vmodl type name of
     * HbrServer; the early return is the only accepting path. Every other path builds a message
     * that describes what was given: a reference of another type, no value, or a value of another
     * class. It then ends in logAsErrorAndThrow with an InvalidArgument on filteringProperties.
     * Callers cast the value to a reference as soon as this returns.
     */
    private void validateHbrServerFilter(Object value) {
        String message = null;
        if (value instanceof ManagedObjectReference) {
            ManagedObjectReference hbrServerMoRef = (ManagedObjectReference) value;
            String hbrServerVmodlTypeName = getVmodlTypeName(HbrServer.class);
            if (hbrServerMoRef.getType().equals(hbrServerVmodlTypeName)) {
                return;
            }

            message = "A managed object reference of type " + hbrServerMoRef.getType();
        } else if (value == null) {
            message = "No value";
        } else {
            message = "Value of type " + getVmodlTypeName(value.getClass());
        }

        message += " was provided to do filtering by VR Server. "
                + "Filtering by VR Server supports only references to VR Server managed objects.";
        InvalidArgument fault = new InvalidArgument("filteringProperties");
        fault.setMessage(message);
        Exceptions.logAsErrorAndThrow(log, message, fault);
    }

    /**
     * Site-based extended info page with no explicit group list.
     */
    public void getIncomingReplicationExtendedInfoPage(ManagedObjectReference site,
            int start,
            int count,
            SortingSpec[] sorters,
            FilteringSpec filter,
            Future<Group.ExtendedInfo.Page> f) {
        getIncomingReplicationExtendedInfoPageInternal(site, start, count, sorters, filter, null, f);
    }


    /**
     * Same paging as the extended info page, but with peers rewritten as remote primary group
     * references by the adapter below.
     */
    public void getIncomingReplicationSecondaryExtendedInfoPage(ManagedObjectReference site,
            int start,
            int count,
            SortingSpec[] sorters,
            FilteringSpec filter,
            Future<SecondaryGroup.SecondaryExtendedInfo.Page> f) {
        getIncomingReplicationSecondaryExtendedInfoPageInternal(site, start, count, sorters, filter, null, f);
    }

    /**
     * Puts all requested groups on one page with start 0 and count Integer.MAX_VALUE, so the
     * count-only branch is never taken on this path.
     */
    public void getIncomingReplicationGroupsExtendedInfoPage(SortingSpec[] sorters,
                                                                                              FilteringSpec filter,
                                                                                              ManagedObjectReference[] groups,
                                                                                              Future<SecondaryGroup.SecondaryExtendedInfo.Page> f) {
        // All given groups are returned in a single page.
        getIncomingReplicationSecondaryExtendedInfoPageInternal(null, 0, Integer.MAX_VALUE, sorters, filter, groups, f);
    }

    /**
     * Looks for a VR server filter among the filtering properties; if several properties carry the
     * hbrServer key, the last one wins. Once that value has been validated, its moId chooses the
     * server-limited reader for rows, or the server-limited count for a zero-count request. A
     * filter whose property array is null throws inside the try and comes back as a fault.
     */
    private void getIncomingReplicationExtendedInfoPageInternal(ManagedObjectReference site,
            int start,
            int count,
            SortingSpec[] sorters,
            FilteringSpec filter,
            ManagedObjectReference[] groups,
            Future<Group.ExtendedInfo.Page> f) {
        try {
            ConfigHelper.validatePagingRange(start, count);
            String siteMoId = site != null ? site.getValue() : null;
            String[] groupMoIds = groups != null ? Arrays.stream(groups).map(ManagedObjectReference::getValue).toArray(String[]::new)
                                                 : null;
            String hbrServerMoId = null;
            if (filter != null) {
                PropertySpec[] properties = filter.getFilteringProperties();
                Object value = null;
                boolean foundHbrServerFilter = false;
                for (PropertySpec p : properties) {
                    // Keys are compared with the string form of Group.Property.hbrServer, so other
                    // filtering properties are ignored when choosing the reader and count.
                    if (p.key.equals(Group.Property.hbrServer.toString())) {
                        value = p.value;
                        foundHbrServerFilter = true;
                    }
                }
                if (foundHbrServerFilter) {
                    validateHbrServerFilter(value);
                    hbrServerMoId = ((ManagedObjectReference) value).getValue();
                }
            }

            // The zero-count branch below returns only totals, and its info array is null; the
            // secondary adapter relies on this to detect a count-only page.
            if (count != 0) {
                GroupExtendedInfoRepository.ExtendedInfoPageReader reader = null;
                if (hbrServerMoId != null) {
                    reader = createExtendedInfoPageReaderForHbr(siteMoId, hbrServerMoId, start, count, sorters, groupMoIds);
                } else {
                    reader = createExtendedInfoPageReader(siteMoId, start, count, sorters, groupMoIds);
                }

                assert (reader != null);
                reader.read();
                Group.ExtendedInfo.Page page = new Group.ExtendedInfo.Page(
                        reader.getPage().startIndex(),
                        count,
                        reader.getTotalCount(),
                        reader.getPage().content().toArray(new Group.ExtendedInfo[] {}));
                f.set(page);
            } else {
                Group.ExtendedInfo.Page result = new Group.ExtendedInfo.Page();
                result.setRequestedCount(count);
                int totalCount;
                // The zero-count total uses the server-limited count when a VR server filter is
                // present and the site count otherwise; both are limited to the group moIds.
                if (hbrServerMoId != null) {
                    totalCount = secondaryGroupRepository.countGroupsForHbr(hbrServerMoId, siteMoId, groupMoIds);
                } else {
                    totalCount = secondaryGroupRepository.countGroupsForSite(siteMoId, groupMoIds);
                }
                result.setTotalCount(totalCount);
                result.setStartPosition(start);
                result.setInfo(null);
                f.set(result);
            }
        } catch (Exception e) {
            f.setException(FaultFactory.unpackFault(e));
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Runs the Group extended-info query into a SynchronousFuture and reads it back at once. Any
     * fault stored by the inner call comes out of get() and is passed to f through unpackFault,
     * without being logged again here. On success each entry is copied field by field into a
     * SecondaryExtendedInfo, and the paging numbers are kept unchanged.
     */
    private void getIncomingReplicationSecondaryExtendedInfoPageInternal(ManagedObjectReference site,
            int start,
            int count,
            SortingSpec[] sorters,
            FilteringSpec filter,
            ManagedObjectReference[] groups,
            Future<SecondaryGroup.SecondaryExtendedInfo.Page> f) {
        Future<Group.ExtendedInfo.Page> fPage = new SynchronousFuture<>();
        getIncomingReplicationExtendedInfoPageInternal(site, start, count, sorters, filter, groups, fPage);

        try {
            Group.ExtendedInfo.Page page = fPage.get();
            Group.ExtendedInfo[] info = page.getInfo();
            // Info is null only when the inner call took its zero-count branch, so the totals are
            // passed on without any entries.
            if (info == null) {
                // count-only page
                f.set(new SecondaryGroup.SecondaryExtendedInfo.Page(
                        page.getStartPosition(),
                        page.getRequestedCount(),
                        page.getTotalCount(),
                        null));
                return;
            }
            SecondaryGroup.SecondaryExtendedInfo[] secExInfo = new SecondaryGroup.SecondaryExtendedInfo[info.length];

            for (int i = 0; i < info.length; i++) {
                // The peer keeps its value and server GUID but is retyped as a PrimaryGroup
                // reference and turned into a remote reference. For example, a peer g-1 on server
                // S becomes a remote PrimaryGroup reference g-1 on S.
                ManagedObjectReference peer = GroupMoRef.toRemoteRef(new MoRef(PrimaryGroup.class,
                                                                               info[i].getPeer().getValue(),
                                                                               info[i].getPeer().getServerGuid()));
                // The constructor arguments are positional, so their order must match
                // SecondaryExtendedInfo's constructor exactly; only the peer differs from the
                // source entry.
                secExInfo[i] = new SecondaryGroup.SecondaryExtendedInfo(
                        info[i].getSettings(),
                        info[i].getConfigurationState(),
                        info[i].getConfigurationError(),
                        info[i].getRecoveryState(),
                        info[i].getRecoveryError(),
                        info[i].getTestRecoveryState(),
                        info[i].getLastTestRecoveryError(),
                        info[i].getSourceSiteUuid(),
                        info[i].getDestinationSiteUuid(),
                        info[i].getCurrentRpoViolation(),
                        info[i].getHasInstance(),
                        info[i].getStatus(),
                        info[i].getGroup(),
                        info[i].getInstance(),
                        info[i].getVm(),
                        info[i].getHbr(),
                        info[i].getLastGroupError(),
                        info[i].getIssue(),
                        peer,
                        info[i].getState(),
                        info[i].getRecoverySolution());
            }

            f.set(new SecondaryGroup.SecondaryExtendedInfo.Page(
                    page.getStartPosition(),
                    page.getRequestedCount(),
                    page.getTotalCount(),
                    secExInfo));
        } catch (Exception e) {
            f.setException(FaultFactory.unpackFault(e));
        }
    }

    /**
     * Builds the same spec as createFailoverImage except for a true third argument and a fixed
     * false in the slot where failover passes removeExistingTestImage. The work runs as a task on
     * the "create-image" executor, and fCreateImage is handed to the task builder.
     */
    @Override
    @ValidateGroupId
    public void createTestBubbleImage(ManagedObjectReference group,
            String groupInstanceId,
            boolean snapshotPITImages,
            DatastorePath location,
            boolean disableNics,
            boolean keepOnlyReplicatedDisks,
            Future<ManagedObjectReference> fCreateImage) {
        CreateImageSpec spec = new CreateImageSpec(group.getValue(), groupInstanceId,
                true, false, snapshotPITImages, disableNics, keepOnlyReplicatedDisks, location, false);
        taskManager.runTaskBuilder(
                new CreateImageJob(spec))
        .name("Create test bubble image")
        .future(fCreateImage)
        .executorId("create-image")
        .run();
    }

    @Override
    @ValidateGroupId
    public void createFailoverImage(ManagedObjectReference group,
            String groupInstanceId,
            boolean snapshotPITImages,
            DatastorePath location,
            boolean removeExistingTestImage,
            boolean disableNics,
            boolean keepOnlyReplicatedDisks,
            Future<ManagedObjectReference> fCreateImage) {
        // The assert checks only when assertions are enabled; otherwise a null group fails at
        // getValue and is thrown straight to the caller, not through the Future.
        assert(group != null);
        CreateImageSpec spec = new CreateImageSpec(group.getValue(), groupInstanceId,
                false, removeExistingTestImage, snapshotPITImages, disableNics, keepOnlyReplicatedDisks, location, false);

        taskManager.runTaskBuilder(
                new CreateImageJob(spec))
        .name("Create failover image")
        .future(fCreateImage)
        .executorId("create-image")
        .run();
    }

    public void createFailoverImageExtended(FailoverImageExtendedSpec spec,
            Future<ManagedObjectReference> fCreateImage) {
        CreateImageSpec imageSpec = new CreateImageSpec(spec.getGroup().getValue(), spec.getInstanceId(),
                false, spec.isRemoveExistingTestImage(), spec.isSnapshotPITImages(), spec.isDisableNics(),
                spec.isKeepOnlyReplicatedDisks(), spec.getLocation(), spec.isOptimizeReprotect());

        taskManager.runTaskBuilder(
                new CreateImageJob(imageSpec))
        .name("Create failover image optimize reprotect mode enabled: " + spec.isOptimizeReprotect())
        .future(fCreateImage)
        .executorId("create-image")
        .run();
    }

    /**
     * Commits the image on the "commit-image" executor and passes consolidateDisks through to the
     * job unchanged.
     */
    @Override
    @ValidateGroupId
    public void commitToImage(ManagedObjectReference groupRef,
            String imageId,
            boolean consolidateDisks,
            Future<ManagedObjectReference> fCommitToImageTask) {
        taskManager.runTaskBuilder(
                new CommitToImageJob(groupRef.getValue(), imageId, consolidateDisks))
        .name("Commit to image")
        .future(fCommitToImageTask)
        .executorId("commit-image")
        .run();
    }

    @Override
    public void revertImage(ManagedObjectReference group,
            String imageId,
            Future<ManagedObjectReference> fDestroyTask) {
        taskManager.runTaskBuilder(
                new DestroyImageJob(group.getValue(), imageId))
        .name("Revert group image")
        .future(fDestroyTask)
        .executorId("revert-image")
        .run();
    }

    /**
     * Works in two phases. First the spec is patched, the group is built from the caller's HMS
     * UUID and persisted synchronously; any failure, including a malformed UUID string, goes to f
     * and no task starts. Only after the group is stored is the configure workflow started as a
     * task tied to the new group's reference. The entity's scale-out flag treats a null setting as
     * false, while the workflow is given the raw Boolean.
     */
    public void createGroup(String callingHmsUuid,
                            Group.VcReplicationSpec groupSpec,
                            Group.IdSpec[] ids,
                            Long initialGroupVersion,
                            long primaryGroupVersion,
                            String hbrTag,
                            Future<ManagedObjectReference> f) {
        SecondaryGroupImpl<?, ?> secondaryGroup = null;
        try {
            ConfigHelper.patchVcSpec(groupSpec);
            secondaryGroup = SecondaryGroupImpl.create(UUID.fromString(callingHmsUuid), groupSpec, ids, initialGroupVersion, primaryGroupVersion);
            secondaryGroup.getEntity().setScaleOut(Boolean.TRUE.equals(groupSpec.getSettings().getScaleOut()));
            createSecondaryGroupInDb(secondaryGroup);
        } catch (Exception e) {
            log.error("Failed creating secondary group: " + e.getMessage(), e);
            f.setException(FaultFactory.unpackFault(e));
            return;
        }

        taskManager.runTaskBuilder(
                new SecondaryVc2VcConfigureReplicationWorkflow(
                        secondaryGroup._getRef(), hbrTag, groupSpec.getSettings().getScaleOut()))
                .name("Configure Replication Secondary")
                .taskManagedEntity(secondaryGroup._getRef())
                .future(f)
                .executorId("remote-configure")
                .run();
    }

    /**
     * Logging the issue calculation request and persisting the group share one transaction. Spring
     * normally rolls back only on unchecked exceptions, and rollbackFor extends that to the
     * checked InvalidState, so a refused persist also undoes the logged request.
     */
    @Transactional(rollbackFor = InvalidState.class)
    public void createSecondaryGroupInDb(SecondaryGroupImpl<?, ?> secondaryGroup) throws InvalidState {
        // Log the issue calculation request before persisting the group.
        issueCalcRequestRepository.logIssueCalcRequest(secondaryGroup._getRef());
        secondaryGroup.persist(secondaryGroupRepository);
    }

    /**
     * Unlike most entry points, the exception is set on the Future as it is, without unpackFault
     * and without logging.
     */
    public void getReplicationCapabilities(Future<ReplicationCapabilities> f) {
        try {
            ReplicationCapabilities caps = getReplicationCapabilities();
            f.set(caps);
        } catch (Exception e) {
            f.setException(e);
        }
    }

    /**
     * Adapts the resolver's local capabilities into their vmodl form each time it is called.
     */
    @Override
    public ReplicationCapabilities getReplicationCapabilities() {
        return vmodlCapsAdapter.adaptLocalCapabilities(capsResolver.getLocalCapabilities());
    }

    /**
     * Starts from placeholder stats for every requested id, groups the ids by VR server UUID,
     * queries each reachable server once, and copies each answer into the slot of the matching id.
     * For example, ids [a, b, c] with a and c on one server query [a, c] there, and stats[0] goes
     * to result[0] and stats[1] to result[2]; b keeps its placeholder. A missing server, a missing
     * admin view or a failing query is logged and skipped, so the Future always gets a full array.
     */
    public void getStats(String[] groupIds,
            Future<GroupStats[]> f) {

        List<String> groupIdsList = Arrays.asList(groupIds);

        GroupStats[] result = initializeGroupStatsArray(groupIds.length);
        ArrayListMultimap<UUID, String> groupByHbr = vmGroupByHbr(groupIds);

        for (UUID hbrUuid : groupByHbr.keySet()) {
            com.vmware.hms.net.HbrServer hbr = serverRegistry.getHbrServer(hbrUuid);

            if (hbr == null ) {
                log.error("Unable to get VR server with UUID " + hbrUuid);
                continue;
            }

            HbrServerView view = (HbrServerView) hbr.getAdminView();

            if (view == null) {
                log.error("Unable to get VR server admin view for UUID " + hbrUuid);
                continue;
            }

            List<String> groupIdByHbrCollection = groupByHbr.get(hbrUuid);
            String[] groupIdByHbr = groupIdByHbrCollection.toArray(new String[groupIdByHbrCollection.size()]);
            com.vmware.vim.binding.hbr.replica.GroupStats[] groupStats = null;
            try {
                // Suffixes are stripped before the query, and the answers are matched to the query
                // by position, so the returned stats must follow the order of groupIdByHbr.
                groupStats = view.getReplicationManager().queryGroupsStats(GroupMoRef.stripSuffix(groupIdByHbr));

                for (int i = 0; i < groupStats.length; i++) {
                    // indexOf returns the first match, so when an id is repeated in groupIds, only
                    // its first slot receives stats and the later ones keep their placeholders.
                    int groupIdIndex = groupIdsList.indexOf(groupIdByHbr[i]);
                    result[groupIdIndex] = HbrGroupStatsToHmsGroupStatsConverter.convert(groupStats[i]);
                }
            } catch (Exception e) {
                log.error("Can't get stats info from VR server.", e);
            }
        }

        f.set(result);
    }

    /**
     * Every field is set to -1 and timestamped now, so a caller can tell stats that were never
     * filled in. The four network stat fields of one group share a single NetworkStats instance,
     * so a change to one of them shows in all four.
     */
    private GroupStats[] initializeGroupStatsArray(int length) {
        GroupStats[] result = new GroupStats[length];

        for (int i = 0; i < result.length; i++) {
            NetworkStats netStats = new NetworkStats();
            netStats.collectionStartTime = Calendar.getInstance();
            netStats.errors = -1;
            netStats.inbound = -1;
            netStats.outbound = -1;

            result[i] = new GroupStats();
            result[i].lwd = netStats;
            result[i].lwdInProgress = netStats;
            result[i].nfc = netStats;
            result[i].nfcInProgress = netStats;
            result[i].instancesCompletedCount = -1;
            result[i].instancesAbortedCount = -1;
            result[i].numDisksConfigured = -1;
            result[i].imagesCreatedCount = -1;
            result[i].groupErrorCount = -1;
            result[i].collectionStartTime = Calendar.getInstance();
        }

        return result;
    }

    /**
     * Loads every secondary group and compares each requested id with the group's moValue after
     * its suffix is stripped, so requested ids must come without the suffix; the cost grows with
     * groups times ids. Groups with no VR server entity or UUID, groups already recovered and
     * groups not configured are left out. An error on one group/id pair is logged and skipped.
     */
    @Transactional(readOnly = true)
    private ArrayListMultimap<UUID, String> vmGroupByHbr(String[] groupIds) {
        ArrayListMultimap<UUID, String> result = ArrayListMultimap.create();
        List<SecondaryGroupEntity> replications = secondaryGroupRepository.list();

        for (SecondaryGroupEntity replication : replications) {
            for (String groupId : groupIds) {

                try {
                    if (!groupId.equals(GroupMoRef.stripSuffix(replication.getMoValue()))) {
                        continue;
                    }

                    HbrServerEntity hbrEntity = replication.getHbrServer();

                    if (hbrEntity == null || hbrEntity.getUuid() == null) {
                        log.info("Replication " + groupId + " does not have associated VR server.");
                        continue;
                    }

                    if (!replication.isAlreadyRecovered() && replication.isConfigured()) {
                        result.put(hbrEntity.getUuid(), groupId);
                    } else {
                        log.info("Replication " + groupId + " is recovered or there is a configuration issue.");
                    }
                } catch (Exception e) {
                    log.error("Can't get VR server for group " + groupId, e);
                    continue;
                }
            }
        }

        return result;
    }

    /**
     * Destroys every secondary group through one task on the "unconfigure" executor, passing false
     * and the caller's preserveReplicaDisks flag to the job.
     */
    public void destroyAllIncomingReplications(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fTask) {
        taskManager.runTaskBuilder(
                new DestroyAllJob(false, preserveReplicaDisks))
        .name("Destroy all secondary groups")
        .typeId("UnconfigureAllReplicationsTask")
        .future(fTask)
        .executorId("unconfigure")
        .run();
    }

    /**
     * Runs the load-balance workflow on the "hms-main" executor under its own type id, with
     * parallel workflows disallowed in the builder.
     */
    public void balanceReplications(Future<ManagedObjectReference> fTask) {
        taskManager.runTaskBuilder(
                new HbrLoadBalanceWorkflow())
        .name("Re-balancing replications between HBR servers")
        .typeId("BalanceReplicationsTask")
        .future(fTask)
        .executorId("hms-main")
        .allowParallelWorkflow(false)
        .run();
    }

    /**
     * Works only when embedded HBR is enabled and its server can be found in the registry by the
     * helper's UUID; otherwise an HmsMethodFault with a reason is set. It returns one endpoint per
     * replication traffic address, trimmed, each with the default plain and encrypted traffic
     * ports and the same PEM certificate. The UUID parse and the certificate read happen outside
     * the try, so a failure there is thrown to the caller instead of being set on the Future.
     */
    @Override
    public void getHbrBrokerEndpoints(Future<HbrBrokerEndpoint[]> f) {
        boolean embeddedHbrEnabled = embeddedHbrHelper.isEmbeddedHbrEnabled();
        if (!embeddedHbrEnabled) {
            HmsMethodFault fault = new HmsMethodFault();
            fault.setMessage("Cannot retrieve HBR broker endpoint since embedded HBR server is disabled.");
            f.setException(fault);
            return;
        }

        UUID hbrUuid = UUID.fromString(embeddedHbrHelper.getHbrUuid());
        com.vmware.hms.net.HbrServer embeddedHbrServer = serverRegistry.getHbrServer(hbrUuid);
        if (embeddedHbrServer == null) {
            HmsMethodFault fault = new HmsMethodFault();
            fault.setMessage("Failed to retrieve HBR broker since embedded HBR server is not found.");
            f.setException(fault);
            return;
        }

        String pemCertificate = embeddedHbrServer.getPemCertificate();

        try {
            HbrBrokerEndpoint[] hbrBrokerEndpoints = embeddedHbrServer.getReplicationTrafficIpAddresses()
                    .stream()
                    .map(ipAddress -> new HbrBrokerEndpoint(ipAddress.trim(),
                            ReplicationPort.DEFAULT_TRAFFIC.port(),
                            ReplicationPort.DEFAULT_ENCRYPTED_TRAFFIC.port(),
                            pemCertificate))
                    .toArray(HbrBrokerEndpoint[]::new);

            f.set(hbrBrokerEndpoints);
        } catch (Exception e) {
            log.error("Exception occurred when extracting HBR Broker endpoint.", e);
            // Stream failures are wrapped with newHmsFault, not unpackFault, so the caller always
            // receives an HmsMethodFault.
            HmsMethodFault fault = FaultFactory.newHmsFault(e);
            f.setException(fault);
        }
    }

    /**
     * The exception is passed to the Future unchanged, as in the capabilities call.
     */
    public void getEncryptionKeyProviders(Future<EncryptionKeyProvider[]> f) {
        try {
            EncryptionKeyProvider[] encryptionKeyProviders = getEncryptionKeyProviders();
            f.set(encryptionKeyProviders);
        } catch (Exception e) {
            f.setException(e);
        }
    }

    /**
     * Reads the providers through the admin VC gateway's encryption utilities on every call.
     */
    @Override
    public EncryptionKeyProvider[] getEncryptionKeyProviders() {
        return serverRegistry.getAdminVcGateway().getEncryptionUtils().getEncryptionKeyProviders();
    }

    /**
     * Uses the asynchronous task builder on the "remote-move-to" executor with parallel workflows
     * disallowed; a null dryRun counts as false.
     */
    public void scaleOutReplications(Boolean dryRun, Future<ManagedObjectReference> f) {
        taskManager.runAsyncTaskBuilder(
                new ScaleOutReplicationsWorkflow(Boolean.TRUE.equals(dryRun)))
        .name("Scale out replications")
        .typeId("ScaleOutReplications")
        .future(f)
        .executorId("remote-move-to")
        .allowParallelWorkflow(false)
        .run();
    }

    /**
     * Blocks until the task builder completes the TaskFuture with the task reference. An
     * interrupted wait or a failed execution is rethrown wrapped in a RuntimeException.
     */
    public ManagedObjectReference scaleOutReplications(Boolean dryRun)
            throws WorkflowAlreadyStartedFault {
        try {
            TaskFuture<ManagedObjectReference> f = new TaskFuture<>();
            scaleOutReplications(dryRun, f);
            return f.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For each known datastore, keeps the non-null host mounts whose host is not disallowed and
     * drops any datastore left with no host. It then marks each remaining host by whether an
     * enabled hbrsrvuw entity runs on it. For example, ds-1 mounted on host-1 and a disallowed
     * host-2 yields ds-1 with [host-1], marked true if an enabled entity has host-1 as its host
     * id. Only the gathering steps are inside the try, and their errors reach the Future through
     * unpackFault with true.
     */
    public void getDatastoreDetails(Future<DatastoreDetails[]> future) {
        DatastoreDetails[] datastoreDetails;
        Set<String> uwHostIds;
        try {
            Set<ManagedObjectReference> disallowedHosts = getDisallowedHosts();

            datastoreDetails = dsInfoMap.getAllDatastoresMoIds().stream()
                    .map(datastore -> {
                        Datastore.HostMount[] hostMounts = dsInfoMap.getMountInfosPerDatastore(datastore);
                        DatastoreHostInfo[] dsHostInfos = null;
                        // A datastore with no mount info leaves dsHostInfos null, and the check
                        // below handles null the same way as an empty array.
                        if (ArrayUtils.isNotEmpty(hostMounts)) {
                            dsHostInfos = Arrays.stream(hostMounts)
                                    .filter(Objects::nonNull)
                                    .filter(hostMount -> !disallowedHosts.contains(hostMount.key))
                                    .map(hostMount -> new DatastoreHostInfo(
                                            hostMount.key.getValue(), false))
                                    .toArray(DatastoreHostInfo[]::new);
                        }

                        // Returning null drops the datastore in the following nonNull filter, so
                        // every DatastoreDetails that is returned has at least one host.
                        if (ArrayUtils.isEmpty(dsHostInfos)) {
                            return null;
                        }

                        return new DatastoreDetails(datastore, dsHostInfos);
                    })
                    .filter(Objects::nonNull)
                    .toArray(DatastoreDetails[]::new);
            uwHostIds = hbrService.getEnabledHbrsrvuwEntities(null).stream()
                    .map(HbrServerEntity::getHostId)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            future.setException(FaultFactory.unpackFault(e, true));
            return;
        }
        // Host infos start with false for hbrsrvuw and are corrected here, after both the
        // datastore list and the set of hbrsrvuw host ids exist.
        for (DatastoreDetails dsDetails : datastoreDetails) {
            Arrays.stream(dsDetails.getDatastoreHostInfos())
                    .forEach(hostInfo -> hostInfo.setHasHbrsrvuw(uwHostIds.contains(hostInfo.getHostId())));
        }
        future.set(datastoreDetails);
    }

    // Returns the moRefs of all disallowed hosts; they are left out of the datastore details.
    @Transactional(readOnly = true)
    private Set<ManagedObjectReference> getDisallowedHosts() {
        // The set is matched against each mount's key reference with contains, so exclusion
        // depends on equal references from the host entities and from the mount info.
        return hostRepository.getAllDisallowedHosts().stream()
                .map(HostEntity::getMoRef)
                .collect(Collectors.toSet());
    }

}
