/*
 * Moves a primary replication group to a different VR (HBR) server and decides whether the
 * secondary side must follow. getChangedSpec writes the requested server `hbr` into the stored
 * group spec. reconfigurePrimary checks that replication is enabled and that the target server's
 * traffic address differs from the database record, and only then runs a sync task and waits for
 * it. isUpdateOnSecondaryNeeded compares the requested server and scale-out flag with the current
 * state. The methods share the inherited `group`, `remoteGroup` and `remoteHms`, and
 * isUpdateOnSecondaryNeeded calls setup() before it uses them.
 */
package com.vmware.hms.replication.reconfigure.hbr;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.replication.ReplicationPort;
import com.vmware.hms.replication.reconfigure.BasePrimaryReconfigureWorkflow;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.ReconfigureReplicationFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class PrimaryReconfigureHbrWorkflow extends BasePrimaryReconfigureWorkflow {

   /**
    * Requested target VR server; null means no server was requested, which
    * isUpdateOnSecondaryNeeded treats as a change to scale-out only.
    */
   protected ManagedObjectReference hbr;

   /**
    * Requested scale-out status, compared with the group entity's current flag in
    * isUpdateOnSecondaryNeeded.
    */
   private final boolean scaleOut;

   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

   /**
    * Instantiates new instance.
    * 
    * @param groupMoId
    *           primary group MOID
    * @param name
    *           group name
    * @param hbr
    *           target VR server MOID
    * @param scaleOut
    *           target scale-out status
    * @param useAdminViews
    *           whether to use admin views to access this vCenter
    */
   public PrimaryReconfigureHbrWorkflow(String groupMoId, String name, ManagedObjectReference hbr, boolean scaleOut,
         boolean useAdminViews) {
      // String.valueOf turns a null `hbr` into the text "null", so building a scale-out-only
      // workflow does not fail here.
      super(groupMoId, name, useAdminViews, "HBR", String.valueOf(hbr), LoggerFactory
            .getLogger("hms.job.PrimaryReconfigureHbrWorkflow"));
      this.hbr = hbr;
      this.scaleOut = scaleOut;
   }

   @Transactional
   @Override
   protected Group.VcReplicationSpec getChangedSpec() {
      // Loads the persisted spec and overwrites only the target server, so every other setting
      // carries over unchanged into the reconfiguration.
      PrimaryGroupEntity groupEntity = primaryGroupRepository.find(groupMoId);
      Group.VcReplicationSpec spec = groupEntity.getSpec();
      spec.getSettings().setTargetHbrServer(hbr);
      return spec;
   }

   @Override
   protected void reconfigurePrimary() throws Exception {
      // Control path: check replication on the local HBR manager, compare the remote target
      // server's info with the database, then sync only if both checks pass.
      HbrManager hbrManager = getHbrManager();

      // Get HBR Server's Info
      HbrServer server = remoteHms.createStub(HbrServer.class, getTargetHbrServer());
      // The info comes from the server currently configured on the remote group (see
      // getTargetHbrServer), not directly from `hbr`.
      HbrServer.ExtendedInfo hbrInfo = server.getInfo();

      // Short-circuit order matters, because the database comparison and sync are skipped for
      // groups without replication enabled; a null LWD encryption flag counts as false.
      if (checkReplicationEnabled(hbrManager) && isSyncNeeded(hbrInfo)) {
         syncHbrConfig(hbr, Boolean.TRUE.equals(getChangedSpec().getSettings().getLwdEncryptionEnabled()));
      }
   }

   private boolean checkReplicationEnabled(HbrManager hbrManager) throws ExecutionException {
      // Only the first VM of the group is probed, and its result stands for the whole group.
      ManagedObjectReference vimVm = group.getEntity().getVirtualMachines().get(0).getInfo().getVm();
      try {
         hbrManager.retrieveReplicationConfig(vimVm);
      } catch (ReplicationVmConfigFault e) {
         // valueOf throws IllegalArgumentException for a reason string that is not a known
         // constant, and that exception leaves this catch block unwrapped.
         ReplicationVmConfigFault.ReasonForFault rff = ReplicationVmConfigFault.ReasonForFault.valueOf(e.getReason());
         if (Objects.equals(ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled, rff)) {
            return false;
         }
         // Any fault reason other than replicationNotEnabled is a real failure and is wrapped for
         // the caller.
         throw new ExecutionException(e);
      } catch (Exception e) {
         throw new ExecutionException(e);
      }
      return true;
   }

   /**
    * Returns TRUE if info of new HBR server requires a sync of its configuration to DB.
    * 
    * @param hbrInfo
    *           info of new HBR server
    * @return TRUE if new HBR server info requires to be synced to DB
    */
   @Transactional(readOnly = true)
   private boolean isSyncNeeded(HbrServer.Info hbrInfo) throws NumberFormatException, NotInitializedException {
      // The address is resolved here so the check below can compare both the raw address and the
      // resolved one with the stored record.
      String newResolvedReplicationTrafficAddress = InetUtil.resolveAddress(hbrInfo.getReplicationTrafficAddress());

      HbrServerInfoEntity hbrServerInfoEntity = hbrServerInfoRepository.find(hbrInfo.getUuid());
      Integer oldPortInt = (hbrServerInfoEntity != null) ? hbrServerInfoEntity.getReplTrafficPort() : null;
      // A missing stored port becomes INVALID, while a missing reported port becomes the default
      // traffic port. For example, a server reporting null compares as DEFAULT_TRAFFIC.port()
      // against whatever was stored.
      int oldPort = (oldPortInt != null) ? oldPortInt : ReplicationPort.INVALID.port();
      int newSpecifiedPort = (hbrInfo.getReplicationTrafficPort() != null) ? hbrInfo.getReplicationTrafficPort()
            : ReplicationPort.INVALID.port();
      int newPort =
            newSpecifiedPort == ReplicationPort.INVALID.port() ? ReplicationPort.DEFAULT_TRAFFIC.port()
                  : newSpecifiedPort;

      // Should match both 'replicationTrafficAddress' (returned by HBR server API)
      // and 'resolvedReplicationTrafficAddress' (resolved by HMS, not done by HBR server API)
      if (hbrServerInfoEntity != null
            && Objects.equals(hbrServerInfoEntity.getReplTrafficAddress(), hbrInfo.getReplicationTrafficAddress())
            && newPort == oldPort
            && Objects.equals(hbrServerInfoEntity.getResolvedReplicationTrafficAddress(),
                  newResolvedReplicationTrafficAddress)) {
         // No sync is done only when a stored record exists and the address, port and resolved
         // address all match; a server with no record always needs a sync.
         return false;
      } else {
         String message =
               "Replication traffic address for VR server " + hbrInfo.getUuid() + " needs update - new address is '"
                     + hbrInfo.getReplicationTrafficAddress() + ":" + newPort + "'";
         // The resolved address is added to the log line only when resolution changed the text.
         if (!Objects.equals(newResolvedReplicationTrafficAddress, hbrInfo.getReplicationTrafficAddress())) {
            message = message + " (resolved as " + newResolvedReplicationTrafficAddress + ")";
         }
         message = message + ".";
         log.info(message);
         return true;
      }
   }

   /**
    * Synchs local VC's HBR server configuration from remote VC to local VC. 
    *
    * @param newHbrServer
    *           MOID of the new VR server
    * @param useLwdEncryption new LWD encryption
    * @throws ExecutionException
    *            any other fault
    * @throws HmsMethodFault
    *            any other fault
    * @throws ReplicationVmConfigFault
    *            any other fault
    */
   protected void syncHbrConfig(ManagedObjectReference newHbrServer, boolean useLwdEncryption)
         throws NumberFormatException, NotInitializedException, InterruptedException, ExecutionException,
         HmsMethodFault, ReplicationVmConfigFault {

      // The task is persisted as queued before it is handed to the group, and waitForTask then
      // blocks until the task reaches a final state.
      HmsTask taskMoveTo = makeTask(TaskInfo.State.queued);
      group.syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilterWithTask(taskMoveTo, useLwdEncryption);

      // Wait for the task to complete (move to target VR server)
      TaskInfo moveTaskInfo = VimTaskMonitor.waitForTask(taskMoveTo);

      String stateMoveTo = moveTaskInfo.getState().name();
      Exception errorMoveTo = moveTaskInfo.getError();
      // On a non-success state, a ReplicationVmConfigFault carried as the cause of an
      // HmsMethodFault is rethrown as is, so callers can catch it by type. Every other error
      // becomes a ReconfigureReplicationFault.
      if (!Objects.equals(TaskInfo.State.success.name(), stateMoveTo)) {
         if (errorMoveTo instanceof HmsMethodFault) {
            HmsMethodFault hmsFault = (HmsMethodFault) errorMoveTo;
            if (hmsFault.getFaultCause() instanceof ReplicationVmConfigFault) {
               throw (ReplicationVmConfigFault) hmsFault.getFaultCause();
            }
         }
         String message =
               "Reconfiguration for replication group '" + groupName + "' (managed object ID: '" + groupMoId
                     + "') failed.";
         log.error(message, errorMoveTo);
         Exception cause = FaultFactory.unpackFault(errorMoveTo);
         // unpackFault may return null, and the fault message is then empty rather than null.
         String causeMessage = (cause == null) ? "" : cause.getMessage();
         ReconfigureReplicationFault fault = new ReconfigureReplicationFault(causeMessage, groupName, groupMoId);
         fault.setMessage(message);
         fault.setFaultCause(cause);
         // Pass root-cause
         throw fault;
      }
      log.debug("Group " + groupMoId + " moved to HBR " + newHbrServer);
   }

   /**
    * @return the target HBR server of the remote group
    * @throws NumberFormatException
    *            any other fault
    * @throws NotInitializedException
    *            any other fault
    */
   private ManagedObjectReference getTargetHbrServer() throws NumberFormatException, NotInitializedException {
      log.trace("Getting target VR Server for group " + groupMoId + " ... ");
      // Reads the target VR server from the remote group's current settings, which may be null
      // when none is assigned.
      return remoteGroup.getInfo().getSettings().getTargetHbrServer();
   }

   /**
    * Makes a task for the particular operation.
    * 
    * @param state
    *           initial state to persist
    * @return the persisted task
    */
   protected HmsTask makeTask(TaskInfo.State state) {
      HmsTask task = new HmsTask();
      task.setTaskTypeId("MoveToVrServerTask");
      task.setQueuedTime(Calendar.getInstance());
      task.setState(state);
      // Persisting before the task is returned gives the sync task a stored record to update.
      task.persist();
      return task;
   }

   /**
    * Checks whether the Secondary should update its HBR server ID.
    *
    * @return TRUE iff it does.
    * @throws HmsException
    *            any other fault
    * @throws ExecutionException
    *            any other fault
    * @throws HmsServerNotRegistered
    *            any other fault
    * @throws InterruptedException
    *            any other fault
    */
   @Transactional(readOnly = true)
   public boolean isUpdateOnSecondaryNeeded() throws HmsException, ExecutionException, HmsServerNotRegistered,
         InterruptedException {
      // setup() must run first because the group, remote group and HBR manager lookups below
      // depend on it.
      setup();
      ManagedObjectReference newHbrServer = hbr;

      // Replication enabled and a new VR server requested?
      if (checkReplicationEnabled(getHbrManager()) && newHbrServer != null) {
         ManagedObjectReference oldHbrServer = getTargetHbrServer();

         log.info("Group " + groupMoId + " is about to change its VR Server from " + oldHbrServer + " to "
               + newHbrServer);

         String newHbrServerValue = newHbrServer.getValue();
         String oldHbrServerValue = (oldHbrServer != null) ? oldHbrServer.getValue() : null;

         return !StringUtil.equalStrings(newHbrServerValue, oldHbrServerValue);
      }

      // No VR server requested: update on change in scale-out status, or when scale-out has no target VR server yet
      if (newHbrServer == null && (!Objects.equals(scaleOut, group.getEntity().isScaleOut())
            || scaleOut && getTargetHbrServer() == null)) {
         return true;
      }
      return false;
   }

   /**
    * @return the local HBR manager
    * @throws HmsException
    *            any other fault
    */
   private HbrManager getHbrManager() throws HmsException {
      // The lookup always targets the local vCenter view, using admin views when `useAdminViews`
      // is set.
      return ConfigHelper.getLocalVcView(serverRegistry, useAdminViews).getHbrManager();
   }
}
