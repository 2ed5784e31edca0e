package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.GroupInfoKeyedValue;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hmsdrs.HbrDrmCollectionMoveSpec;
import com.vmware.vim.binding.hmsdrs.HbrDrmDisk;
import com.vmware.vim.binding.hmsdrs.HbrDrmDiskBase;
import com.vmware.vim.binding.hmsdrs.HbrDrmDiskCollection;
import com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec;
import com.vmware.vim.binding.hmsdrs.ReplicaMoveManager;
import com.vmware.vim.binding.hmsdrs.SdrsServiceInstance;
import com.vmware.vim.binding.hmsdrs.SdrsServiceInstanceContent;
import com.vmware.vim.binding.hmsdrs.SdrsSessionManager;
import com.vmware.vim.binding.hmsdrs.version.versions;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.standin.HostStandIn;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Replication jobs through client calls on the running server (InProcessSite: an in-process
 * host stand-in and the test database): the stand-in's replication server
 * is registered as its appliance VM's, an inventory VM is configured for replication to the local site, its group
 * browsed and reconfigured, the VM renamed and given one disk less in the VC; another one is
 * configured, paused, resumed and stopped, then configured again and destroyed with all incoming
 * replications; a third one is synced online and offline;
 * storage DRS logs in by token and moves the replica of a fourth one to another datastore; the
 * replications are balanced over a second appliance's replication server (a second stand-in's)
 * and a group moved between the two; a host's replication server is registered and managed, and
 * replications scaled out to it (none without a subscription licence); the dormant replication of a
 * VM registered from a failover image for optimized reprotect is disabled.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplicationJobsTest {

   private static final String USER = InProcessSite.USER;
   private static final String PASSWORD = InProcessSite.PASSWORD;

   private static InProcessSite site;
   private static HostStandIn standIn;
   private static Client client;
   private static Client vcClient;
   private static String vcSessionKey;
   private static ReplicationManager replicationManager;
   private static ReplicaManager replicaManager;
   private static ManagedObjectReference hbrServer;
   private static ManagedObjectReference localSite;
   private static SiteManager siteManager;
   private static HostStandIn secondStandIn;
   private static ManagedObjectReference secondHbrServer;
   /** The groups configured, by VM. */
   private static final Map<String, ManagedObjectReference> groups = new HashMap<>();

   @BeforeAll
   static void startServer() throws Exception {
      // dormant reprotect cleanup: no time window, a pass every minute
      site = InProcessSite.start(null, "reprotect-optimization-time-window-mins", "0",
            "reprotect-optimization-monitor-period-mins", "1");
      standIn = site.standIn;
      String standInUrl = "https://127.0.0.1:" + standIn.getPort();
      InProcessSite.registerInLookupService(standIn, "site1", site.serverUuid, site.hmsUri.getPort(), site.serverCert);
      client = site.newHmsClient();
      vcClient = Client.Factory.createClient(new URI(standInUrl + "/sdk"), version8.class,
            InProcessSite.clientConfiguration(standIn.getThumbprint()));
   }

   @AfterAll
   static void stopServer() throws Exception {
      if (client != null) {
         client.shutdown();
      }
      if (vcClient != null) {
         vcClient.shutdown();
      }
      if (secondStandIn != null) {
         secondStandIn.stop();
      }
      if (site != null) {
         site.close();
      }
   }

   @Test
   void configureBrowseAndReconfigureAReplication() throws Exception {
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-31", null);
      // a second disk, added in the VC, is replicated too
      reconfigureInVc(vm, null, disk(VirtualDeviceSpec.Operation.add, 2001));
      ManagedObjectReference group = configure(vm, "vm-1", 2001);

      // Browse: the VM's group and the group's info.
      assertEquals(group.getValue(), replicationManager.findReplicationGroup(new ManagedObjectReference[] { vm })[0]
            .getValue().getValue());
      GroupInfoKeyedValue[] info = replicationManager.getGroupInfo(new ManagedObjectReference[] { group });
      assertEquals("vm-1", info[0].getValue().getSettings().getName());
      assertEquals("ok", info[0].getValue().getConfigurationState());
      Group g = client.createStub(Group.class, group);
      assertEquals(1, g.getVms().length);
      assertEquals(2, client.createStub(com.vmware.vim.binding.hms.VirtualMachine.class, g.getVms()[0])
            .getIncludedDisks().length);
      // a group id that does not exist: an entry with no value and no fault
      GroupInfoKeyedValue unknown = replicationManager.getGroupInfo(new ManagedObjectReference[] {
            new ManagedObjectReference(group.getType(), "GID-" + java.util.UUID.randomUUID() + "_PRIMARY", null) })[0];
      assertNull(unknown.getValue());
      assertNull(unknown.getFault());

      // An offline sync needs the VM powered off.
      Object offline = VimTaskMonitor.waitForTask(client.createStub(Task.class, g.offlineSync(false))).getError();
      assertTrue(offline instanceof InvalidVmPowerState, String.valueOf(offline));

      // Reconfigure: a new RPO (the replication server's configuration of the group) and name.
      Group.VcReplicationSpec spec = (Group.VcReplicationSpec) g.currentSpec();
      spec.getSettings().setRpo(120);
      spec.getSettings().setName("vm-1 renamed");
      succeeded(g.reconfigure(spec));
      assertEquals(120, info(group).getSettings().getRpo());
      assertEquals("vm-1 renamed", info(group).getSettings().getName());

      // VM inventory reconciliation: the VM renamed in the VC renames its group; a disk removed in
      // the VC leaves the group, and the HBR disk removal job removes it from the replication server.
      reconfigureInVc(vm, "vm-1 in the VC", null);
      InProcessSite.waitFor("the VC's name", () -> "vm-1 in the VC".equals(info(group).getSettings().getName()));
      reconfigureInVc(vm, null, disk(VirtualDeviceSpec.Operation.remove, 2001));
      InProcessSite.waitFor("the disk gone", () -> ((Group.VcReplicationSpec) g.currentSpec()).vms[0].disks.length == 1);
      Client hbr = Client.Factory.createClient(new URI("https://127.0.0.1:" + standIn.getPort() + "/hbr"),
            com.vmware.vim.binding.hbr.replica.version.version12.class,
            InProcessSite.clientConfiguration(standIn.getThumbprint()));
      try {
         com.vmware.vim.binding.hbr.replica.VirtualMachine hbrVm = hbr.createStub(
               com.vmware.vim.binding.hbr.replica.VirtualMachine.class, new ManagedObjectReference(
                     "HbrVirtualMachine", "Hbr.Replica.VirtualMachine." + GroupMoRef.stripSuffix(group.getValue())));
         InProcessSite.waitFor("the replica disk removed", () -> hbrVm.getDisks().length == 1);
      } finally {
         hbr.shutdown();
      }
   }

   @Test
   @Order(Integer.MAX_VALUE) // last: it destroys every incoming replication
   void pauseResumeAndStopReplications() throws Exception {
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-33", null);
      ManagedObjectReference group = configure(vm, "vm-3");
      Group g = client.createStub(Group.class, group);
      // the target site's group tells whether it is paused
      Group target = client.createStub(Group.class, GroupMoRef.toRemoteRef(group));

      succeeded(g.pause());
      assertEquals("paused", info(group).getStatus());
      assertTrue(target.isPaused());
      succeeded(g.resume());
      // the stand-in's replication server reports its groups passive: not active once resumed
      assertEquals("notActive", info(group).getStatus());
      assertFalse(target.isPaused());

      // Stop keeping the replica disks: the group is gone and the VM is no longer replicated.
      succeeded(g.unconfigure(true));
      assertNull(replicationManager.findReplicationGroup(new ManagedObjectReference[] { vm })[0].getValue());

      // All incoming replications of the site are destroyed, keeping their disks.
      ManagedObjectReference incoming = GroupMoRef.toRemoteRef(configure(vm, "vm-3"));
      succeeded(replicaManager.destroyAllIncomingReplications(true));
      assertThrows(ManagedObjectNotFound.class, () -> replicaManager.findGroupInstances(incoming));
   }

   @Test
   void countsTheOutgoingReplicationsOfASiteWithoutListingThem() throws Exception {
      group("vm-34", "vm-4");
      PrimaryGroup.PrimaryExtendedInfo.Page listed =
            replicationManager.getOutgoingReplicationPrimaryExtendedInfoPage(localSite, 0, 100, null);
      assertTrue(listed.getTotalCount() >= 1);

      // count 0 asks for the total alone
      PrimaryGroup.PrimaryExtendedInfo.Page counted =
            replicationManager.getOutgoingReplicationPrimaryExtendedInfoPage(localSite, 0, 0, null);
      assertEquals(listed.getTotalCount(), counted.getTotalCount());
      assertNull(counted.getInfo());
   }

   @Test
   void theTotalOfAListOfGroupsCountsThoseGroupsAlone() throws Exception {
      ManagedObjectReference group = group("vm-34", "vm-4");
      group("vm-35", "vm-5");

      ReplicationTabularInfo.Page outgoing =
            replicationManager.getOutgoingReplicationGroups(null, null, new ManagedObjectReference[] { group });
      assertEquals(1, outgoing.getTotalCount());
      ReplicationTabularInfo.Page incoming = replicaManager.getIncomingReplicationGroups(null, null,
            new ManagedObjectReference[] { GroupMoRef.toRemoteRef(group) });
      assertEquals(1, incoming.getTotalCount());
   }

   @Test
   void theTotalOfAListOfGroupsWithExtendedInfoCountsThoseGroupsAlone() throws Exception {
      ManagedObjectReference group = group("vm-34", "vm-4");
      group("vm-35", "vm-5");

      PrimaryGroup.PrimaryExtendedInfo.Page outgoing =
            replicationManager.getOutgoingReplicationGroupsExtendedInfoPage(null, new ManagedObjectReference[] { group });
      assertEquals(1, outgoing.getTotalCount());
      SecondaryGroup.SecondaryExtendedInfo.Page incoming = replicaManager.getIncomingReplicationGroupsExtendedInfoPage(
            null, null, new ManagedObjectReference[] { GroupMoRef.toRemoteRef(group) });
      assertEquals(1, incoming.getTotalCount());
   }

   @Test
   void syncNowAndOfflineSyncCreateInstancesOfTheGroup() throws Exception {
      ManagedObjectReference group = configure(new ManagedObjectReference("VirtualMachine", "vm-32", null), "vm-2");
      assertNotEquals("OK", info(group).getStatus());
      Group g = client.createStub(Group.class, group);

      // The instance the VC made is the latest of the group on the replication server, whose host
      // keeps it opened: the target site records it and the sync ends; the group is OK.
      succeeded(g.onlineSync());
      assertEquals("OK", info(group).getStatus());
      GroupInstance[] instances = replicaManager.findGroupInstances(GroupMoRef.toRemoteRef(group));
      assertEquals(1, instances.length);
      assertEquals(0, instances[0].getSequenceNumber());

      // The VM is powered off: an offline sync makes the next instance; the statistics count both.
      succeeded(g.offlineSync(false));
      assertEquals(1, replicaManager.findGroupInstances(GroupMoRef.toRemoteRef(group))[1].getSequenceNumber());
      GroupStats stats = g.getGroupStats();
      assertEquals(2, stats.getInstancesCompletedCount());
      assertEquals(2 * instances[0].getTransferBytes(), stats.getLwd().getInbound());
   }

   /**
    * A failover image for optimized reprotect gives the VM registered from it a dormant replication
    * in the VC, which DormantReplicationMonitor disables once the VM is told to the server.
    */
   @Test
   void dormantReplicationOfARecoveredVmIsDisabled() throws Exception {
      // the replication appliance VM, given a disk: the other VMs' replications are other tests'
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-41", null);
      reconfigureInVc(vm, null, disk(VirtualDeviceSpec.Operation.add, 2000));
      ManagedObjectReference group = configure(vm, "vm-6");
      succeeded(client.createStub(Group.class, group).onlineSync());
      ManagedObjectReference target = GroupMoRef.toRemoteRef(group);
      ReplicaManager.FailoverImageExtendedSpec spec = new ReplicaManager.FailoverImageExtendedSpec();
      spec.setGroup(target);
      spec.setKeepOnlyReplicatedDisks(true);
      spec.setOptimizeReprotect(true);
      succeeded(replicaManager.createFailoverImageExtended(spec));
      succeeded(replicaManager.commitToImage(target, replicaManager.getGroupImage(target).getId(), true));
      ReplicaManager.VmPair pair = new ReplicaManager.VmPair();
      pair.setSourceVm(vm);
      pair.setRecoveredVm(InProcessSite.registerImageVm(vcClient, replicaManager.getGroupImage(target), "vm-6"));
      com.vmware.vim.binding.vim.HbrManager hbr = vcClient.createStub(com.vmware.vim.binding.vim.HbrManager.class,
            new ManagedObjectReference("HbrManager", "HbrManager", null));
      assertEquals("127.0.0.2", hbr.retrieveReplicationConfig(pair.getRecoveredVm()).destination);
      assertNull(replicaManager.setRecoveredVms(new ReplicaManager.VmPair[] { pair })[0].getFault());
      InProcessSite.waitFor("the dormant replication disabled", () -> {
         try {
            hbr.retrieveReplicationConfig(pair.getRecoveredVm());
            return false;
         } catch (com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault notReplicated) {
            return true;
         }
      });
   }

   @Test
   void storageDrsMovesAReplicaToAnotherDatastore() throws Exception {
      group("vm-34", "vm-4");
      // Storage DRS finds the session manager before it logs in, by a token of the token service.
      Client sdrs = Client.Factory.createClient(site.hmsUri, versions.HMSDRS_VERSION_NEWEST,
            InProcessSite.clientConfiguration(site.hmsThumbprint));
      try {
         SdrsServiceInstance si = sdrs.createStub(SdrsServiceInstance.class,
               new ManagedObjectReference("HmsSdrsServiceInstance", "sdrs-service-instance", null));
         si.ping();
         SdrsServiceInstanceContent content = si.getContent();
         SdrsSessionManager sessions = sdrs.createStub(SdrsSessionManager.class, content.getSessionManager());
         RequestContextImpl withToken = new RequestContextImpl();
         withToken.setSignInfo(new SignInfoImpl(null, InProcessSite.token(standIn)));
         ((Stub) sessions)._setRequestContext(withToken);
         sessions.loginByToken(null, null);
         ReplicaMoveManager moves = sdrs.createStub(ReplicaMoveManager.class, content.getReplicaMoveManager());

         // The replica disk and the configuration files, with the space the replication server reports.
         HbrDrmDiskCollection replica = collection(moves, "vm-4");
         List<HbrDrmDiskMoveSpec> toDatastore3 = new ArrayList<>();
         for (HbrDrmDiskBase disk : replica.getDisks()) {
            assertEquals("datastore-22", disk.getDatastoreMoId(), disk.getDiskId());
            assertTrue(disk.getSpaceRequirement() > 0, disk.getDiskId());
            assertTrue(((HbrDrmDisk) disk).isMovable(), disk.getDiskId());
            assertTrue(((HbrDrmDisk) disk).getDatastoresForSingleHostMove().length > 0, disk.getDiskId());
            toDatastore3.add(new HbrDrmDiskMoveSpec(disk.getDiskId(), "datastore-22", "datastore-23"));
         }
         succeeded(moves.moveCollection(new HbrDrmCollectionMoveSpec(replica.getCollectionId(),
               toDatastore3.toArray(new HbrDrmDiskMoveSpec[0])), false));
         for (HbrDrmDiskBase disk : collection(moves, "vm-4").getDisks()) {
            assertEquals("datastore-23", disk.getDatastoreMoId(), disk.getDiskId());
         }
      } finally {
         sdrs.shutdown();
      }
   }

   @Test
   void movesAGroupToAnotherReplicationServer() throws Exception {
      Group g = client.createStub(Group.class, group("vm-34", "vm-4"));
      ManagedObjectReference other = hbrServer.getValue().equals(
            g.currentSpec().getSettings().getTargetHbrServer().getValue()) ? secondHbrServer() : hbrServer;
      succeeded(g.moveTo(other));
      assertEquals(other.getValue(), g.currentSpec().getSettings().getTargetHbrServer().getValue());
   }

   @Test
   @Order(1) // first, both groups on the first server (neither synced: a sync of a group moved by a
             // rebalance waits for its source site to hear of the move)
   void balancesReplicationsOverTwoReplicationServers() throws Exception {
      group("vm-34", "vm-4");
      group("vm-35", "vm-5");
      ManagedObjectReference second = secondHbrServer();
      assertEquals(0, client.createStub(HbrServer.class, second).getInfo().getNumGroups());
      succeeded(replicaManager.balanceReplications());
      for (ManagedObjectReference server : new ManagedObjectReference[] { hbrServer, second }) {
         assertTrue(client.createStub(HbrServer.class, server).getInfo().getNumGroups() > 0, server.getValue());
      }
   }

   @Test
   void scaleOutToAHostsReplicationServerNeedsASubscriptionLicence() throws Exception {
      group("vm-34", "vm-4");
      BlockingFuture<ManagedObjectReference> registered = new BlockingFuture<>();
      siteManager.registerHbrsrvuw("https://127.0.0.1:" + standIn.getPort() + "/hbrsrvuw/host-11", null,
            new String[] { "scale-out" }, "host-11", null, null, null, registered);
      HbrServer host = client.createStub(HbrServer.class,
            (ManagedObjectReference) succeeded(registered.get()).getResult());
      assertTrue(host.getInfo().getIsHostBased());
      assertArrayEquals(new String[] { "scale-out" }, host.getUserTags());
      assertEquals(0, host.getStats().getNumGroups());

      // Disabled for new replications, it is marked so among its tags.
      host.enableOrDisableNewReplications(false);
      assertTrue(Arrays.asList(host.getUserTags()).contains("DECOMMISSION"));
      host.enableOrDisableNewReplications(true);
      assertArrayEquals(new String[] { "scale-out" }, host.getUserTags());

      // Scale-out asks the source site whether its VMs support it: not without a subscription
      // licence (the stand-in VC has none), so no replication moves to the host's server.
      ReplicaManager.ScaleOutReplicationsResult result = (ReplicaManager.ScaleOutReplicationsResult) succeeded(
            replicaManager.scaleOutReplications(false)).getResult();
      assertTrue(result.getTotalCount() > 0);
      assertEquals(result.getTotalCount(), result.getNoScaleOutModeSupportCount());
      assertEquals(0, host.getStats().getNumGroups());
   }

   private static HbrDrmDiskCollection collection(ReplicaMoveManager moves, String vmName) {
      return Arrays.stream(moves.queryCollections(null)).filter(c -> vmName.equals(c.getName())).findFirst()
            .orElseThrow(() -> new AssertionError("no replica of " + vmName));
   }

   private static Group.Info info(ManagedObjectReference group) {
      return replicationManager.getGroupInfo(new ManagedObjectReference[] { group })[0].getValue();
   }

   /**
    * Logs in, registers the stand-in's replication server (by its address and thumbprint) and logs in
    * to the target site, the local one (with the same VC session), once for the class.
    */
   private static synchronized void site() throws Exception {
      if (localSite != null) {
         return;
      }
      ServiceInstanceContent content = login();
      siteManager = client.createStub(SiteManager.class, content.getSiteManager());
      replicationManager = client.createStub(ReplicationManager.class, content.getReplicationManager());
      replicaManager = client.createStub(ReplicaManager.class, content.getReplicaManager());
      hbrServer = registerAppliance("vm-41", standIn);
      ManagedObjectReference site = siteManager.findHmsServerByUuid(content.getSiteUuid());
      assertNotNull(site, "local site");
      client.createStub(SessionManager.class, content.getSessionManager()).loginHmsServerByVcSessionId(site, USER,
            vcSessionKey, null);
      localSite = site;
   }

   /** The replication server of an appliance VM of the site (the given stand-in's), registered. */
   private static ManagedObjectReference registerAppliance(String vm, HostStandIn host) throws Exception {
      return (ManagedObjectReference) succeeded(siteManager.registerHbrServer(new ManagedObjectReference(
            "VirtualMachine", vm, null), "https://127.0.0.1:" + host.getPort() + "/hbr", null)).getResult();
   }

   /** The second stand-in's replication server, registered as the site's second appliance VM, once. */
   private static synchronized ManagedObjectReference secondHbrServer() throws Exception {
      if (secondHbrServer == null) {
         secondStandIn = site.startSecondStandIn();
         secondHbrServer = registerAppliance("vm-42", secondStandIn);
      }
      return secondHbrServer;
   }

   /** The group of an inventory VM, configured once for the tests that share it. */
   private static synchronized ManagedObjectReference group(String vm, String name) throws Exception {
      if (!groups.containsKey(vm)) {
         groups.put(vm, configure(new ManagedObjectReference("VirtualMachine", vm, null), name));
      }
      return groups.get(vm);
   }

   /** Configures the replication of an inventory VM (its disk 2000 and more) to datastore-2 of the local site. */
   private static ManagedObjectReference configure(ManagedObjectReference vm, String name, int... moreDisks)
         throws Exception {
      site();
      ManagedObjectReference group = (ManagedObjectReference) succeeded(replicationManager.configureReplication(
            localSite, InProcessSite.replicationSpec(vm, name, hbrServer, moreDisks), null)).getResult();
      assertNotNull(group, "configured group");
      return group;
   }

   /** Reconfigures an inventory VM in the VC: a new name, or a disk change. */
   private static void reconfigureInVc(ManagedObjectReference vm, String name, VirtualDeviceSpec diskChange)
         throws Exception {
      site();
      ConfigSpec spec = new ConfigSpec();
      spec.setName(name);
      spec.setDeviceChange(diskChange == null ? null : new VirtualDeviceSpec[] { diskChange });
      vcClient.createStub(com.vmware.vim.binding.vim.VirtualMachine.class, vm).reconfigure(spec);
   }

   /** A 1 GB disk (by its key) on the VM's controller 1000, on datastore-21. */
   private static VirtualDeviceSpec disk(VirtualDeviceSpec.Operation operation, int key) {
      VirtualDisk disk = new VirtualDisk();
      disk.key = key;
      disk.controllerKey = 1000;
      disk.unitNumber = key - 2000;
      disk.capacityInKB = 1024 * 1024;
      disk.capacityInBytes = 1024L * 1024 * 1024;
      disk.deviceInfo = new Description();
      disk.deviceInfo.label = "Hard disk " + (key - 1999);
      VirtualDisk.FlatVer2BackingInfo backing = new VirtualDisk.FlatVer2BackingInfo();
      backing.fileName = "[datastore-1] vm-disks/" + key + ".vmdk";
      backing.datastore = new ManagedObjectReference("Datastore", "datastore-21", null);
      backing.diskMode = "persistent";
      backing.uuid = "6000C290-0000-0000-0000-00000000" + key;
      disk.backing = backing;
      VirtualDeviceSpec change = new VirtualDeviceSpec();
      change.operation = operation;
      change.device = disk;
      return change;
   }

   private static TaskInfo succeeded(ManagedObjectReference task) throws Exception {
      TaskInfo info = VimTaskMonitor.waitForTask(client.createStub(Task.class, task));
      assertEquals(TaskInfo.State.success, info.getState(), "task " + task.getValue() + ": " + info.getError());
      return info;
   }

   /** Logs in as the plug-in does: a VC session handed to the server. */
   private static ServiceInstanceContent login() throws Exception {
      ServiceInstance si = client.createStub(ServiceInstance.class, new ManagedObjectReference("HmsServiceInstance",
            "service-instance", null));
      ServiceInstanceContent content = si.getContent();
      com.vmware.vim.binding.vim.ServiceInstance vcSi = vcClient.createStub(
            com.vmware.vim.binding.vim.ServiceInstance.class,
            new ManagedObjectReference("ServiceInstance", "ServiceInstance", null));
      com.vmware.vim.binding.vim.ServiceInstanceContent vcContent = vcSi.getContent();
      com.vmware.vim.binding.vim.UserSession vcSession = vcClient.createStub(
            com.vmware.vim.binding.vim.SessionManager.class, vcContent.getSessionManager()).login(USER, PASSWORD, null);
      // The stand-in's roles define few privileges; the server checks the privileges a VC defines.
      vcClient.createStub(com.vmware.vim.binding.vim.AuthorizationManager.class, vcContent.getAuthorizationManager())
            .addAuthorizationRole("replication", new String[] { "Datastore.FileManagement" });
      client.createStub(SessionManager.class, content.getSessionManager()).loginByVcSessionId(vcSession.key,
            vcSession.userName, null);
      vcSessionKey = vcSession.key;
      return content;
   }
}
