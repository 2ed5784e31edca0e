package com.vmware.hms.o11n;

import static com.vmware.hms.o11n.HmsPluginServerTest.assertSucceeded;
import static com.vmware.hms.o11n.HmsPluginServerTest.ids;
import static com.vmware.hms.o11n.HmsPluginServerTest.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.o11n.model.PluginConfig;
import com.vmware.hms.o11n.model.Site;
import com.vmware.hms.o11n.model.Task;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.hms.o11n.model.VcToVcSourceGroup;
import com.vmware.hms.server.SitePairingTest;
import com.vmware.o11n.plugin.sdk.host.ExampleHost;
import com.vmware.o11n.plugin.sdk.host.MemoryEndpointConfigurationService;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The plug-in's jobs across two sites, started as SitePairingTest starts them (a host stand-in and
 * a server in a JVM of its own each, the stand-in's replication server registered in each server),
 * site 2's with an inventory of its own, with the plug-in's host on site 1's VC: it pairs the sites
 * and reconnects the pair, then replicates a VM of site 1 to site 2, which the example host on site
 * 2's VC lists, and the one on site 1's with its issue and site 2's storage profiles, and reads the
 * replication's recovery solution and test bubble from site 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HmsPluginTwoSitesTest {

   private static final String USER = "administrator@test.local";
   private static final String PASSWORD = "Stand-in1!";

   private static SitePairingTest.Site site1;
   private static SitePairingTest.Site site2;
   private static HmsPluginFactory factory;
   /** The replication of vm-2 to site 2. */
   private static VcToVcSourceGroup group;

   @BeforeAll
   static void startSites() throws Exception {
      String dbUrl = System.getProperty("hms.test.db.url");
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      site1 = new SitePairingTest.Site("site1");
      site2 = new SitePairingTest.Site("site2", "--data", "stubs/src/main/resources/standin/inventory-2.json");
      site1.start();
      site2.start();
      HmsPluginServerTest.registerHbrServer(site1.standIn, site1.hmsUri, site1.hmsThumbprint);
      HmsPluginServerTest.registerHbrServer(site2.standIn, site2.hmsUri, site2.hmsThumbprint);
      // The host trusts site 2's certificate too, as an administrator imports it.
      factory = ExampleHost.createFactory(new MemoryEndpointConfigurationService(), vcUrl(site1), USER, PASSWORD,
            vcUrl(site2));
   }

   @AfterAll
   static void stopSites() throws Exception {
      if (factory != null) {
         ((ConfigurableApplicationContext) factory.getApplicationContext()).close();
      }
      for (SitePairingTest.Site s : new SitePairingTest.Site[] { site1, site2 }) {
         if (s != null) {
            s.close();
         }
      }
   }

   @Test
   @Order(1)
   void twoSitesArePaired() throws Exception {
      assertSucceeded(site().pairWithVcRemoteSite(site2.standIn.getVcInstanceUuid(), USER, PASSWORD,
            lsAddress(site2), lsAddress(site1)));
      // site 2 is a remote site of site 1, reached at its VC
      assertEquals(java.net.URI.create(vcUrl(site2)), remoteSite("site2").getUri());
   }

   @Test
   @Order(2)
   void thePairIsReconnected() throws Exception {
      assertSucceeded(site().reconnectVcToVcPair(site2.standIn.getVcInstanceUuid(), USER, PASSWORD,
            lsAddress(site2), lsAddress(site1)));
   }

   @Test
   @Order(3)
   void aReplicationToThePairedSiteIsListedOnBothSites() throws Exception {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite("site2");
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         assertEquals(1, site().getVmDisks("vm-32").size());
         remote.loginRemoteSite();
         Task task = remote.configureReplicationTo("vm-32", settings(remote, "vm-2 to site2", "datastore-23"));
         assertSucceeded(task);
         group = remote.getConfigureReplicationTaskResult(task);
         assertTrue(ids(remote.getReplicationsTo()).contains(group.getId()));
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
      // The host of site 2's VC (a process of its own) lists it as a replication from site 1.
      String out = HmsPluginServerTest.runExampleHost(vcUrl(site2));
      assertTrue(out.matches("(?s).*remote site site1 .*replications from: \\[vm-2 to site2\\].*"), out);
   }

   @Test
   @Order(4)
   void theExampleHostOnSite1ListsThePairedSiteAndTheIssuesOfANewReplication() throws Exception {
      // the host trusts site 2's certificate too, given as the other server
      String out = HmsPluginServerTest.runExampleHost(vcUrl(site1), "--trust", vcUrl(site2));
      assertTrue(out.contains("remote site site2 "), out);
      assertFalse(out.contains("storage profiles: failed"), out);
      // a replication not yet active: an issue without a fault
      assertTrue(out.contains("outgoing issues: [vm-2 to site2 replicationNotActive]"), out);
      assertTrue(out.contains("replication issues: [vm-2 to site2 replicationNotActive]"), out);
   }

   @Test
   @Order(5)
   void theRecoveryOfAReplicationIsManagedByTheReplicationServer() {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      config.registerRemoteVcSite(group.getRemoteSite(), USER, PASSWORD);
      try {
         // what site 2's server tells of the group's replica: no other solution recovers it
         assertEquals("This replication's recovery is managed by VR!", group.getRecoverySolution(USER, PASSWORD));
      } finally {
         config.unregisterRemoteVcSite(group.getRemoteSite());
      }
   }

   @Test
   @Order(6)
   void aReplicationWithATestImageTellsItsTestBubble() throws Exception {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      config.registerRemoteVcSite(group.getRemoteSite(), USER, PASSWORD);
      try {
         assertEquals("The replication does NOT have a test bubble image.",
               group.getReplicationTestBubbleStatus(USER, PASSWORD));
         assertSucceeded(group.onlineSync());
         // an administrator makes a test image of the instance on site 2 (the plug-in has no job for it)
         Client two = site2.login();
         try {
            ManagedObjectReference image = two.createStub(ReplicaManager.class, site2.content(two).getReplicaManager())
                  .createTestBubbleImage(new ManagedObjectReference(group.getMoRef().getType(),
                        group.getMoRef().getValue(), null), null, false, null, true, true);
            TaskInfo made = SitePairingTest.waitForTask(two, image);
            assertEquals(TaskInfo.State.success, made.getState(), "test image: " + made.getError());
         } finally {
            two.shutdown();
         }
         assertEquals("The replication has a test bubble image. Test cleanup needs to be performed before VM recover.",
               group.getReplicationTestBubbleStatus(USER, PASSWORD));
      } finally {
         config.unregisterRemoteVcSite(group.getRemoteSite());
      }
   }

   private static Site site() {
      return (Site) factory.findAll("Site", "").getElements().get(0);
   }

   private static VcRemoteSite remoteSite(String name) {
      return factory.findChildrenInRelation(new InventoryRef("Site", site().getId()), "VcRemoteSite").stream()
            .map(VcRemoteSite.class::cast).filter(r -> name.equals(r.getName())).findFirst()
            .orElseThrow(() -> new AssertionError("no remote site " + name));
   }

   private static String vcUrl(SitePairingTest.Site site) {
      return "https://127.0.0.1:" + site.standIn.getPort() + "/sdk";
   }

   private static String lsAddress(SitePairingTest.Site site) {
      return "https://127.0.0.1:" + site.standIn.getPort();
   }
}
