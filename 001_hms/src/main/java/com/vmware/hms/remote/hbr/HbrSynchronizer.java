/*
 * Keeps the local HMS database and a VR (HBR) server consistent, and makes sure VC marks external
 * VR server VMs as managed by the HMS extension. syncHbrServer reads the server's groups from the
 * database and its replication groups over its admin view, and compares the two sets. Groups found
 * only on the server are erased there under a per-group lock, unless the database ties the group
 * to this server. Groups found only in the database cause an out-of-sync event in VC.
 * eraseHbrGroup is shared with cleanupHbrGroups, which erases every group on a server. init runs
 * the managed-by tagging pass and only logs any failure.
 */
package com.vmware.hms.remote.hbr;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsException;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.ConfigureHbrReplicationException;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimGuestInfoChannel;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationConfig;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class is responsible for synchronizing HMS database with HBR server's.
 */
public class HbrSynchronizer {

   private final ServerRegistryHms hmsServerRegistry;
   private final ExecutorService vlsiClientThreadPool;
   private final HttpConfiguration httpConfiguration;
   private final ChangeMonitor changeMonitor;
   /**
    * Used as the managed-by extension key when tagging VMs and when asking VC which entities are
    * already tagged; the constructor does not check it.
    */
   private final String hmsExtensionKey;
   /**
    * The four autowired collaborators are injected after the constructor has run, so only the
    * methods called after wiring may use them.
    */
   @Autowired
   private HbrServerRepository      hbrServerRepository;
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private EmbeddedHbrHelper        embeddedHbrHelper;
   @Autowired
   private LocksManager             lockManager;
   /**
    * Guest info keys used by HMS and HBR for thumbprint exchange.
    */
   public static final String hbrSrvThumbprintKey = "hbr.hbrsrv-thumbprint";
   public static final String HBR_SRV_CERT_KEY = "hbr.hbrsrv-cert";
   public static final String hbrSrvManagementIp = "hbr.ip-for-hms";
   private static final String hbrSrvRevokeKey = "hbr.hbrsrv-certificate-revoked";
   public static final String hmsThumbprintKey = "hbr.hms-thumbprint";
   /**
    * A single named logger, shared by the instance methods and the static helpers.
    */
   public static final Logger logger = LoggerFactory.getLogger("hms.remote.hbr");

   /**
    * Constructs HBR synchronizer.
    *
    * @param hmsServerRegistry server registry for ability to reach HMS and VR server objects.
    * @param vlsiClientThreadPool thread pool required for creating new VLSI clients for VR servers.
    * @param httpConfigurationFactory factory creating the HTTP configuration for communication with HBR servers.
    * @param changeMonitor change monitor to persist and get notifications for VC changes.
    * @param hmsExtensionKey HMS extension key.
    */
   public HbrSynchronizer(ServerRegistryHms hmsServerRegistry,
                          ExecutorService vlsiClientThreadPool,
                          HttpConfigurationFactory httpConfigurationFactory,
                          ChangeMonitor changeMonitor,
                          String hmsExtensionKey)
   {
      // Every check is collected first, then logged and thrown together, so one failure reports
      // all null arguments at once rather than only the first.
      final ArgumentChecker ac = new ArgumentChecker();
      ac.addCheck(hmsServerRegistry != null, "hmsServerRegistry cannot be null.");
      ac.addCheck(vlsiClientThreadPool != null, "vlsiClientThreadPool cannot be null.");
      ac.addCheck(httpConfigurationFactory != null, "httpConfigurationFactory cannot be null.");
      ac.addCheck(changeMonitor != null, "changeMonitor cannot be null.");
      ac.checkAndLog(logger, Level.ERROR);
      ac.checkAndThrow();

      this.hmsServerRegistry = hmsServerRegistry;
      this.vlsiClientThreadPool = vlsiClientThreadPool;
      // The HTTP configuration is created once here and kept for the object's whole lifetime.
      this.httpConfiguration = httpConfigurationFactory.createHttpConfiguration();
      this.changeMonitor = changeMonitor;
      this.hmsExtensionKey = hmsExtensionKey;
   }

   /**
    * Loads a VR server entity in a read-only transaction; the woven advice runs this body inside
    * it.
    */
   @Transactional(readOnly = true)
   private HbrServerEntity findHbrServerEntityByUuidTx(UUID hbrServerUuid) {
      HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
      // Calling size() loads the lazy group collection while the transaction is still open, so
      // syncHbrServer can walk getConfiguredGroups afterwards; if findByUuid finds nothing, this
      // throws and syncHbrServer returns false.
      hbrServerEntity.getConfiguredGroups().size();
      return hbrServerEntity;
   }

   /**
    * Looks up a secondary group by MoID in a read-only transaction; it returns null when no such
    * row exists, a case syncHbrServer handles explicitly.
    */
   @Transactional(readOnly = true)
   private SecondaryGroupEntity getGroupEntity(String groupMoid) {
      return secondaryGroupRepository.find(groupMoid);
   }

   /**
    * Method tries to sync hms group with hbr groups.
    * @param hbrServerUuid server to sync.
    * @param hmsThumbprint HMS SSL certificate thumprint.
    * @return if sync was successful.
    * @throws InterruptedException
    * @throws ExecutionException
    */
   public boolean syncHbrServer(UUID hbrServerUuid, String hmsThumbprint)
      throws ExecutionException, InterruptedException
   {
      // Any exception from here to the end of the outer try is logged and turns into a false
      // result instead of being thrown.
      logger.info(String.format("Syncing VR server with UUID '%1$s' to the local HMS server",
            hbrServerUuid.toString()));
      boolean hbrSyncedSuccessfully = false;
      try {
         final HbrServerEntity hbrServerEntity = findHbrServerEntityByUuidTx(hbrServerUuid);
         logger.info(String.format("Name of VR Server to-be-synced (UUID '%1$s') is '%2$s'",
               hbrServerUuid.toString(), hbrServerEntity.getServerName()));
         VcServerView vcServerView = (VcServerView) hmsServerRegistry.getLocalVcServer().getAdminView();

         List<SecondaryGroupEntity> hmsGroups = hbrServerEntity.getConfiguredGroups();
         HbrServer hbrServer = hmsServerRegistry.getHbrServer(hbrServerUuid);
         HbrServerView hbrAdminView = (HbrServerView) hbrServer.getAdminView();
         final ReplicationManager replicationManager = hbrAdminView.getReplicationManager();
         // Both sides are indexed by group id: the server's groups by their reference value, the
         // database groups by getHbrServerGroupId. The set comparisons below rely on those two ids
         // matching.
         final ManagedObjectReference[] returnedGroupRefs = replicationManager.getReplicationGroups();
         final ManagedObjectReference[] hbrGroupRefs =
               returnedGroupRefs != null ? returnedGroupRefs : new ManagedObjectReference[0];
         final Map<String, ReplicationGroup> hbrGroupsMap =
               new HashMap<>(hbrGroupRefs.length);
         final Map<String, GroupEntity> hmsGroupsMap = new HashMap<>();

         // For example, with server groups {g1, g2} and database groups {g2, g3}: g2 is only
         // logged, g1 goes through the lock and lookup below, and g3 leads to an out-of-sync
         // event.
         for (ManagedObjectReference hbrGroupRef : hbrGroupRefs) {
            ReplicationGroup hbrGroup = hbrAdminView.createStub(ReplicationGroup.class, hbrGroupRef);
            hbrGroupsMap.put(hbrGroupRef.getValue(), hbrGroup);
         }

         for (SecondaryGroupEntity hmsGroup : hmsGroups) {
            hmsGroupsMap.put(hmsGroup.getHbrServerGroupId(), hmsGroup);
         }

         // Each server group is handled in its own try block, so a failure on one group posts an
         // event and the loop moves on to the rest.
         for (String hbrGroupId : hbrGroupsMap.keySet()) {
            try {
               final ReplicationGroup hbrGroup = hbrGroupsMap.get(hbrGroupId);
               if (hmsGroupsMap.containsKey(hbrGroupId)) {
                  logger.debug("Group exists in both VRMS and VRS");
               } else {
                  final String groupId = hbrGroup.getId();
                  // The lock keyed by the group id is held across both the database lookup and the
                  // erase, so other code that takes the same lock cannot change this group's
                  // record in between; the finally block releases it even when erasing fails.
                  final String lockToken = lockManager.lock(groupId);
                  try {
                     SecondaryGroupEntity groupEntity = getGroupEntity(groupId);
                     // The group is erased from the server when no database row exists, when the
                     // row has no VR server, or when the row points to a different VR server's
                     // UUID; it is kept only when the row names this server.
                     if (groupEntity == null
                           || groupEntity.getHbrServer() == null
                           || !hbrServer.getUUID().equals(groupEntity.getHbrServer().getUuid()) ) {
                        eraseHbrGroup(hbrServer, hbrGroup._getRef());
                     }
                  } finally {
                     lockManager.release(lockToken);
                  }
               }
            } catch (Exception e) {
               hbrSyncedSuccessfully = false;
               logger.error(String.format("Error syncing VR Server '%1$s'",
                     hbrServer.getName()), e);

               // Failures are reported through a VC event rather than rethrown, so the remaining
               // groups are still processed.
               postHbrOutOfSyncEvent(hbrServer, vcServerView);
            }
         }

         // One event is posted for each database group that the server lacks, so two such groups
         // post two events.
         for (String hbrGroupId : hmsGroupsMap.keySet()) {
            if (!hbrGroupsMap.containsKey(hbrGroupId)) {
               postHbrOutOfSyncEvent(hbrServer, vcServerView);
            }
         }
         // This line is reached only when the comparison ran without an outer exception; VC is
         // then notified that this VR server changed.
         hbrSyncedSuccessfully = true;
         changeMonitor.onObjectChange(
               new MoRef(com.vmware.vim.binding.hms.remote.HbrServer.class, hbrServerEntity.getMoValue()),
               ChangeRecord.ChangeType.update);
         logger.info(String.format("VR Server '%1$s' synced successfully", hbrServer.getName()));
      } catch (Exception e) {
         logger.error(String.format("Error syncing VR Server with UUID '%1$s'",
                                    hbrServerUuid.toString()), e);

      }
      // The result is false when the entity was missing or a call outside the per-group loop
      // threw.
      return hbrSyncedSuccessfully;
   }

   /**
    * The method is used to set local HMS thumbprint into hbr site.
    *
    * @param hbrSessionManager hbr session manager.
    * @param vmRef reference of the VR server virtual machine.
    * @param hmsThumbprint hms certificate thumbprint.
    * @throws NotInitializedException
    * @throws InterruptedException
    * @throws ExecutionException
    */
   public void setHmsThumbprintInHbr(SessionManager hbrSessionManager,
                                     ManagedObjectReference vmRef,
                                     String hmsThumbprint)
      throws NotInitializedException, InterruptedException, ExecutionException
   {
      logger.info(new StringBuilder("Setting local HMS thumbprint in HBR (VM ")
            .append(vmRef.getValue())
            .append(")")
            .toString());
      // The thumbprint goes to the VR VM through the local VC, not through the VR server
      // connection.
      VcServer localVc = hmsServerRegistry.getLocalVcServer();
      VcServerView adminView = (VcServerView) localVc.getAdminView();
      VirtualMachine vm = adminView.createStub(VirtualMachine.class, vmRef);
      VimGuestInfoChannel backDoor =
            new VimGuestInfoChannel(vm,
                                    ((VcConnectionContext) adminView.getConnectionContext()).
                                          getVmomiClient());
      // The value is written into the VM's guest info under hmsThumbprintKey, using the VC vmomi
      // client.
      backDoor.send(hmsThumbprintKey, hmsThumbprint);
      // Must come after the send: it asks the VR server to re-read its guest info keys so it sees
      // the value just written.
      hbrSessionManager.readGuestInfoKeys();
   }

   /**
    * Sets HMS VM managed-by tag on HBR VM.
    *
    * @param vmRef virtual machine reference.
    * @param vcView VC server view
    * @throws InterruptedException
    * @throws ExecutionException
    */
   public void registerSolutionVm(ManagedObjectReference vmRef,
                                  VcServerView vcView)
      throws InterruptedException, ExecutionException
   {
      // The ConfigSpec carries only managedBy, so the reconfigure sets just the managed-by tag
      // (this extension key, type "hbr") on the VM.
      VirtualMachine vm = vcView.createStub(VirtualMachine.class, vmRef);

      // reconfigure VM
      ConfigSpec spec = new ConfigSpec();
      ManagedByInfo managedBy = new ManagedByInfo();

      managedBy.setExtensionKey(hmsExtensionKey);
      managedBy.setType("hbr");
      spec.setManagedBy(managedBy);

      ManagedObjectReference taskMoRef;
      // A failure to start the task is wrapped in ExecutionException, matching how a task that
      // finishes in error is reported below.
      try {
         taskMoRef = vm.reconfigure(spec);
      } catch (Exception e) {
         throw new ExecutionException(e);
      }

      // Blocks until the VC task finishes; a task ending in the error state is turned into an
      // ExecutionException that carries the task's fault.
      TaskInfo taskInfo = VcTaskMonitor.waitForCompletingTaskInfo(vcView, taskMoRef,
                                                                  "Reconfigure vc + " + vmRef);
      if (taskInfo.getState() == TaskInfo.State.error) {
         throw new ExecutionException(taskInfo.getError());
      }
   }

   /**
    * Removes remaining replication groups and images on HBR side.
    * @param hbrServer to be cleaned up.
    * @throws HmsMethodFault
    */
   public static void cleanupHbrGroups(HbrServer hbrServer)
      throws HmsMethodFault
   {
      // Erases groups in the order the server lists them and stops at the first failure; groups
      // erased before that stay erased.
      logger.info(String.format("Starting replication group cleanup of HbrServer '%1$s'",
                                hbrServer.getName()));

      HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();

      ReplicationManager replicationManager = hbrServerView.getReplicationManager();
      ManagedObjectReference[] groupRefs = replicationManager.getReplicationGroups();

      // A null group list means there is nothing to clean up, and the method only logs start and
      // finish.
      if (groupRefs != null) {
         for (ManagedObjectReference groupRef : groupRefs) {
            String groupRefValue = groupRef.getValue();
            try {
               eraseHbrGroup(hbrServer, groupRef);
            } catch (Exception e) {
               logger.error(String.format(
                     "Removal of group '%1$s' on HbrServer '%2$s' failed with: %3$s",
                     groupRefValue.equals("") ? "unknown" : groupRefValue,
                     hbrServer.getName() + "/" + hbrServer.getAddress(),
                     e.getMessage()), e);
               // The original cause is kept inside the HmsMethodFault, whose message names only
               // the server; the failing group appears only in the log line above.
               final HmsMethodFault prepareHbrServerFault =
                     FaultFactory.newHmsFault(
                           String.format(
                                 "Unable to remove existing protection groups and images from VR Server '%1$s'",
                                 hbrServer.getName()),
                           e);
               throw prepareHbrServerFault;
            }
         }
      }

      logger.info(String.format("Finished replication group cleanup of HbrServer '%1$s'",
                                hbrServer.getName()));
   }

   /**
    * Posts an event for HBR server out of sync.
    * @param hbrServer to be reported.
    * @param vcServerView vc adapter to be used.
    * @throws ExecutionException
    * @throws InterruptedException
    */
   private static void postHbrOutOfSyncEvent(
         HbrServer hbrServer,
         VcServerView vcServerView) throws ExecutionException, InterruptedException
   {
      // Callers use this for any mismatch; it logs a warning first, so a lost event still leaves a
      // trace in the log.
      logger.warn("VR Server '" + hbrServer.getName() + "' (address '" +
                  hbrServer.getAddress() + "') is out of sync with HMS, " +
                  "posting event to VC.");
      final HmsEvent event = new HbrOutOfSyncEvent(hbrServer);
      // Only HmsException from posting is swallowed; any other exception still reaches the caller.
      try {
         EventPoster.getInstance()
               .postEvent(vcServerView, event);
      } catch (HmsException ex) {
         logger.warn("Posting VR Server out of sync event for VR '" +
                     hbrServer.getName() + "' (address '" +
                     hbrServer.getAddress() + "') failed", ex);
         //
         // We are swallowing the exception thrown by posting the event.
         // The out of sync event is supplementary thus we should just continue.
         //
      }
   }

   /**
    * Syncs the HBR group RPO and the disks of its VM with the HMS group.
    * @param hbrServer whose groups to sync.
    * @param hbrGroup remote group to sync.
    * @param hmsGroup local group to sync.
    * @param vcServerView core adapter forVC 2 HMS interactions.
    * @throws ExecutionException
    * @throws InterruptedException
    */
   private static void syncGroups(HbrServer hbrServer,
                                  ReplicationGroup hbrGroup,
                                  GroupEntity hmsGroup,
                                  VcServerView vcServerView)
         throws ExecutionException, InterruptedException, HmsException
   {
      logger.info(
            "Syncing HBR group '" + hbrGroup._getRef().getValue() +
                  "' to HMS group '" + hmsGroup.getName() +
                  "' (MoID '" + hmsGroup.getMoValue() + "')");
      // The RPO is synced before the disks, so an RPO update failure leaves the disks untouched.
      syncGroupRpo(hbrServer, hbrGroup, hmsGroup);
      syncVmsDisks(hbrServer, hbrGroup, hmsGroup, vcServerView);
   }

   /**
    * Sets the HBR group RPO to the RPO of the HMS group.
    * @param hbrServer whose groups are to be synced.
    * @param hbrGroup group to be synced.
    * @param hmsGroup hms group corresponding to hbrGroup.
    * @throws HmsException
    */
   private static void syncGroupRpo(HbrServer hbrServer,
                                    ReplicationGroup hbrGroup,
                                    GroupEntity hmsGroup)
         throws HmsException
   {
      // The RPO is compared with the server's current config, and an update task is sent only when
      // the two differ.
      final ReplicationConfig repConfig = hbrGroup.getRepConfig();
      final long hbrGroupRpo = repConfig.getRpo();
      if (hmsGroup.getRpo() != hbrGroupRpo) {
         final int newRpo = (int) hmsGroup.getRpo();
         repConfig.setRpo(newRpo);
         // The fetched config is changed in place and sent back whole, so its other settings keep
         // the values the server returned.
         final ManagedObjectReference hbrTaskRef = hbrGroup.updateRepConfigV2(repConfig);
         try {
            // Waits for the update task; any failure, including a timeout or an error state
            // reported by the monitor, becomes a ConfigureHbrReplicationException.
            HbrTaskMonitor.waitForHbrTask(
                  (HbrServerView) hbrServer.getAdminView(), hbrTaskRef, "Update replication config");
         } catch (Exception e) {
            throw new ConfigureHbrReplicationException("Failed to update HBR replication config", e);
         }
         logger.trace(
               "Updated HBR group '" + hbrGroup._getRef().getValue() + "')." +
                     "' Set group RPO to '" + newRpo + "'");
      }
   }

   /**
    * Removes disks present only in HBR and reports disks removed from HBR only.
    * @param hbrServer whose groups are to be synced.
    * @param hbrGroup hbr group to sync disks.
    * @param hmsGroup hms group to sync disks.
    * @param vcServerView core adapter to interract with VC from HMS.
    * @throws ExecutionException
    * @throws InterruptedException
    */
   private static void syncVmsDisks(HbrServer hbrServer,
                                    ReplicationGroup hbrGroup,
                                    GroupEntity hmsGroup,
                                    VcServerView vcServerView)
         throws ExecutionException, InterruptedException, HmsException
   {
      // Both groups must hold exactly one VM. The asserts fire only when assertions are on, and
      // the explicit checks below enforce the rule in every case with an HmsException.
      HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();
      final List<? extends VirtualMachineEntity> hmsVms = hmsGroup.getVirtualMachines();
      final ManagedObjectReference[] hbrVmRefs = hbrGroup.getVms();
      assert (hmsVms.size() == 1);
      assert (hbrVmRefs.length == 1);

      if (hmsVms.size() != 1) {
         throw new HmsException(String.valueOf(hmsVms.size()) +
                                " VM(s) found in HMS group '" + hmsGroup.getName() +
                                "' (MoId '" + hmsGroup.getMoValue() +
                                "'). In HMS 1.0 exactly 1 VM per group" +
                                " is expected.");
      }
      if (hbrVmRefs.length != 1) {
         throw new HmsException(String.valueOf(hbrVmRefs.length) +
                                " VM(s) found in HBR group '" + hbrGroup._getRef().getValue() +
                                "'. In HMS 1.0 exactly 1 VM per group" +
                                " is expected.");
      }

      VirtualMachineEntity hmsVm = hmsVms.get(0);
      ManagedObjectReference hbrVmRef = hbrVmRefs[0];

      com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm =
            hbrServerView.createStub(com.vmware.vim.binding.hbr.replica.VirtualMachine.class,
                                     hbrVmRef);
      // Server disks are keyed by their ident id and database disks by replicatedDiskId; the two
      // maps are matched on those ids.
      final ManagedObjectReference[] hbrDiskRefs = hbrVm.getDisks();
      final Map<String, ManagedObjectReference> hbrDisksMap =
            new HashMap<>(hbrDiskRefs.length);
      for (ManagedObjectReference hbrDiskRef : hbrDiskRefs) {
         Disk hbrDisk = hbrServerView.createStub(Disk.class, hbrDiskRef);
         final IdentSpec hbrDiskSpec = hbrDisk.getDiskIdent();
         hbrDisksMap.put(hbrDiskSpec.getId(), hbrDisk._getRef());
      }

      final Map<String, DiskEntity> hmsDisksMap = new HashMap<>();
      final List<DiskEntity> hmsVmDisks = hmsVm.getDisks();
      for (DiskEntity hmsDisk : hmsVmDisks) {
         hmsDisksMap.put(hmsDisk.getReplicatedDiskId(), hmsDisk);
      }
      // For example, with server disks {d1, d2} and database disks {d2, d3}: d1 is removed from
      // the server, d3 is logged as a warning, and one event is posted.
      for (String replicatedDiskId : hbrDisksMap.keySet()) {
         if (!hmsDisksMap.containsKey(replicatedDiskId)) {
            final ManagedObjectReference hbrDiskRef = hbrDisksMap.get(replicatedDiskId);
            try {
               // Each removal waits for its task before the next one starts, and the first failure
               // ends the sync with an ExecutionException.
               ManagedObjectReference hbrTaskRef = hbrVm.removeDisk(hbrDiskRef);
               HbrTaskMonitor.waitForHbrTask(hbrServerView, hbrTaskRef, "Remove disk");
            } catch (Exception e) {
               throw new ExecutionException(e);
            }
            logger.trace("Removed disk '" + replicatedDiskId +
                         "' while syncing VM '" + hmsVm.getVcVmMoId() +
                         "' in HBR group '" + hbrGroup._getRef().getValue() + "'");
         }
      }

      // This flag limits the method to at most one out-of-sync event per call, however many disks
      // are missing from the server.
      boolean hbrOutOfSyncEventFired = false;

      for (String replicatedDiskId : hmsDisksMap.keySet()) {
         if (!hbrDisksMap.containsKey(replicatedDiskId)) {
            logger.warn("VM '" + hmsVm.getVcVmMoId() +
                        "' from HBR group '" + hbrGroup._getRef().getValue() + "'" +
                        " is out of sync." +
                        " It's disk '" + replicatedDiskId + "'" +
                        " has been removed from HBR only");

            // post only one event per group, and only if any HBR disks have been
            // removed
            if (hbrOutOfSyncEventFired == false) {
               postHbrOutOfSyncEvent(hbrServer, vcServerView);

               //
               // This is to prevent posting hbr out of sync event for every disk
               // which has been removed from HBR only
               //
               hbrOutOfSyncEventFired = true;
            }
         }
      }
   }

   /**
    * Performs clean up of hbr group.
    * @param hbrServer whose group will be removed.
    * @param hbrGroupRef group to be removed.
    * @throws ExecutionException
    * @throws InterruptedException
    * @throws Exception
    */
   private static void eraseHbrGroup(HbrServer hbrServer,
                                     ManagedObjectReference hbrGroupRef)
         throws ExecutionException, InterruptedException, Exception
   {
      // The group's active image is destroyed first and the group is removed afterwards; the
      // removal waits for its task, so the group is gone when the method returns.
      HbrServerView hbrServerView = (HbrServerView) hbrServer.getAdminView();

      ReplicationGroup group = hbrServerView.createStub(ReplicationGroup.class, hbrGroupRef);
      String groupRefValue = group._getRef().getValue();

      logger.info(String.format("Removing group '%1$s' on VR Server '%2$s'",
                                group._getRef().getValue(), hbrServer.getName()));

      ManagedObjectReference imageRef = null;
      // Failing to read the active image is only logged and treated as if there were no image, so
      // the group removal is still attempted.
      try {
         imageRef = group.getActiveImage();
      } catch (Exception e) {
         logger.warn("Failed getting image for group " +
                     group._getRef() + " on VR Server " + hbrServer, e);
      }

      // Reverting the image with a null second argument is the step the log reports as destroying
      // the image; it must finish before the group is removed.
      if (imageRef != null) {
         ManagedObjectReference revertImageTaskRef =
               group.revertImage(imageRef, null);
         HbrTaskMonitor.waitForHbrTask(hbrServerView, revertImageTaskRef,
                                       "Revert image");
         logger.info(String.format("Destroyed group image '%1$s' from group '%2$s'",
                                   imageRef.getValue(), groupRefValue));
      }

      // Any failure here, or in the revert above, is thrown to the caller unchanged.
      final ManagedObjectReference hbrTaskRef = group.remove(false);
      HbrTaskMonitor.waitForHbrTask(hbrServerView, hbrTaskRef, "Remove");

      logger.info(String.format("Group '%1$s' on VR Server '%2$s' successfully removed",
                                groupRefValue, hbrServer.getName()));
   }

   /**
    * Returns MoIDs of non-embedded VR Servers
    * @return VC MoIDs of non-embedded VR Server's VMs
    */
   @Transactional(readOnly = true)
   private Set<String> getExternalHbrServerVcVmMoids() {
      Set<String> result = new HashSet<>();

      List<HbrServerEntity> hbrServers = hbrServerRepository.list();
      for (HbrServerEntity hbrServer: hbrServers) {
         // Skip embedded VR servers
         if (embeddedHbrHelper.isEmbeddedHbr(hbrServer.getUuid()))
            continue;

         // Embedded VR servers and servers without a VM MoID are left out, so only external VMs
         // with a known ID are returned.
         String hbrVmMoId = hbrServer.getVmMoId();
         if (hbrVmMoId != null)
            result.add(hbrVmMoId);
      }

      return result;
   }

   /**
    * Registers any missing HBR VMs in VC extensionManager.
    *
    * @throws ExecutionException
    * @throws InterruptedException
    * @throws NotInitializedException
    */
   private void registerHbrSolutionVms() throws ExecutionException, InterruptedException, NotInitializedException {
      // Tags every external VR server VM that VC does not yet list as managed by this extension.
      VcServerView vcServerView = (VcServerView)hmsServerRegistry.getLocalVcServer().getAdminView();

      final ExtensionManager extensionManager = vcServerView.createStub(ExtensionManager.class,
            ((VcConnectionContext) vcServerView.getConnectionContext()).getSic().getExtensionManager());

      // Only entries whose type is the VirtualMachine vmodl type are kept, so other entities
      // managed by the key do not mask a VM MoID; a null answer is treated as none tagged.
      final ManagedObjectReference[] managedBy = extensionManager.queryManagedBy(hmsExtensionKey);
      final Set<String> managedByVms = new HashSet<>();

      if (managedBy != null) {
         final String vcVirtualMachineType = MoRef.getVmodlTypeName(VirtualMachine.class);

         // Add only VC VMs to the set
         for (ManagedObjectReference moRef : managedBy) {
            // For example, if the database gives {vm-1, vm-2} and VC already reports vm-2 as
            // tagged, only vm-1 is reconfigured.
            if (vcVirtualMachineType.equals(moRef.getType()) == true) {
               managedByVms.add(moRef.getValue());
            }
         }
      }

      // Take set of external virtual machines from DB
      Set<String> hbrServerVms = getExternalHbrServerVcVmMoids();


      // Remove VMs, which are already tagged
      hbrServerVms.removeAll(managedByVms);

      //
      // Generate log message
      //
      if (!hbrServerVms.isEmpty()) {
         logger.info("VR server virtual machines need to be tagged with VRMS extension key: " +
               Arrays.toString(hbrServerVms.toArray(new String[]{})));
      }

      //
      // VMs are iterated line by line
      // since there is no bulk method to tag them as managed-by
      //
      for (String hbrServerVm : hbrServerVms) {
         // Each VM is tagged in its own try block, so one failed reconfigure is logged and the
         // remaining VMs are still tagged.
         try {
            registerSolutionVm(new MoRef(VirtualMachine.class, hbrServerVm), vcServerView);
         } catch (Exception e) {
            logger.error("Failed to set managed-by tag on virtual machine " +
                  hbrServerVm + ": " + e, e);
         }
      }
   }

   /**
    * Never throws in practice: a failed tagging pass is logged so that startup goes on.
    */
   public void init() throws Exception {
      try {
          registerHbrSolutionVms();
      } catch (Exception e) {
         logger.error("Failed to verify/update managed-by tags on VR server virtual machines: " + e, e);
      }
   }

   // Copies of the bodies of the transactional methods, with the instance passed explicitly.
   static final HbrServerEntity findHbrServerEntityByUuidTxBody(HbrSynchronizer synchronizer,
                                                                        UUID hbrServerUuid) {
      // Same body as findHbrServerEntityByUuidTx, with the instance passed explicitly.
      HbrServerEntity entity = synchronizer.hbrServerRepository.findByUuid(hbrServerUuid);
      entity.getConfiguredGroups().size();
      return entity;
   }

   /**
    * Same body as getGroupEntity, with the instance passed explicitly.
    */
   static final SecondaryGroupEntity getGroupEntityBody(HbrSynchronizer synchronizer,
                                                                String groupMoid) {
      return synchronizer.secondaryGroupRepository.find(groupMoid);
   }

   /**
    * Same filtering as getExternalHbrServerVcVmMoids: skips embedded servers and null VM MoIDs.
    */
   static final Set<String> getExternalHbrServerVcVmMoidsBody(HbrSynchronizer synchronizer) {
      Set<String> result = new HashSet<>();
      List<HbrServerEntity> hbrServers = synchronizer.hbrServerRepository.list();
      for (HbrServerEntity hbrServer : hbrServers) {
         if (!synchronizer.embeddedHbrHelper.isEmbeddedHbr(hbrServer.getUuid())) {
            String hbrVmMoId = hbrServer.getVmMoId();
            if (hbrVmMoId != null) {
               result.add(hbrVmMoId);
            }
         }
      }
      return result;
   }
}
