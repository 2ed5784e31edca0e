/*
 * Stops replication for one primary group as a task: go optionally locks the group, loads it in a
 * read-only transaction, checks the caller's privilege on every VM and, when not destroying,
 * rejects a remote test image. It then re-enables source VM methods, refuses a group in recovery,
 * stops monitoring and disables replication where that still applies, and destroys the remote
 * group. Finally it posts removal events, removes the group and reports the remote version as the
 * task result. Collaborators are injected into the fields, and the lock is always released in
 * finally.
 */
package com.vmware.hms.replication;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupRemovedEvent;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.jvsl.security.authorization.VcSessionService;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyTestRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class PrimaryStopJob
  extends TaskRunnable
{
  private static final Logger log = LoggerFactory.getLogger(PrimaryStopJob.class);
  /**
   * Group being stopped; every step reads its entity, VM entities and reference.
   */
  private final PrimaryGroupImpl<?> group;
  /**
   * True skips the remote side entirely: no test image check, no ongoing recovery check and no
   * destroy of the remote group, so the task result is null.
   */
  private final boolean destroy;
  private final boolean useUserView;
  private final boolean skipStatusCheck;
  private final VcServerView vcServerView;
  @Autowired
  private ServerRegistryHms serverRegistry;
  @Autowired
  private LocksManager lockManager;
  @Autowired
  private VcSessionService sessionService;
  @Autowired
  private EventService eventService;
  @Resource(name="localHmsServerGuid")
  private String localHmsServerGuid;
  @Autowired
  private PrimaryGroupRepository primaryGroupRepository;
  @Autowired
  private ConfigService hmsConfigService;
  /**
   * Defaults to true; when false a found test image is only logged and unconfiguration continues.
   */
  @Value("${reject-unconfigure-on-test-image:true}")
  private boolean rejectOnTestImage;
  /**
   * When true go takes and releases the group lock itself; when false the caller is expected to
   * hold it.
   */
  private final boolean internalLocking;
  private final boolean preserveReplicaDisks;
  
  PrimaryStopJob(PrimaryGroupImpl<?> group, boolean internalLocking, VcServerView vcServerView, boolean destroy, boolean useUserView, boolean skipStatusCheck, boolean preserveReplicaDisks)
  {
    this.group = group;
    this.destroy = destroy;
    this.internalLocking = internalLocking;
    this.useUserView = useUserView;
    this.vcServerView = vcServerView;
    this.skipStatusCheck = skipStatusCheck;
    this.preserveReplicaDisks = preserveReplicaDisks;
  }
  
  @Transactional(readOnly=true)
  private void loadGroupTx(PrimaryGroupImpl<?> group)
  {
    loadGroupTxBody(this, group);
  }
  
  // Body of loadGroupTx, also run by the transaction advice closure.
  static final void loadGroupTxBody(PrimaryStopJob job, PrimaryGroupImpl<?> group)
  {
    // Loads state from the repository before the entity is read; the VM list must be read within
    // this transaction.
    group.load(job.primaryGroupRepository);
    PrimaryGroupEntity entity = group.getEntity();
    List<? extends VirtualMachineEntity> vms = entity.getVirtualMachines();
    if (!vms.isEmpty()) {
      VirtualMachineEntity vm = (VirtualMachineEntity)vms.get(0);
      // The size() result is discarded; the call only touches the first VM's disk list while the
      // read-only transaction is open.
      vm.getDisks().size();
    }
  }
  
  public void go()
    throws Exception
  {
    task.setStateRunning();
    String lockToken = null;
    try
    {
      log.info("Stopping replication for group " + group._getRef().getValue());
      if (internalLocking) {
        // Locks on the group MOID value, so concurrent jobs for the same group are serialized.
        lockToken = lockManager.lock(group._getRef().getValue());
      }
      loadGroupTx(group);
      checkPrivileges();
      HmsServerView remoteHmsView = null;
      if (!destroy)
      {
        remoteHmsView = getRemoteHmsView();
        // Runs before any local change, so a rejected test image leaves the group untouched.
        ensureNoTestImageExists(remoteHmsView);
      }
      enableSourceVmMethods();
      String msg;
      // The recovering status is checked only when the remote side is involved and the caller has
      // not asked to skip status checks.
      if ((!destroy) && (!skipStatusCheck) && (Group.Status.recovering.equals(group.getEntity().getGroupStatus())))
      {
        msg = "There is an ongoing recovery for replication '" + group.getEntity().getName() + "' ('" + group._getRef().getValue() + "').";
        
        log.error(msg);
        OngoingRecoveryFault fault = new OngoingRecoveryFault(null, group.getEntity().getName(), group._getRef().getValue());
        fault.setMessage(msg);
        throw fault;
      }
      // Monitoring and HBR replication are stopped only if the group is being destroyed or is
      // configured, is not already recovered and is still attached to its source VMs.
      if (((destroy) || (group.isConfigured())) && 
        (!Group.Status.recovered.equals(group.getEntity().getGroupStatus())) && 
        (!group.getEntity().isDetachedFromSourceVms())) {
        try
        {
          group.stopVmMonitoring();
        }
        catch (Exception e)
        {
          log.warn("Stopping VM property monitoring for group with MOID '" + group._getRef().getValue() + "' failed.", e);
        }
        try
        {
          group.disableReplication(useUserView);
        }
        catch (Exception e)
        {
          // A NoPermission cause is the one failure that aborts: monitoring is restarted first so
          // the group is left as it was; any other failure is logged and stopping continues.
          if (((e instanceof ExecutionException)) && ((((ExecutionException)e).getCause() instanceof NoPermission)))
          {
            group.startVmMonitoring();
            throw e;
          }
          log.warn("Disabling replication in HBR Manager failed. Continuing with stopping replication.", e);
        }
      }
      Long secondaryGroupVersion = null;
      // In destroy mode no remote view exists, so the task result stays null.
      if (!destroy) {
        secondaryGroupVersion = destroySecondaryVcReplicationGroup(remoteHmsView);
      }
      // Events are posted before remove so the repository lookup in postGroupRemovedEvent still
      // finds the entity.
      postGroupRemovedEvent(group._getRef().getValue());
      group.remove();
      task.setStateSuccess(secondaryGroupVersion);
      log.info("Replication stopped successfully. Group moid:" + group._getRef().getValue());
    }
    finally
    {
      if (internalLocking) {
        lockManager.release(lockToken);
      }
    }
  }
  
  private void ensureNoTestImageExists(HmsServerView remoteHmsView)
    throws HmsMethodFault
  {
    ManagedObjectReference secondaryGroupRef = GroupMoRef.toRemoteRef(group._getRef());
    GroupImage image = remoteHmsView.getReplicaManager().getGroupImage(secondaryGroupRef);
    // Only an image flagged as a test bubble counts; a null image means no remote image and
    // passes.
    if ((image != null) && (image.isIsTestBubbleImage())) {
      if (rejectOnTestImage)
      {
        log.error("Found test image: {}", image);
        throw new AlreadyTestRecoveredFault(null, group.getEntity().getName(), group._getRef().getValue());
      }
      log.warn("Found test image: {}", image);
    }
  }
  
  private void enableSourceVmMethods()
  {
    String sourceHmsId = hmsConfigService.getProperty("hms-extension-key");
    // Expects at least one VM entity; the first VM's reference identifies the source VM whose
    // methods are re-enabled for this server's extension key.
    ManagedObjectReference vmMoRef = ((VirtualMachineEntity)group.getVmEntities().get(0)).getInfo().getVm();
    serverRegistry.getAdminVcGateway().getVcAuthorizationService().enableEntityMethods(vmMoRef, sourceHmsId);
  }
  
  @Transactional
  private void postGroupRemovedEvent(String moValue)
    throws Exception
  {
    postGroupRemovedEventBody(this, moValue);
  }
  
  // Body of postGroupRemovedEvent, also run by the transaction advice closure.
  static final void postGroupRemovedEventBody(PrimaryStopJob job, String moValue)
  {
    PrimaryGroupEntity entity = job.primaryGroupRepository.find(moValue);
    // Group IDs that GroupMoRef classifies as robo groups skip the event addressed with the local
    // server GUID; the event for the destination site is always posted.
    if (!GroupMoRef.isRoboGroupId(moValue)) {
      job.eventService.logEvent(new GroupRemovedEvent(moValue, EventSourceTypes.PrimaryGroupEntity.name(), Long.valueOf(entity.updateAggregateVersion()), job.localHmsServerGuid, ((VirtualMachineEntity)job.group.getVmEntities().get(0)).getVcVmMoId(), entity.isRpoViolation()));
    }
    // updateAggregateVersion is called again here, so each event carries the value returned by its
    // own call.
    job.eventService.logEvent(new GroupRemovedEvent(moValue, EventSourceTypes.PrimaryGroupEntity.name(), Long.valueOf(entity.updateAggregateVersion()), entity.getDestinationSite().getUuid().toString(), entity.getEventPartitionId(), ((VirtualMachineEntity)job.group.getVmEntities().get(0)).getVcVmMoId(), entity.isRpoViolation()));
  }
  
  private HmsServerView getRemoteHmsView()
    throws Exception
  {
    HmsServerView hmsView = null;
    HmsServer remoteSite = serverRegistry.getHmsServer(group.getDestinationSiteUuid());
    // The user view acts as the calling user; otherwise the administrative view of the destination
    // site is used.
    if (useUserView) {
      hmsView = remoteSite.getUserView();
    } else {
      hmsView = (HmsServerView)remoteSite.getAdminView();
    }
    return hmsView;
  }
  
  private Long destroySecondaryVcReplicationGroup(HmsServerView hmsView)
    throws Exception
  {
    Group remoteGroup = (Group)hmsView.createStub(Group.class, GroupMoRef.toRemoteRef(group._getRef()));
    ManagedObjectReference destroyTask = null;
    try
    {
      Boolean preserveReplicaDisksLocal = null;
      // The flag is sent as null unless preservation is requested, and a request is refused
      // outright when the capabilities say it is unsupported.
      if (preserveReplicaDisks)
      {
        ReplicationCapabilities capabilities = group.getReplicationCapabilities();
        if (!capabilities.isSupportsPreserveReplicaDisksOnUnconfigure()) {
          throw new HmsRuntimeFault("Preserve of replica disks is not supported on this or remote site");
        }
        preserveReplicaDisksLocal = Boolean.valueOf(true);
      }
      destroyTask = remoteGroup.destroy(preserveReplicaDisksLocal);
      // Blocks until the remote destroy task finishes; an error state rethrows the task's own
      // fault, and success yields the task result as a Long version.
      TaskInfo taskInfo = VimTaskMonitor.waitForTask((Task)hmsView.createStub(Task.class, destroyTask));
      if (taskInfo.getState() == TaskInfo.State.error) {
        throw taskInfo.getError();
      }
      return (Long)taskInfo.getResult();
    }
    catch (ExecutionException ex)
    {
      // A ManagedObjectNotFound cause means the remote group is already gone; null is returned and
      // stopping continues.
      if ((ex.getCause() instanceof ManagedObjectNotFound)) {
        return null;
      }
      throw ex;
    }
  }
  
  private void checkPrivileges()
    throws InterruptedException, ExecutionException
  {
    List<? extends VirtualMachineEntity> vmEntities = group.getVmEntities();
    // A null VM list skips the check entirely; an empty list also passes, since the loop never
    // runs.
    if (vmEntities == null) {
      return;
    }
    for (VirtualMachineEntity vmEntity : vmEntities)
    {
      ManagedObjectReference vmRef = new LocalVcMoRef(VirtualMachine.class, vmEntity.getVcVmMoId());
      try
      {
        // Each VM must grant the VirtualMachine.Hbr.ConfigureReplication privilege to the caller's
        // session; the first failure aborts the job.
        sessionService.checkPrivilege(vcServerView, vcServerView.getSessionId(), vmRef, new String[] { "VirtualMachine.Hbr.ConfigureReplication" });
      }
      catch (ExecutionException ex)
      {
        // Only a VM that no longer exists is tolerated; any other failure, such as missing
        // privileges, is rethrown.
        if (!(ex.getCause() instanceof ManagedObjectNotFound)) {
          throw ex;
        }
        log.warn("VM '" + vmRef + "' removed. Continue with unconfiguration of group '" + group._getRef() + "'.");
      }
    }
  }
  
  protected String getTaskInfo()
  {
    // Appends the group MOID and every flag to the base task description.
    return super.getTaskInfo() + "; groupMoId: " + group._getRef().getValue() + "; destroy:" + destroy + "; internalLocking: " + internalLocking + "; useUserView: " + useUserView + "; skipStatusCheck: " + skipStatusCheck + "; preserveReplicaDisks: " + preserveReplicaDisks;
  }
}
