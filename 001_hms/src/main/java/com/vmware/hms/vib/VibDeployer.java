/*
 * Installs the hbr agent VIB on ESX hosts through the vCenter PatchManager, retrying until it
 * succeeds or is stopped. startDeploy registers one CompletableFuture per host id in
 * hostIdToDeployOp. doDeploy skips vLCM-managed hosts, looks up the host's PatchManager and calls
 * installVib, which starts InstallV2 pointing the host at this HMS's VIB URL and monitors the
 * resulting task. Every failure goes through scheduleRetry, which later re-enters through the
 * private startDeploy only if the same op is still registered. stopDeploy removes and cancels the
 * op, and hooks on that future then cancel pending retries and task monitors.
 */
package com.vmware.hms.vib;

import com.vmware.hms.db.entities.HmsLocalServerEntity;
import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.monitor.taskutil.TaskMonitorFacade;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.PatchManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class VibDeployer {

   /**
    * Must match the path VibDownloadServlet accepts, because the host downloads the VIB from this
    * path on this HMS.
    */
   public static final String HBR_AGENT_PATH = "/vib/vmware-hbr-agent.vib";

   public final boolean autoInstallHbragentVib;

   private final Logger log = LoggerFactory.getLogger(VibDeployer.class);

   /**
    * Local vCenter address and port, used as the HTTP proxy the host goes through when fetching
    * the VIB.
    */
   protected final String localVcAddr;
   protected final int localVcPort;

   /**
    * Address and port of this HMS, put into the https VIB URL handed to the host.
    */
   protected final String thisHmsAddr;
   protected final int thisHmsPort;

   private final ServerRegistryHms serverRegistry;

   private final ScheduledExecutorService scheduledExec;

   /**
    * Holds at most one op per host. Entries are added with putIfAbsent, swapped with replace(key,
    * old, new) on retries, and dropped with the two-argument remove, so a finished op never
    * removes a newer one. Cancelling the stored future is what stops that op's pending retry and
    * task monitors.
    */
   private final ConcurrentMap<String, Future<?>> hostIdToDeployOp = new ConcurrentHashMap<>();

   private final long retryIntervalMillis;

   public VibDeployer(LocalVcRepository localVcRepository,
         HmsLocalServerRepository thisHmsRepository,
         boolean installHbragentVib, 
         ServerRegistryHms serverRegistry,
         ScheduledExecutorService scheduledExec, 
         long retryIntervalSeconds) {
      this.serverRegistry = serverRegistry;
      this.scheduledExec = scheduledExec;
      // The VC and HMS endpoints are read once here, so later changes in the repositories are not
      // seen by this instance.
      LocalVcEntity localVc = localVcRepository.getLocalVc();
      localVcAddr = localVc.getAddress();
      localVcPort = localVc.getPort();

      HmsLocalServerEntity thisHms = thisHmsRepository.getLocalSite();
      thisHmsAddr = thisHms.getAddress();
      thisHmsPort = thisHms.getPort();
      autoInstallHbragentVib = installHbragentVib;
      // Example: a retryIntervalSeconds of 30 becomes 30000 milliseconds for the scheduler.
      retryIntervalMillis = TimeUnit.SECONDS.toMillis(retryIntervalSeconds);
   }

   /**
    * Starts a hms vib install attempt on the given host.
    * If a deploy operation is already running for the host, does nothing.
    */
   public void startDeploy(String hostId) {
      CompletableFuture<Void> opFuture = new CompletableFuture<>();
      // putIfAbsent makes the check and the registration one atomic step, so two concurrent calls
      // for the same host start only one op.
      if (hostIdToDeployOp.putIfAbsent(hostId, opFuture) != null) {
         log.info("Ongoing deploy vib op for host {}. Will not start new one.", hostId);
         return;
      }
      // else - atomically registered a new op for the host.
      doDeploy(hostId, opFuture);
   }

   public void stopDeploy(String hostId) {
      Future<?> currentOp = hostIdToDeployOp.remove(hostId);
      if (currentOp != null) {
         // cancel(false) completes the future, which fires the whenComplete hooks from
         // scheduleRetry and monitorTask that cancel a scheduled retry and any task monitoring.
         // Callbacks still running then fail the replace check in the private startDeploy.
         currentOp.cancel(false);
      }
   }

   private void startDeploy(String hostId, Future<?> previousOp) {
      CompletableFuture<Void> newOpFuture = new CompletableFuture<>();
      // replace succeeds only if the map still holds previousOp. If stopDeploy removed it, or a
      // new op took its place, the retry ends without doing anything.
      if (!hostIdToDeployOp.replace(hostId, previousOp, newOpFuture)) {
         log.info("Ongoing deploy vib op - will not start new one.");
         return;
      }
      doDeploy(hostId, newOpFuture);
   }

   private void scheduleRetry(String hostId, CompletableFuture<Void> prevOpFuture) {
      log.info("Scheduling a retry for VIB deployment on host {}", hostId);
      // The retry re-enters with prevOpFuture as the expected map value, so the replace in
      // startDeploy can tell whether this op is still current.
      Future<?> nextOpFuture = scheduledExec.schedule(
            () -> startDeploy(hostId, prevOpFuture),
            retryIntervalMillis,
            TimeUnit.MILLISECONDS);
      // If the op was already cancelled, whenComplete runs at once and the retry just scheduled is
      // cancelled immediately.
      prevOpFuture.whenComplete((unused, throwable) -> {
         nextOpFuture.cancel(false);
      });
   }

   private void doDeploy(final String hostId, CompletableFuture<Void> opFuture) {
      log.info("Starting vib install on host {}", hostId);
      ManagedObjectReference hostRef = new MoRef(HostSystem.class, hostId);
      final VcGateway vcGateway;
      try {
         vcGateway = serverRegistry.getAdminVcGateway();
         // vLCM-managed hosts get no VIB from this class. The entry is removed so that a later
         // startDeploy can register a new op.
         if (vcGateway.isVlcmManagedHost(hostRef)) {
            log.info("VIB deployment on host {} skipped (vLCM-managed)", hostId);
            hostIdToDeployOp.remove(hostId, opFuture);
            return;
         }
      } catch (Exception exc) {
         log.warn("Unable to check if host {} is vLCM-managed.", hostId, exc);
         scheduleRetry(hostId, opFuture);
         return;
      }

      getPatchManager(hostId, vcGateway.getView())
            .whenComplete((pmRef, fault) -> {
               if (fault != null) {
                  log.warn("Unable to get PatchManager ref for host {}", hostId, fault);
                  scheduleRetry(hostId, opFuture);
                  return;
               }
               installVib(pmRef, vcGateway, hostRef, opFuture);
            });
   }

   /**
    * Chains stub creation for the host with an asynchronous getConfigManager call, and a failure
    * in either step arrives as the fault in doDeploy's whenComplete.
    */
   private CompletableFuture<ManagedObjectReference> getPatchManager(String hostId, VcServerView adminView) {
      return createStub(adminView, HostSystem.class, hostId)
            .thenCompose(host -> {
               VlsiCompletableFuture<ConfigManager> cmFuture = new VlsiCompletableFuture<>();
               host.getConfigManager(cmFuture);
               return cmFuture.thenApply(ConfigManager::getPatchManager);
            });
   }

   private CompletableFuture<ManagedObjectReference> startInstallVib(
         ManagedObjectReference patchManagerRef,
         VcServerView adminView) {
      PatchManager.PatchManagerOperationSpec opSpec = new PatchManager.PatchManagerOperationSpec();
      // The host reaches this HMS through the local vCenter, which acts as an HTTP proxy on
      // localVcPort.
      opSpec.setProxy(new StringBuilder("http://").append(localVcAddr).toString());
      opSpec.setPort(localVcPort);

      URI vibUrl;
      try {
         vibUrl = new URI("https", null, thisHmsAddr, thisHmsPort, HBR_AGENT_PATH, null, null);
      } catch (URISyntaxException e) {
         return CompletableFuture.failedFuture(e);
      }

      return createStub(adminView, PatchManager.class, patchManagerRef.getValue())
            .thenCompose(patchManager -> {
               VlsiCompletableFuture<ManagedObjectReference> taskFuture = new VlsiCompletableFuture<>();
               // InstallV2 delivers the ref of a vCenter task through taskFuture, not the install
               // result, which comes later from monitoring that task.
               patchManager.InstallV2(null, null, new String[] { vibUrl.toString() }, opSpec , taskFuture);
               return taskFuture;
            });
   }

   private void installVib(
         ManagedObjectReference patchManagerRef,
         VcGateway vcGateway,
         ManagedObjectReference hostRef,
         CompletableFuture<Void> opFuture) {
      String hostId = hostRef.getValue();
      // Checked before InstallV2 is called, so a stopped op does not start a new task on the host.
      if (opFuture.isCancelled()) {
         log.info("Install vib operation cancelled for host {}", hostId);
         return;
      }
      startInstallVib(patchManagerRef, vcGateway.getView())
            .whenComplete((taskRef, fault) -> {
               if (fault != null) {
                  // Faults from thenCompose stages can arrive wrapped in CompletionException, so
                  // the cause is unwrapped before the TaskInProgress check.
                  if (fault instanceof CompletionException) {
                     fault = fault.getCause();
                  }
                  if (fault instanceof TaskInProgress) {
                     var taskInProgress = ((TaskInProgress) fault).getTask();
                     log.warn("Another task with ref {} in progress for host {}", taskInProgress, hostId);
                     // When another task blocks the install, this waits for that task to end,
                     // whatever its outcome. It then restarts the deploy through the replace check
                     // instead of waiting out the retry delay.
                     monitorTask(taskInProgress, vcGateway.getView(), opFuture)
                           .whenComplete((innerResult, innerFault) -> startDeploy(hostId, opFuture));
                  } else {
                     log.warn("Vib deploy task failed for host {}", hostId, fault);
                     scheduleRetry(hostId, opFuture);
                  }
                  return;
               }
               monitorTask(taskRef, vcGateway.getView(), opFuture)
                     .whenComplete((innerResult, innerFault) -> {
                        if (innerFault != null) {
                           log.warn("Unable to install vib on host {}. ", hostId, innerFault);
                           scheduleRetry(hostId, opFuture);
                        } else {
                           // The monitored result is cast to PatchManager.Result. A true return
                           // ends the op and unregisters it, while false schedules a retry.
                           if (processResult((PatchManager.Result) innerResult, hostRef, vcGateway)) {
                              hostIdToDeployOp.remove(hostId, opFuture);
                           } else {
                              scheduleRetry(hostId, opFuture);
                           }
                        }
                     });
            });
   }

   private <T> CompletableFuture<T> monitorTask(ManagedObjectReference taskRef, VcServerView adminView, CompletableFuture<Void> opFuture) {
      CompletableFuture<T> resultFuture = TaskMonitorFacade.monitorVcTask(taskRef, adminView);
      // Cancelling opFuture cancels the monitor, which sends the caller's callbacks down their
      // fault paths, where the replace check or the already-done opFuture stops further work.
      opFuture.whenComplete((unused, unusedFault) -> {
         resultFuture.cancel(false);
      });
      return resultFuture;
   }

   private boolean processResult(PatchManager.Result result, ManagedObjectReference hostRef, VcGateway vcGateway) {
      String resultXml = result.getXmlResult();
      String hostId = hostRef.getValue();
      String errorCode = null;

      // Returns true when the op should end and false when it should be retried.
      try {
         DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
         // Do not resolve external entities or DTDs from the host response
         documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         documentBuilderFactory.setXIncludeAware(false);
         documentBuilderFactory.setExpandEntityReferences(false);
         Document xmlDocument = documentBuilderFactory.newDocumentBuilder()
               .parse(new InputSource(new StringReader(resultXml)));
         XPath xPath = XPathFactory.newInstance().newXPath();
         String expression = "/esxupdate-response/error/errorCode";
         // evaluate returns an empty string when the errorCode element is absent, which the check
         // below counts as a successful install.
         errorCode = xPath.compile(expression).evaluate(xmlDocument);
      } catch (Exception exc) {
         log.error("Unable to parse response from host {}", hostId, exc);
         // Can't parse. Avoid infinite retry loop
         return true;
      }
      if ("".equals(errorCode)) {
         log.info("VIB {} deployed on host {}", HBR_AGENT_PATH, hostId);
      } else if ("82".equals(errorCode)) {
         log.info("VIB {} already present on host {}", HBR_AGENT_PATH, hostId);
      } else {
         log.warn("VIB deployment failure on host {}:\n{}", hostId, resultXml);
         return false;
      }
      // Runs asynchronously on the scheduler and its result is ignored, so processResult returns
      // without waiting for it.
      scheduledExec.submit(() -> vcGateway.getHbrAgentScaleOutSupport(hostRef, true));
      return true;
   }

   private <T extends ManagedObject> CompletableFuture<T> createStub(VcServerView adminView, Class<? extends T> clazz,
         String moId) {
      // Catching Throwable turns a synchronous stub failure into a failed future, so it goes
      // through the same whenComplete fault paths as asynchronous errors.
      try {
         return CompletableFuture.completedFuture(adminView.createStub(clazz, new MoRef((Class) clazz, moId)));
      } catch (Throwable t) {
         log.error("Unable to create stub for {}:{}", clazz.getName(), moId, t);
         return CompletableFuture.failedFuture(t);
      }
   }
}
