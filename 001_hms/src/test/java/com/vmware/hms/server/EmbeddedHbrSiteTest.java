package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.HmsService;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A site as the appliance runs it (InProcessSite with vm-34 as the appliance VM), in scale-out mode: the
 * server registers the replication server embedded in the appliance, the hosts' servers' broker, at its
 * start. It binds 127.0.0.1:8123 and writes
 * /etc/vmware/hbrsrv.uuid.conf (put back when the stand-in stops): where other runs may use them, run
 * it under the appliance lock (flock /tmp/hms-appliance.lock).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmbeddedHbrSiteTest {

   private static InProcessSite site;
   private static Client client;
   private static ServiceInstanceContent content;

   @BeforeAll
   static void startServer() throws Exception {
      site = InProcessSite.start("vm-34", "scale-out-mode", "true");
      HmsService hms = site.server.getContext().getBean(HmsService.class);
      InProcessSite.waitFor("stage 2 of the server's start", () -> hms.isRunning());
      client = site.newLoggedInHmsClient();
      content = InProcessSite.serviceInstance(client).getContent();
   }

   @AfterAll
   static void stopServer() throws Exception {
      if (client != null) {
         client.shutdown();
      }
      if (site != null) {
         site.close();
      }
   }

   @Test
   @Order(1) // first, while no host's replication server is registered
   void aSupportBundleHoldsTheBundleOfTheRegisteredReplicationServer() throws Exception {
      ManagedObjectReference hbr = (ManagedObjectReference) succeeded(client.createStub(SiteManager.class,
            content.getSiteManager()).registerOutOfInventoryHbrServer("https://127.0.0.1:" + site.standIn.getPort()
                  + "/hbr", site.standIn.getThumbprint(), null)).getResult();
      DiagnosticsManager diag = client.createStub(DiagnosticsManager.class, content.getDiagnosticsManager());
      InProcessSite.withSupportBundleFolders(() -> {
         succeeded(diag.generateSupportBundle());

         // The embedded server's bundle is not kept; the registered server's is, read through the server.
         DiagnosticsManager.HbrSupportBundleInfo[] hbrBundles = diag.listSupportBundles()[0].getHbrBundles();
         assertEquals(1, hbrBundles.length);
         assertEquals(hbr.getValue(), hbrBundles[0].getHbr().getValue());
         assertNull(hbrBundles[0].getError());
         assertEquals("PK", new String(diag.retrieveSupportBundleChunk(hbrBundles[0].getInfo().getKey(), 0, 2)
               .asArray(), StandardCharsets.US_ASCII));
      });
   }

   @Test
   void theBrokerEndpointIsTheEmbeddedServers() {
      ReplicaManager.HbrBrokerEndpoint[] endpoints = client.createStub(ReplicaManager.class,
            content.getReplicaManager()).getHbrBrokerEndpoints();
      assertEquals(1, endpoints.length);
      // the certificate the server read from the appliance VM's guest info when it registered it
      assertEquals(site.standIn.getThumbprint().toLowerCase(),
            SslUtil.calcThumbprint(endpoints[0].getCertificate(), "SHA-256", true).toLowerCase());
   }

   @Test
   void registersAHostsReplicationServerInScaleOutMode() throws Exception {
      SiteManager siteManager = client.createStub(SiteManager.class, content.getSiteManager());
      BlockingFuture<ManagedObjectReference> registered = new BlockingFuture<>();
      siteManager.registerHbrsrvuw("https://localhost:" + site.standIn.getPort() + "/hbrsrvuw/host-11", null, null,
            "host-11", null, null, null, registered);
      ManagedObjectReference host = (ManagedObjectReference) succeeded(registered.get()).getResult();
      assertTrue(Arrays.stream(siteManager.getHbrServers()).anyMatch(s -> s.getValue().equals(host.getValue())));
      HbrServer.ExtendedInfo info = client.createStub(HbrServer.class, host).getInfo();
      assertTrue(info.getIsHostBased());
      assertTrue(info.isConnected());
   }

   private static TaskInfo succeeded(ManagedObjectReference task) throws Exception {
      TaskInfo info = VimTaskMonitor.waitForTask(client.createStub(Task.class, task));
      assertEquals(TaskInfo.State.success, info.getState(), "task " + task.getValue() + ": " + info.getError());
      return info;
   }
}
