/*
 * Runs the server in-process with a few settings overridden, logs in the way a plug-in does, and
 * checks its API calls and background jobs from the outside. The shared state is the static site,
 * the two clients and the service content. startServer fills them once, every test reads them, and
 * stopServer releases them. Several tests start a task by deleting an unknown support bundle and
 * then poll with InProcessSite.waitFor, because the server finishes that work asynchronously. The
 * ordering annotation only pins the support-bundle test last, since it registers a replication
 * server that the other tests must not see.
 */
package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.esx.settings.depots.Offline;
import com.vmware.hms.HmsService;
import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.table.TransferredBytes;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.jvsl.vapi.client.VapiService;
import com.vmware.vim.binding.hms.ChangeManager;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.HmsTask;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.TaskManager;
import com.vmware.vim.binding.hms.VmReplicationCapabilityKeyedValue;
import com.vmware.vim.binding.hms.fault.InvalidUpdateTokenFault;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * API jobs of a server started as App starts it (InProcessSite), called after a
 * login through the remote-call client: log levels, task tracking, replication capabilities of the
 * site and of the stand-in's VMs, historical statistics (rrdtool, files in a temp dir) and the
 * change feed with its property fetch; background jobs: telemetry uploads, the HBR agent depot
 * deployed in the VC, the certificate expiry check (a warning period longer than the certificate).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerApiCallsTest {

   /**
    * Name of the agent depot archive; its version part matches the owner data that
    * deploysTheHbrAgentDepotInTheVc waits for.
    */
   private static final String DEPOT = "VMware-ESXi-8.0.3-0-hbragent.zip";
   /**
    * Shared by every test; built in startServer and closed in stopServer.
    */
   private static InProcessSite site;
   private static Client client;
   private static Client vcClient;
   private static ServiceInstanceContent content;

   @BeforeAll
   static void startServer() throws Exception {
      // Telemetry consent and the stand-in's upload service; the HBR agent depot the server deploys.
      System.setProperty("ph.ceip.enabled", "true");
      // The depot folder is a fresh temp directory, so only the archive written here can be found
      // in it.
      Path vib = Files.createTempDirectory("vib");
      // The archive holds a single, empty index.xml entry; try-with-resources closes the entry and
      // the stream, which completes the zip file.
      try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(vib.resolve(DEPOT)))) {
         zip.putNextEntry(new ZipEntry("index.xml"));
      }
      // Settings are passed as key/value pairs: a short telemetry upload period, the depot folder
      // just made, and a certificate warning period.
      site = InProcessSite.start(null, "ph-collector-buf-upload-period-millis", "500", "hbr-vib-dir", vib.toString(),
            "hms-certificate-warning-period", "400");
      // These properties are set only after start because the port and thumbprint of site.standIn
      // exist only once it is running.
      System.setProperty("ph.upload.url", "https://127.0.0.1:" + site.standIn.getPort() + "/ph/upload");
      System.setProperty("ph.upload.thumbprint", site.standIn.getThumbprint());
      HmsService hms = site.server.getContext().getBean(HmsService.class);
      // API calls are made only after the service reports running, so that no test races the
      // second start stage.
      InProcessSite.waitFor("stage 2 of the server's start", () -> hms.isRunning());

      // Login as the plug-in does: a VC session, then the server's session manager.
      vcClient = Client.Factory.createClient(new URI("https://127.0.0.1:" + site.standIn.getPort() + "/sdk"),
            version8.class, InProcessSite.clientConfiguration(site.standIn.getThumbprint()));
      // The VC service instance is reached through its fixed managed object reference, with no
      // lookup.
      com.vmware.vim.binding.vim.ServiceInstance vcSi = vcClient.createStub(
            com.vmware.vim.binding.vim.ServiceInstance.class,
            new ManagedObjectReference("ServiceInstance", "ServiceInstance", null));
      // The VC session this login returns supplies the key and user name that are handed to
      // loginByVcSessionId below.
      com.vmware.vim.binding.vim.UserSession vcSession = vcClient.createStub(
            com.vmware.vim.binding.vim.SessionManager.class, vcSi.getContent().getSessionManager())
            .login(InProcessSite.USER, InProcessSite.PASSWORD, null);
      client = site.newHmsClient();
      // The content holds the references of every manager stub that the tests create.
      content = InProcessSite.serviceInstance(client).getContent();
      client.createStub(SessionManager.class, content.getSessionManager())
            .loginByVcSessionId(vcSession.key, vcSession.userName, null);
   }

   @AfterAll
   static void stopServer() throws Exception {
      // Each field may still be null if startServer failed partway, so each shutdown is guarded.
      // Clients go first, then the site.
      if (client != null) {
         client.shutdown();
      }
      if (vcClient != null) {
         vcClient.shutdown();
      }
      if (site != null) {
         site.close();
      }
      // The system properties set in startServer are cleared so that they cannot leak into other
      // test classes in the same JVM.
      for (String p : new String[] { "ph.ceip.enabled", "ph.upload.url", "ph.upload.thumbprint" }) {
         System.clearProperty(p);
      }
   }

   @Test
   void setsAndReadsALogLevel() {
      DiagnosticsManager diag = client.createStub(DiagnosticsManager.class, content.getDiagnosticsManager());
      // A valid level is read back unchanged before an invalid one is tried.
      diag.setLogLevel("hms.diag", "DEBUG");
      assertEquals("DEBUG", diag.getLogLevel("hms.diag"));
      // Not a level name: nothing changes.
      diag.setLogLevel("hms.diag", "LOUD");
      assertEquals("DEBUG", diag.getLogLevel("hms.diag"));
   }

   @Test
   void aPageOfUserSessionsCountsAllSessions() {
      // A page smaller than the session list (the test's own login is one session).
      SessionManager.UserSessionPage page = client.createStub(SessionManager.class, content.getSessionManager())
            .getUserSessionPage(0, 0);
      // With both arguments 0 the page holds no sessions, yet the total still counts the session
      // of this test's own login.
      assertEquals(0, page.getSessions().length);
      assertTrue(page.getTotalCount() > 0, "total count: " + page.getTotalCount());
   }

   @Test
   void tracksTheTaskOfADiagnosticsCall() throws Exception {
      // The cutoff is a minute before the call, so the task created next is dated after it.
      Calendar since = Calendar.getInstance();
      since.add(Calendar.MINUTE, -1);
      ManagedObjectReference taskRef = deleteUnknownBundle();
      HmsTask task = client.createStub(HmsTask.class, taskRef);
      // The task ends in error because the bundle does not exist; the fault checked next is
      // NotFound.
      InProcessSite.waitFor("the task to end", () -> task.getInfo().getState() == TaskInfo.State.error);
      TaskInfo info = task.getInfo();
      assertTrue(info.getError() instanceof NotFound, "error: " + info.getError());

      TaskManager tasks = client.createStub(TaskManager.class, content.getTaskManager());
      // Matching is by reference value, because the stubs returned are not the same objects.
      assertTrue(Arrays.stream(tasks.getTasksCreatedSince(since, null)).anyMatch(t -> t.getValue().equals(taskRef.getValue())),
            "listed as created since a minute ago");
      // A task that has ended must drop out of the unfinished list.
      assertTrue(Arrays.stream(tasks.getUnfinishedTasks()).noneMatch(t -> t.getValue().equals(taskRef.getValue())),
            "no longer unfinished");
   }

   @Test
   @Order(Integer.MAX_VALUE) // last: the other jobs run with no replication server registered
   void aSupportBundleHoldsTheBundleOfTheOnlyRegisteredReplicationServer() throws Exception {
      // This site has no embedded replication server: the registered one is the only one listed.
      SiteManager sites = client.createStub(SiteManager.class, content.getSiteManager());
      // Registration runs as a task, and its result is the reference of the new replication
      // server.
      ManagedObjectReference hbr = (ManagedObjectReference) succeeded(sites.registerOutOfInventoryHbrServer(
            "https://127.0.0.1:" + site.standIn.getPort() + "/hbr", site.standIn.getThumbprint(), null)).getResult();
      DiagnosticsManager diag = client.createStub(DiagnosticsManager.class, content.getDiagnosticsManager());
      try {
         InProcessSite.withSupportBundleFolders(() -> {
            succeeded(diag.generateSupportBundle());

            // The first listed bundle is the one just generated, and it holds one entry per
            // registered replication server.
            DiagnosticsManager.HbrSupportBundleInfo[] hbrBundles = diag.listSupportBundles()[0].getHbrBundles();
            assertEquals(1, hbrBundles.length);
            assertEquals(hbr.getValue(), hbrBundles[0].getHbr().getValue());
         });
      } finally {
         // Unregistering happens in finally, so the server is removed even if an assertion fails.
         succeeded(sites.unregisterHbrServer(hbr));
      }
   }

   @Test
   void reportsReplicationCapabilitiesOfTheStandInsVms() throws Exception {
      // With the replication agent stopped on the VM's host the server asks no scale-out support
      // of the host; an unknown VM gets its fault in its own entry.
      com.vmware.vim.binding.vim.host.ServiceSystem services = vcClient.createStub(
            com.vmware.vim.binding.vim.host.ServiceSystem.class,
            new ManagedObjectReference("HostServiceSystem", "serviceSystem-host-11"));
      // Stopping is asynchronous; get() blocks until the VC side has finished, so the query below
      // sees the agent stopped.
      BlockingFuture<Void> stopped = new BlockingFuture<>();
      services.stop("hbr-agent", stopped);
      stopped.get();
      try {
         ReplicationManager rm = client.createStub(ReplicationManager.class, content.getReplicationManager());
         // The answer keeps the order of the request: the known VM first, the unknown one second.
         VmReplicationCapabilityKeyedValue[] caps = rm.queryReplicationCapabilities(new ManagedObjectReference[] {
               new ManagedObjectReference("VirtualMachine", "vm-31"),
               new ManagedObjectReference("VirtualMachine", "vm-999") });
         assertEquals(2, caps.length);
         assertEquals("vm-31", caps[0].getKey().getValue());
         assertNull(caps[0].getFault());
         assertEquals("application", caps[0].getValue().getQuiesceModeSupported());
         assertTrue(caps[0].getValue().isCompressionSupported());
         // With the agent stopped, the reported minimum RPO for scale-out is 1.
         assertEquals(1L, caps[0].getValue().getMinRpoScaleOut());
         assertEquals("vm-999", caps[1].getKey().getValue());
         assertTrue(caps[1].getFault() instanceof NotFound, "fault: " + caps[1].getFault());
         // An entry carrying a fault has no capability value.
         assertNull(caps[1].getValue());
      } finally {
         // The agent is restarted in finally and awaited, so later tests find the host as it was.
         BlockingFuture<Void> started = new BlockingFuture<>();
         services.start("hbr-agent", started);
         started.get();
      }
   }

   @Test
   void reportsTheSitesReplicationCapabilities() throws Exception {
      ReplicaManager replicas = client.createStub(ReplicaManager.class, content.getReplicaManager());
      // The licence is unknown (null) until the server's first licence check has asked the VC,
      // which holds no subscription licence.
      InProcessSite.waitFor("the licence check", () -> "none".equals(replicas.getReplicationCapabilities().getSubscriptionLicense()));
      // Read again after the wait, so the asserted values come from the same state that has the
      // licence set.
      ReplicationCapabilities caps = replicas.getReplicationCapabilities();
      assertEquals("application", caps.getSupportedQuiesceMode());
      assertEquals(1L, caps.getMinRpo());
      assertEquals(1440L, caps.getMaxRpo());
   }

   @Test
   void answersTransferredBytesFromTheRrdFiles() throws Exception {
      // Two samples of a VM's byte counter, written with the server's own statistics tables (as
      // its collector writes them) into the rrd folder of its configuration.
      DatabaseConfig config = site.server.getContext().getBean(DatabaseConfig.class);
      TransferredBytes table = new TransferredBytes(config);
      // The step is read from the server's own configuration, so the file lines up with what the
      // server reads.
      long step = config.getStep();
      // Aligns t0 to a step boundary, three steps back. For a step of 60 and now at 1,000,030 s:
      // 1,000,030/60 = 16,667, times 60 = 1,000,020, minus 180 gives t0 = 999,840.
      long t0 = System.currentTimeMillis() / 1000 / step * step - 3 * step;
      // The file has to exist, starting at t0, before any update is written to it.
      config.getRrd().create(table.getCreate("vm-32").step(step).start(t0).build());
      // Both samples fall one second after a boundary, one step apart. The counter grows by
      // 1,006,000 − 1,000,000 = 6,000 bytes.
      table.update("vm-32", 1_000_000L, t0 + 1);
      table.update("vm-32", 1_006_000L, t0 + step + 1);

      StatisticsManager stats = client.createStub(StatisticsManager.class, content.getStatisticsManager());
      // The window runs from one step before t0 to two steps after it, which covers both samples.
      HistoricalData[] data = stats.getTransferredBytesPerVm(new ManagedObjectReference("VirtualMachine", "vm-32"),
            calendar(t0 - step), calendar(t0 + 2 * step));
      // The two samples make one interval, so a single data point is expected.
      assertEquals(1, data.length, Arrays.toString(data));
      assertEquals(6000L, data[0].getValue());
      // Bounds come back in milliseconds while t0 is in seconds, hence the factor of 1000.
      assertEquals((t0) * 1000, data[0].getStartTime());
      assertEquals((t0 + step) * 1000, data[0].getEndTime());
   }

   @Test
   void changeFeedReportsANewTaskAndFetchesItsProperties() throws Exception {
      ChangeManager changes = client.createStub(ChangeManager.class, content.getChangeManager());
      // The token is taken before the task exists, so the task's creation appears among the
      // updates after it.
      String token = changes.getLatestToken();
      ManagedObjectReference taskRef = deleteUnknownBundle();
      InProcessSite.waitFor("the task's creation in the change feed", () -> Arrays.stream(changes.getUpdates(token, null).getChanges())
            .anyMatch(c -> c.getObject().getValue().equals(taskRef.getValue()) && "create".equals(c.getKind())));

      // The server matches a spec's type against the Java class of the object's type (and loads
      // it with Class.forName for "all"), so the spec names the binding class.
      ChangeManager.ObjectsPropertiesSpec spec = new ChangeManager.ObjectsPropertiesSpec();
      // Same type and server GUID as the real task, but an unknown value, so only the object
      // lookup can fail.
      ManagedObjectReference gone = new ManagedObjectReference(taskRef.getType(), "no-such-task", taskRef.getServerGuid());
      spec.setObjectSet(new ManagedObjectReference[] { taskRef, gone });
      spec.setPropSet(new PropertyCollector.PropertySpec[] {
            new PropertyCollector.PropertySpec(new TypeName(HmsTask.class.getName()), null, new String[] { "info" }) });
      ChangeManager.Properties props = changes.fetchProperties(new ChangeManager.ObjectsPropertiesSpec[] { spec });
      // An object the server does not have is reported on its own; the others are still read.
      assertEquals(1, props.getMissingObjects().length);
      assertEquals("no-such-task", props.getMissingObjects()[0].getObject().getValue());
      assertTrue(props.getMissingObjects()[0].getFault() instanceof ManagedObjectNotFound,
            "fault: " + props.getMissingObjects()[0].getFault());
      assertEquals(1, props.getObjects().length);
      ChangeManager.ObjectProperty[] read = props.getObjects()[0].getProperties();
      // On failure, the message lists the properties the server could not read.
      assertEquals(1, read.length, "missing: " + Arrays.toString(props.getObjects()[0].getMissingProperties()));
      assertEquals("info", read[0].getName());
      // The info value is a TaskInfo whose key is the task's reference value.
      assertEquals(taskRef.getValue(), ((TaskInfo) read[0].getValue()).getKey());
   }

   @Test
   void uploadsTheOperationsOfTasksToTheTelemetryService() throws Exception {
      // The resulting task is an operation. With the short upload period set in startServer, the
      // upload should arrive soon, so it is polled for.
      deleteUnknownBundle();
      InProcessSite.waitFor("a telemetry upload of an operation", () -> site.standIn.telemetryUploads().stream()
            .anyMatch(u -> u.contains("vr_operation")));
   }

   @Test
   void deploysTheHbrAgentDepotInTheVc() throws Exception {
      // An assumption skips the test, rather than failing it, when the upload port is served by
      // something else.
      assumeTrue(site.standIn.servesFileUploads(), "another stand-in serves the VC's file upload port");
      // The lifecycle endpoint is found through the lookup service that site.standIn serves, as a
      // real client would find it.
      PlatformService vlcm = JvslLookupServiceFactory.getLookupService("https://127.0.0.1:" + site.standIn.getPort()
            + "/lookupservice/sdk", site.standIn.getThumbprint()).getVlcmEndpoint();
      // try-with-resources closes the API session after polling.
      try (VapiService vapi = VapiService.createWithTokenAuth(vlcm, InProcessSite.token(site.standIn), null)) {
         Offline depots = vapi.createStub(Offline.class);
         // The server deploys the depot in the background, so the list is polled until an entry
         // carries the depot's version.
         InProcessSite.waitFor("the depot", () -> depots.list().values().stream().anyMatch(d -> "8.0.3-0".equals(
               d.getOwnerdata())));
      }
   }

   @Test
   void raisesASiteIssueWhenTheCertificateExpiresWithinTheWarningPeriod() throws Exception {
      SiteManager sites = client.createStub(SiteManager.class, content.getSiteManager());
      // The check runs in the background. Polling succeeds once any issue has type
      // hmsCertificateIssue.
      InProcessSite.waitFor("the certificate issue", () -> Arrays.stream(sites.getIssues(null))
            .anyMatch(i -> "hmsCertificateIssue".equals(i.issueType)));
   }

   @Test
   void changeFeedRefusesATokenOfAnotherServer() {
      ChangeManager changes = client.createStub(ChangeManager.class, content.getChangeManager());
      // A token that this server did not issue.
      String token = "not-this-server(0)";
      // The fault carries back the refused token unchanged, which the next line checks.
      InvalidUpdateTokenFault fault = assertThrows(InvalidUpdateTokenFault.class, () -> changes.getUpdates(token, 10));
      assertEquals(token, fault.getToken());
   }

   /** A diagnostics call that makes a task of the server: deleting a bundle nobody made. */
   private static ManagedObjectReference deleteUnknownBundle() {
      // The call returns a task reference at once; the unknown name makes that task end in error.
      return client.createStub(DiagnosticsManager.class, content.getDiagnosticsManager())
            .deleteSupportBundle("no-such-bundle");
   }

   /**
    * Blocks until the task ends, then asserts success and puts the task's error in the failure
    * message. It returns the info so callers can read the result.
    */
   private static TaskInfo succeeded(ManagedObjectReference task) throws Exception {
      TaskInfo info = VimTaskMonitor.waitForTask(client.createStub(Task.class, task));
      assertEquals(TaskInfo.State.success, info.getState(), "task " + task.getValue() + ": " + info.getError());
      return info;
   }

   /**
    * Turns epoch seconds into a Calendar, because the statistics API takes Calendar bounds.
    */
   private static Calendar calendar(long seconds) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(seconds * 1000);
      return c;
   }
}
