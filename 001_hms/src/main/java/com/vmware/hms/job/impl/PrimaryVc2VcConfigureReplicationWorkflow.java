/*
 * Configures vc2vc replication from the primary side against a remote HMS server. checkRemoteSite
 * first resolves destinationSiteUuid, which the lazy remote view, spec validation and entity
 * building all depend on, and may fetch the target HBR server info. createRemoteGroup asks the
 * remote replica manager to create the group and records the secondary group reference and stub
 * before waiting on the remote task. It turns connection failures and an errored task into thrown
 * exceptions. Validation is skipped for reverse replication; otherwise the spec is checked and the
 * first VM's datastores must not be disabled.
 */
package com.vmware.hms.job.impl;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.fault.HmsConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * Workflow for vc2vc configure replication
 *
 */

@Configurable
public class PrimaryVc2VcConfigureReplicationWorkflow
      extends PrimaryEncryptedConfigureReplicationWorkflow<Group.VcReplicationSpec, HmsServer> {

   @Autowired
   private HmsServerRepository hmsServerRepository;

   /**
    * Filled on first use by getRemoteHmsView and reused afterwards; it is the admin or the user
    * view, depending on useAdminViews.
    */
   private HmsServerView remoteHmsView;

   /**
    * Passed on to both spec validation and primary entity building.
    */
   private boolean optimizeReprotect;

   /**
    * When true, validateGroupSpec performs no checks at all.
    */
   private final boolean reverseReplication;

   public PrimaryVc2VcConfigureReplicationWorkflow(Group.VcReplicationSpec spec, String groupMoId,
         ManagedObjectReference destinationSite, boolean useAdminViews, boolean optimizeReprotect,
         boolean reverseReplication) {
      super(spec, groupMoId, destinationSite, useAdminViews);
      this.optimizeReprotect = optimizeReprotect;
      this.reverseReplication = reverseReplication;
   }

   @Override
   protected VirtualMachine.VmSpec[] getVmSpecVms() {
      // Used by the base vmCryptSetup when it fills disk encryption keys.
      return spec.getVms();
   }

   @Override
   protected void createRemoteGroup(PrimaryGroupImpl primaryGroup, long currentPrimaryGroupVersion) throws Exception {
      log.info("Calling remote HMS to create replication group");

      // The VM encryption key is added to the id specs only if vmCryptSetup found the VM
      // encrypted.
      Group.IdSpec[] idSpecs = loadIdSpecs(primaryGroup);
      if (isVmEncrypted) {
         vmCryptConfigurer.populateIdSpecVmEncryptionKey(idSpecs, useAdminViews);
      }

      ReplicaManager remoteReplicaManager = getRemoteHmsView().getReplicaManager();
      // The local site UUID is sent so the remote HMS can tell which primary site owns the group.
      String thisSiteUUID = serverRegistry.getThisServer().getSiteUuid()
            .toString();

      TaskInfo taskInfo = null;

      try {
         ManagedObjectReference remoteTaskRef = remoteReplicaManager.createGroup(thisSiteUUID, spec, idSpecs,
               secondaryGroupInitialVersion, currentPrimaryGroupVersion, null);

         Task remoteTask = getRemoteHmsView().createStub(Task.class, remoteTaskRef);
         // The group reference is read from the task's entity before waiting, so the base cleanup
         // has a stub to send an error state to even if the task fails.
         secondaryGroupRef = remoteTask.getInfo().getEntity();

         // Not a ConnectionException, so this fault leaves the method unchanged rather than being
         // wrapped below.
         if (secondaryGroupRef == null) {
            throw new HmsRuntimeFault("Secondary group not set in taskInfo.entity.");
         }

         secondaryGroup = getRemoteHmsView().createStub(Group.class, secondaryGroupRef);

         taskInfo = VimTaskMonitor.waitForTask(remoteTask);
      } catch (ConnectionException e) {
         log.error("Failed to connect to remote site: " + e.getMessage(), e);
         Exception cause = FaultFactory.unpackFault(e);

         HmsConnectionFault fault = new HmsConnectionFault();
         fault.setFaultCause(cause);
         fault.setOriginalMessage(e.getMessage());

         // A failed server lookup is only logged, so the connection fault is still thrown, just
         // without address and port.
         try {
            com.vmware.hms.net.HmsServer hms = serverRegistry.getHmsServer(destinationSiteUuid);
            fault.setAddress(hms.getAddress());
            fault.setPort(hms.getPort());
         } catch (Exception i) {
            log.error("Failed to getHmsServer info: " + i.getMessage(), i);
         }
         throw fault;
      }

      // taskInfo is non-null here because every caught failure rethrows. An errored task throws
      // its own error, or a generic HmsException if it carries none; any other final state returns
      // normally.
      if (taskInfo.getState() == TaskInfo.State.error) {
         Exception ex = taskInfo.getError();
         if (ex == null) {
            ex = new HmsException("Failed remote replication configuration");
         }
         log.error("Failed remote replication configuration", ex);
         throw ex;
      }
   }

   @Override
   protected HbrServer.ExtendedInfo checkRemoteSite()
         throws HmsServerNotRegistered, InterruptedException, ExecutionException {
      // Must run before getRemoteHmsView, validateGroupSpec and buildPrimaryGroupEntity, which all
      // read destinationSiteUuid.
      destinationSiteUuid = getRemoteSiteUuid(destinationSite);

      HmsServerView remoteHmmsView = getRemoteHmsView();

      ManagedObjectReference hbrServerRef = spec.getSettings().getTargetHbrServer();
      HbrServer.ExtendedInfo info = null;
      // With no target HBR server in the settings the result is null; a named server that returns
      // no info fails with IllegalStateException.
      if (hbrServerRef != null) {
         HbrServer remoteHbrServer = remoteHmmsView.createStub(HbrServer.class, hbrServerRef);
         info = remoteHbrServer.getInfo();
         if (info == null) {
            throw new IllegalStateException("No remote hbr server " + hbrServerRef + " info");
         }
      }

      return info;
   }

   @Override
   protected void validateGroupSpec() throws HmsException {
      if (!reverseReplication) {
         // The spec is validated against the resolved destination site before the datastore check;
         // either can throw and stop the workflow.
         groupSpecValidator.validateConfigSpec(destinationSiteUuid, spec, useAdminViews, optimizeReprotect);
         validateVmDatastores();
      }
   }

   @Override
   protected PrimaryGroupEntity buildPrimaryGroupEntity() throws Exception {
      // The entity takes the resolved destination site UUID and the event partition id, which is
      // null for this class's constructor.
      PrimaryGroupEntity result = groupSpecToGroupEntityBuilder.buildEntity(groupMoId, spec, useAdminViews,
            primaryGroupInitialVersion, eventPartitionId, destinationSiteUuid, optimizeReprotect);
      return result;
   }

   private HmsServerView getRemoteHmsView()
         throws HmsServerNotRegistered, InterruptedException, ExecutionException {
      // After the first call the cached view is returned even if destinationSiteUuid has changed
      // since.
      if (remoteHmsView != null) {
         return remoteHmsView;
      }

      com.vmware.hms.net.HmsServer hms = serverRegistry.getHmsServer(destinationSiteUuid);
      // The admin view needs a cast to HmsServerView; the user view is returned as is.
      remoteHmsView = useAdminViews ? (HmsServerView) hms.getAdminView() : hms.getUserView();
      return remoteHmsView;
   }

   @Override
   protected Class<HmsServer> getRemoteSiteType() {
      return HmsServer.class;
   }

   @Override
   @Transactional(readOnly = true)
   protected HmsServerEntity findRemotePeerEntity(String id) {
      // Runs in a read-only transaction and returns whatever the repository finds for the id.
      return hmsServerRepository.find(id);
   }

   @Override
   protected String getTaskInfo() {
      // Extends the base description, e.g. "...; optimizeReprotect: true; reverseReplication:
      // false".
      return new StringBuilder(super.getTaskInfo()).append("; optimizeReprotect: ").append(optimizeReprotect)
            .append("; reverseReplication: ").append(reverseReplication).toString();
   }

   private void validateVmDatastores() throws HmsException {
      // Only the first VM spec is checked. A null or empty set of disabled datastores passes; any
      // entry logs and throws HmsException naming the VM and the datastores.
      VirtualMachine.VcReplicationVmSpec vmSpec = spec.getVms()[0];
      Set<String> vmDatastoreMoIds = groupSpecValidator.getDisabledVmDatastoresMoIds(vmSpec);
      if (vmDatastoreMoIds != null && vmDatastoreMoIds.size() > 0) {
         String faultMsg = "Failed to configure replication for vm '" + vmSpec.getVm()
               + "' due to disabled datastore(s) '" + vmDatastoreMoIds + "'";

         log.error(faultMsg);

         throw new HmsException(faultMsg);
      }
   }

   // Body of findRemotePeerEntity, run inside the transaction by the around-advice closure
   static final HmsServerEntity findRemotePeerEntityBody(PrimaryVc2VcConfigureReplicationWorkflow workflow,
         String id) {
      // Reads through the given workflow's repository, doing the same lookup as
      // findRemotePeerEntity itself.
      return workflow.hmsServerRepository.find(id);
   }
}
