package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.recovery.NoInstanceAvailableFault;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Replication and recovery between two paired sites, started as the README's "Running a site" runs
 * them (SitePairingTest.Site: a host stand-in each, site 2's with an inventory of its own, and a
 * server in a JVM of its own), each with its replication server registered. Through client calls on
 * the running servers, VMs of one site replicate to the other, are synced and recovered there; the
 * replication server's images are made, committed and reverted.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecoveryJobsTest {

   /** The privileges the replication and recovery calls check (defined in both VCs). */
   private static final String[] PRIVILEGES = { "Datastore.FileManagement", "Datastore.Browse",
         "VirtualMachine.Inventory.Register", "VirtualMachine.Config.AddExistingDisk",
         "VirtualMachine.Config.AddRemoveDevice", "VirtualMachine.Interact.DeviceConnection", "Resource.AssignVMToPool",
         "VirtualMachine.Hbr.ReplicaManagement", "VirtualMachine.Hbr.ConfigureReplication" };
   private static final ManagedObjectReference FOLDER = new ManagedObjectReference("Folder", "group-v3", null);
   private static final ManagedObjectReference POOL = new ManagedObjectReference("ResourcePool", "resgroup-9", null);
   private static final ManagedObjectReference HOST = new ManagedObjectReference("HostSystem", "host-11", null);

   /** One site as a client sees it: its server, the other site and its replication server. */
   private static final class Side {
      final SitePairingTest.Site site;
      Client client;
      ServiceInstanceContent content;
      /** The other site, as this one names it. */
      ManagedObjectReference peer;
      /** This site's replication server, registered with it. */
      ManagedObjectReference hbr;
      Side other;

      Side(SitePairingTest.Site site) {
         this.site = site;
      }

      <T> T stub(Class<T> type, ManagedObjectReference ref) {
         return client.createStub(type, ref);
      }
   }

   private static Side one;
   private static Side two;

   @BeforeAll
   static void startSites() throws Exception {
      String dbUrl = System.getProperty("hms.test.db.url");
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      one = new Side(new SitePairingTest.Site("site1"));
      two = new Side(new SitePairingTest.Site("site2", "--data", "stubs/src/main/resources/standin/inventory-2.json"));
      one.other = two;
      two.other = one;
      ManagedObjectReference[] pairTasks = new ManagedObjectReference[2];
      Side[] sides = { one, two };
      for (int i = 0; i < 2; i++) {
         Side s = sides[i];
         s.site.start();
         s.site.definePrivileges(PRIVILEGES);
         s.client = s.site.login();
         s.content = s.site.content(s.client);
      }
      for (int i = 0; i < 2; i++) {
         pairTasks[i] = sides[i].stub(SiteManager.class, sides[i].content.getSiteManager())
               .addPeer(sides[i].other.site.peerParams());
      }
      for (int i = 0; i < 2; i++) {
         Side s = sides[i];
         s.peer = (ManagedObjectReference) succeeded(s, pairTasks[i]).getResult();
         // by the name localhost: at its start, the server takes a replication server at 127.0.0.1
         // for the appliance's embedded one and, its uuid not the embedded one's, retires it
         // (ServerRegistryHms.disableOldEmbeddedHbrs)
         s.hbr = (ManagedObjectReference) succeeded(s, s.stub(SiteManager.class, s.content.getSiteManager())
               .registerOutOfInventoryHbrServer("https://localhost:" + s.site.standIn.getPort() + "/hbr",
                     s.site.standIn.getThumbprint(), null)).getResult();
      }
      // the user's login to the other site, with a session of its VC
      for (Side s : sides) {
         s.stub(SessionManager.class, s.content.getSessionManager()).loginHmsServerByVcSessionId(s.peer,
               SitePairingTest.USER, s.other.site.vcSession().key, null);
      }
   }

   @AfterAll
   static void stopSites() throws Exception {
      for (Side s : new Side[] { one, two }) {
         if (s != null && s.client != null) {
            s.client.shutdown();
         }
         if (s != null) {
            s.site.close();
         }
      }
   }

   @Test
   void syncNowReachesTheOtherSite() throws Exception {
      ManagedObjectReference group = configure(one, "vm-31", "vm-1");
      succeeded(one, one.stub(Group.class, group).onlineSync());
      assertEquals(1, two.stub(ReplicaManager.class, two.content.getReplicaManager()).findGroupInstances(group).length);
   }

   @Test
   void aGroupNeverSyncedIsNotRecovered() throws Exception {
      ManagedObjectReference group = configure(two, "vm-44", "vm-8");
      TaskInfo recovery = SitePairingTest.waitForTask(one.client, recoveryManager(one).recoverGroup(group, null,
            FOLDER, POOL, HOST, null, false, true, RecoveryManager.RecoveryType.disasterRecovery));
      assertTrue(recovery.getError() instanceof NoInstanceAvailableFault, "error: " + recovery.getError());
   }

   /** A planned migration: the user powers the source VM off; the sync the recovery asks for is offline. */
   @Test
   void plannedMigration() throws Exception {
      ManagedObjectReference group = syncedGroup(one, "vm-33", "vm-3");
      powerOff(one, "vm-33", group);
      recoveryManager(two).validateRecoveryTarget(group, null, FOLDER, POOL, HOST, null, null);
      ManagedObjectReference vm = recover(two, group, RecoveryManager.RecoveryType.plannedMigration);
      assertEquals("ok", two.stub(Group.class, group).getInfo().getRecoveryState());
      assertRegisteredAndOn(two, vm, "vm-3");
   }

   @Test
   void disasterRecovery() throws Exception {
      ManagedObjectReference group = syncedGroup(one, "vm-34", "vm-4");
      ManagedObjectReference vm = recover(two, group, RecoveryManager.RecoveryType.disasterRecovery);
      assertEquals("ok", two.stub(Group.class, group).getInfo().getRecoveryState());
      assertRegisteredAndOn(two, vm, "vm-4");
   }

   /**
    * A test recovery, then its cleanup, which a stop of site 2's server interrupted: when the server
    * starts again, RecoveryCleaner runs the test cleanup again, which unregisters the test VM and
    * reverts the test bubble image; the group's test recovery state is none again. Last, so that no
    * other test meets site 1 reconnecting to site 2.
    */
   @Test
   @Order(Integer.MAX_VALUE)
   void testRecoveryAndItsCleanupAtRestart() throws Exception {
      ManagedObjectReference group = syncedGroup(one, "vm-32", "vm-2");
      ManagedObjectReference vm = recover(two, group, RecoveryManager.RecoveryType.testRecovery);
      assertEquals("testInProgress", two.stub(Group.class, group).getInfo().getTestRecoveryState());
      assertEquals("notStarted", two.stub(Group.class, group).getInfo().getRecoveryState());
      assertTrue(two.stub(ReplicaManager.class, two.content.getReplicaManager()).getGroupImage(group)
            .isIsTestBubbleImage());
      assertRegisteredAndOn(two, vm, "vm-2");

      two.client.shutdown();
      two.site.stopServer();
      // What the start of a test cleanup leaves (TestCleanupSecondaryWorkflow.go: the group's
      // recovery operation, then updateStartTestCleanup): no client call starts that workflow
      // (RecoveryManager.testCleanup is not implemented), so it is written here, the server stopped.
      two.site.updateDatabase("update SecondaryGroupEntity set recoveryOperation = ?, testRecoveryState = ?"
            + " where moValue = ?", SecondaryGroupEntity.RecoveryOpState.CLEANUP_OP_IN_PROGRESS.getCode(),
            Group.TestRecovery.TestRecoveryState.cleanupInProgress.name(), group.getValue());
      two.site.startServer();
      two.client = two.site.login();
      two.content = two.site.content(two.client);
      long end = System.currentTimeMillis() + 120_000;
      while (!"none".equals(two.stub(Group.class, group).getInfo().getTestRecoveryState())) {
         assertTrue(System.currentTimeMillis() < end, "test recovery state "
               + two.stub(Group.class, group).getInfo().getTestRecoveryState());
         Thread.sleep(500);
      }
      assertNull(two.stub(ReplicaManager.class, two.content.getReplicaManager()).getGroupImage(group));
      Client vc = two.site.vc();
      try {
         assertThrows(ManagedObjectNotFound.class,
               () -> vc.createStub(com.vmware.vim.binding.vim.VirtualMachine.class, vm).getName());
      } finally {
         vc.shutdown();
      }
   }

   /**
    * On site 1, the target of a replication of site 2: a test bubble image reverted; a failover
    * image for optimized reprotect committed, its VM registered and told to the server.
    */
   @Test
   void imagesOfAReplication() throws Exception {
      ManagedObjectReference group = syncedGroup(two, "vm-41", "vm-9");
      ReplicaManager replicaManager = one.stub(ReplicaManager.class, one.content.getReplicaManager());
      succeeded(one, replicaManager.createTestBubbleImage(group, null, false, null, true, true));
      GroupImage image = replicaManager.getGroupImage(group);
      assertTrue(image.isIsTestBubbleImage());
      succeeded(one, replicaManager.revertImage(group, image.getId()));
      assertNull(replicaManager.getGroupImage(group));

      ReplicaManager.FailoverImageExtendedSpec spec = new ReplicaManager.FailoverImageExtendedSpec();
      spec.setGroup(group);
      spec.setKeepOnlyReplicatedDisks(true);
      spec.setOptimizeReprotect(true);
      succeeded(one, replicaManager.createFailoverImageExtended(spec));
      succeeded(one, replicaManager.commitToImage(group, replicaManager.getGroupImage(group).getId(), true));
      image = replicaManager.getGroupImage(group);
      assertTrue(image.isCommitted());

      ReplicaManager.VmPair pair = new ReplicaManager.VmPair();
      pair.setSourceVm(new ManagedObjectReference("VirtualMachine", "vm-41", null));
      pair.setRecoveredVm(register(one, image, "vm-9"));
      assertNull(replicaManager.setRecoveredVms(new ReplicaManager.VmPair[] { pair })[0].getFault());
   }

   /** Registers the VM of an image in the site's VC from its configuration file, as a recovery does. */
   private static ManagedObjectReference register(Side side, GroupImage image, String name) throws Exception {
      Client vc = side.site.vc();
      try {
         return InProcessSite.registerImageVm(vc, image, name);
      } finally {
         vc.shutdown();
      }
   }

   /**
    * After a planned migration of a VM of site 2 to site 1, the recovered VM replicates back to the
    * original VM's files (the original group's reverse replication info), and the original group is
    * dropped with its VM.
    */
   @Test
   void reverseReplicationAfterAPlannedMigration() throws Exception {
      ManagedObjectReference group = syncedGroup(two, "vm-43", "vm-7");
      powerOff(two, "vm-43", group);
      ManagedObjectReference vm = recover(one, group, RecoveryManager.RecoveryType.plannedMigration);

      Group original = two.stub(Group.class, group);
      succeeded(two, original.prepareReverseReplication(true));
      Group.ReverseReplicationInfo info = original.getReverseReplicationInfo();
      Group.VcReplicationSpec spec = InProcessSite.replicationSpec(vm, "vm-7", two.hbr);
      DatastorePath config = info.getOriginalConfigFilesLocation();
      spec.getVms()[0].setConfigFileLocation(new DatastorePath(config.getDatastore(), config.getPath(), null));
      com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo disk =
            (com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo) info.getOriginalDisks()[0].getVmDisk()
                  .getBacking();
      String file = disk.getFileName().replaceAll("^\\[[^]]*\\] ", "");
      spec.getVms()[0].getDisks()[0].setDestination(new DatastorePath(disk.getDatastore(),
            file.substring(0, file.lastIndexOf('/')), file.substring(file.lastIndexOf('/') + 1)));
      ManagedObjectReference reverse = (ManagedObjectReference) succeeded(one, one.stub(ReplicationManager.class,
            one.content.getReplicationManager()).configureReplication(one.peer, spec, null)).getResult();
      succeeded(two, original.postReverseReplicationCleanup(true));
      succeeded(one, one.stub(Group.class, new ManagedObjectReference(reverse.getType(), reverse.getValue(), null))
            .onlineSync());
   }

   private static RecoveryManager recoveryManager(Side side) {
      return side.stub(RecoveryManager.class, side.content.getRecoveryManager());
   }

   /** Recovers a group at the side, the VM powered on in its folder, pool and host; returns the VM. */
   private static ManagedObjectReference recover(Side side, ManagedObjectReference group,
         RecoveryManager.RecoveryType type) throws Exception {
      return (ManagedObjectReference) succeeded(side, recoveryManager(side).recoverGroup(group, null, FOLDER, POOL,
            HOST, null, type == RecoveryManager.RecoveryType.plannedMigration, true, type)).getResult();
   }

   private static void assertRegisteredAndOn(Side side, ManagedObjectReference vm, String name) throws Exception {
      Client vc = side.site.vc();
      try {
         com.vmware.vim.binding.vim.VirtualMachine recovered = vc.createStub(
               com.vmware.vim.binding.vim.VirtualMachine.class, vm);
         assertEquals(name, recovered.getName());
         assertEquals(com.vmware.vim.binding.vim.VirtualMachine.PowerState.poweredOn,
               recovered.getRuntime().getPowerState());
      } finally {
         vc.shutdown();
      }
   }

   /** Powers the group's source VM off, until the other site's recovery source validation sees it off. */
   private static void powerOff(Side side, String vmId, ManagedObjectReference group) throws Exception {
      Client vc = side.site.vc();
      try {
         TaskInfo off = VimTaskMonitor.waitForTask(vc.createStub(com.vmware.vim.binding.vim.Task.class,
               vc.createStub(com.vmware.vim.binding.vim.VirtualMachine.class,
                     new ManagedObjectReference("VirtualMachine", vmId, null)).powerOff()));
         assertEquals(TaskInfo.State.success, off.getState(), "power off: " + off.getError());
      } finally {
         vc.shutdown();
      }
      // the source site records the VM's power state from its VC's updates, a moment after the task
      InProcessSite.waitFor(vmId + " powered off at its site", () -> {
         try {
            recoveryManager(side.other).validateRecoverySource(group);
            return true;
         } catch (InvalidVmPowerState e) {
            return false;
         }
      });
   }

   private static ManagedObjectReference syncedGroup(Side from, String vmId, String name) throws Exception {
      ManagedObjectReference group = configure(from, vmId, name);
      succeeded(from, from.stub(Group.class, group).onlineSync());
      return group;
   }

   /**
    * Configures the replication of a VM of a site to the other site, on its replication server; the
    * group's reference names it on both sites.
    */
   private static ManagedObjectReference configure(Side from, String vmId, String name) throws Exception {
      ManagedObjectReference group = (ManagedObjectReference) succeeded(from, from.stub(ReplicationManager.class,
            from.content.getReplicationManager()).configureReplication(from.peer, InProcessSite.replicationSpec(
                  new ManagedObjectReference("VirtualMachine", vmId, null), name, from.other.hbr), null)).getResult();
      assertNotNull(group, "configured group");
      return new ManagedObjectReference(group.getType(), group.getValue(), null);
   }

   private static TaskInfo succeeded(Side side, ManagedObjectReference task) throws Exception {
      TaskInfo info = SitePairingTest.waitForTask(side.client, task);
      assertEquals(TaskInfo.State.success, info.getState(), "task " + task.getValue() + ": " + info.getError());
      return info;
   }
}
