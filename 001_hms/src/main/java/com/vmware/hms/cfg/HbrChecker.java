/*
 * Runs a start-up check of replication servers on the calling thread under a SystemSession. init
 * installs the session and first makes sure the server flagged as internally managed is
 * registered, or has its connection parameters refreshed. It then reconciles the stored VM
 * identifiers of servers tagged for sync, and always clears the session afterwards. Registration
 * and repair both start a remote task, wait for its record in the task repository by id, and retry
 * only on connection or certificate-validation faults. The sync step finds each tagged server's VM
 * by IP or DNS name; when the identifier differs, it updates the record, drops the tag and repairs
 * the server.
 */
package com.vmware.hms.cfg;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.db.repository.impl.HmsTaskRepositoryImpl;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.fault.CertificateValidationFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class HbrChecker {
   private static final Logger log = LoggerFactory.getLogger("hms.configuration");

   @Autowired
   protected ConfigService configService;

   @Autowired
   protected SiteManager siteManager;

   @Autowired
   protected ManagedObjectFactory moFactory;

   @Autowired
   protected HmsTaskRepository taskRepository;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   protected EmbeddedHbrHelper embeddedHbrHelper;

   @Autowired
   protected HbrServerRepository hbrServerRepository;

   @Autowired
   protected ServerRegistryHms hmsServerRegistry;

   /**
    * Caps the tries in registerHbr and repairHbr; because a sleep follows every retryable failure,
    * six connection faults in a row spend 6 × 5000 ms = 30 seconds sleeping before giving up.
    */
   protected static final int MAX_ATTEMPTS = 6;
   protected static final long ATTEMPT_INTERVAL = 5000;

   /**
    * Marks server records whose VM identifier must be looked up again; the tag is removed once a
    * changed identifier has been written.
    */
   private static final String SYNC_HBR_VMMOID_TAG = "syncvmmoid";

   /**
    * An existing internally managed server is repaired with the fixed local URI, and otherwise a
    * new registration is made from the vm-mo-id setting. A blank or whitespace-only setting skips
    * registration with only an error log.
    */
   protected void checkEmbeddedHbr() throws InterruptedException, ExecutionException {
      if (embeddedHbrHelper.isEmbeddedHbrEnabled()) {
         log.info("Checking embedded VR server registration");

         String hbrManagementUri = "https://127.0.0.1:8123";

         String hbrServerMoId = getEmbeddedHbr();
         if (hbrServerMoId != null) {
            repairHbr(hbrServerMoId, hbrManagementUri);
         } else {
            String vmMoId = configService.getProperty("vm-mo-id");
            if (StringUtil.isTrimmedEmptyOrNull(vmMoId)) {
               log.error("The vm-mo-id configuration setting is not set! " +
                         "Skipping embedded VR server registration.");
            } else {
               registerHbr(vmMoId, hbrManagementUri);
            }
         }
      } else {
         log.info("Skipping embedded VR server registration");
      }
   }

   /**
    * Tagged servers with no stored identifier, or whose address matches no VM, are logged and
    * skipped so one bad record does not stop the rest. A matching identifier causes no write and
    * leaves the tag in place.
    */
   private void checkAndSyncVmMoids() throws Exception {
      List<HbrServerEntity> hbrServers = getTaggedHbrs(SYNC_HBR_VMMOID_TAG);
      log.debug("Number of VR servers tagged with 'syncvmmoid': " + hbrServers.size());
      if (hbrServers.isEmpty()) {
         return;
      }

      // The SearchIndex stub is built once from the local VC admin view and reused for every
      // tagged server.
      VcServerView vcView = (VcServerView) hmsServerRegistry.getLocalVcServer().getAdminView();
      SearchIndex searchIndex = (SearchIndex) vcView.createStub(SearchIndex.class,
            ((VcConnectionContext) (Object) vcView.getConnectionContext()).getSic().getSearchIndex());

      for (HbrServerEntity hbr : hbrServers) {
         String hbrServerName = hbr.getHbrServerName();
         String hbrVmMoId = hbr.getVmMoId();
         String hbrServerAddress = hbr.getServerAddress();

         if (hbrVmMoId == null) {
            log.warn(String.format("VR Server '%1$s' tagged with '%2$s ' has no vm moid",
                  hbrServerName, SYNC_HBR_VMMOID_TAG));
            continue;
         }

         ManagedObjectReference foundVmMoRef;
         // The lookup is chosen by the address form: a literal IP uses findByIp, anything else
         // findByDnsName. A null datacenter searches the whole inventory, and true limits matches
         // to virtual machines.
         if (InetUtil.isIPAddress(hbrServerAddress)) {
            foundVmMoRef = searchIndex.findByIp(null, hbrServerAddress, true);
         } else {
            foundVmMoRef = searchIndex.findByDnsName(null, hbrServerAddress, true);
         }
         if (foundVmMoRef == null) {
            log.error(String.format("Failed to find vm with address '%1$s' for VR Server '%2$s'",
                  hbrServerAddress, hbrServerName));
            continue;
         }

         if (!hbrVmMoId.equals(foundVmMoRef.getValue())) {
            log.info(String.format("VR Server '%1$s' vm moid has changed from '%2$s' to '%3$s'",
                  hbrServerName, hbrVmMoId, foundVmMoRef.getValue()));

            // May be null when the name cannot be read; setVmDataForHbr then keeps the stored
            // name.
            String foundVmName = getVmName(vcView, foundVmMoRef);

            setVmDataForHbr(hbr, foundVmMoRef.getValue(), foundVmName);

            // The tag is removed only after the new identifier is stored, so an exception during
            // the update leaves the server tagged for the next run.
            cleanupSyncVmMoidTagForHbr(hbr);

            repairHbr(hbr.getMoValue(), null);

            log.info(String.format("VR Server '%1$s' repaired and cleaned-up after vm moid sync.",
                  hbrServerName));
         }
      }
   }

   /**
    * Gets a list with HBR servers tagged with a particular tag
    * @param tag tag to query for
    * @return list of tagged HBR servers
    */
   @Transactional(readOnly = true)
   private List<HbrServerEntity> getTaggedHbrs(String tag) {
      return hbrServerRepository.findByTag(tag);
   }

   @Transactional
   private void setVmDataForHbr(HbrServerEntity hbrServerEntity, String vmMoId, String vmName) {
      hbrServerEntity.setVmMoId(vmMoId);
      if (StringUtils.isNotEmpty(vmName)) {
         hbrServerEntity.setHbrServerName(vmName);
      }
      hbrServerRepository.update(hbrServerEntity);
   }

   @Transactional
   private void cleanupSyncVmMoidTagForHbr(HbrServerEntity hbrServerEntity) {
      hbrServerRepository.removeTagFromHbr(hbrServerEntity.getMoValue(), SYNC_HBR_VMMOID_TAG);
   }

   /**
    * Any Throwable from stub creation or the name read is logged and turned into null, so a
    * missing name never aborts the sync loop.
    */
   private String getVmName(VcServerView vcView, ManagedObjectReference vmRef) {
      try {
         VirtualMachine vm = (VirtualMachine) vcView.createStub(VirtualMachine.class, vmRef);
         return vm.getName();
      } catch (Throwable e) {
         log.warn("Failed to get vm name for vm moid '" + vmRef.getValue() + "'");
         return null;
      }
   }

   /**
    * Fetches all registered server references from the site manager, then reads each server's
    * extended info in turn, blocking on every future. Returns the first internally managed
    * server's id, or null when there is none or the list is empty.
    */
   protected String getEmbeddedHbr() throws InterruptedException, ExecutionException {
      Future<ManagedObjectReference[]> fServers = new SynchronousFuture<>();
      siteManager.getHbrServers(fServers);
      ManagedObjectReference [] serverRefs = fServers.get();

      for (ManagedObjectReference serverRef : serverRefs) {
         HbrServer hbrServer = moFactory.loadHbrServer(serverRef.getValue());

         Future<HbrServer.ExtendedInfo> fInfo = new SynchronousFuture<>();
         hbrServer.getInfo(fInfo);
         HbrServer.ExtendedInfo info = fInfo.get();

         if (info.isInternallyManaged()) {
            return hbrServer._getRef().getValue();
         }
      }

      return null;
   }

   /**
    * Each attempt calls registerHbrServer and waits on the resulting task through
    * getTaskException. Success returns at once, while ConnectionFault or
    * CertificateValidationFault sleeps and retries. Any other fault breaks out, and both breaking
    * and running out of attempts end in the give-up log without throwing, so callers see failure
    * only in the log.
    */
   protected void registerHbr(String vmMoId, String managementUri)
         throws InterruptedException, ExecutionException {
      ManagedObjectReference vm = new MoRef(VirtualMachine.class, vmMoId);
      for (int attempt = 0; attempt < MAX_ATTEMPTS; ++attempt) {
         Future<ManagedObjectReference> future = new SynchronousFuture<ManagedObjectReference>();
         siteManager.registerHbrServer(vm, managementUri, null, future);

         Exception fault = getTaskException(future);

         if (fault == null) {
            log.info("The embedded VR server has been registered successfully");
            return;
         }

         log.error("Could not register embedded VR Server", fault);
         if (fault instanceof ConnectionFault || fault instanceof CertificateValidationFault) {
            Thread.sleep(ATTEMPT_INTERVAL);
            continue;
         }

         break;
      }

      log.error("Giving up on embedded VR Server registration.");
   }

   /**
    * Uses the same retry scheme as registerHbr, but pushes connection parameters to an existing
    * server loaded by moId instead of registering a new one.
    */
   protected void repairHbr(String moId, String managementUri)
         throws InterruptedException, ExecutionException {
      log.info("Repairing VR server: " + moId);
      HbrServer hbrServer = moFactory.loadHbrServer(moId);

      for (int attempt = 0; attempt < MAX_ATTEMPTS; ++attempt) {
         Future<ManagedObjectReference> future = new SynchronousFuture<ManagedObjectReference>();
         hbrServer.setConnectionParams(managementUri, null, future);

         Exception fault = getTaskException(future);

         if (fault == null) {
            log.info("The VR server is up-to-date.");
            return;
         }

         log.error("Could not update VR Server", fault);
         if (fault instanceof ConnectionFault || fault instanceof CertificateValidationFault) {
            Thread.sleep(ATTEMPT_INTERVAL);
            continue;
         }

         break;
      }

      log.error("Giving up on VR Server repairing.");
   }

   @Transactional(readOnly = true)
   protected HmsTaskEntity waitForTask(String taskId) {
      return HmsTaskRepositoryImpl.waitForTask(taskRepository, taskId, 60000L, 500L);
   }

   /**
    * Blocks until the task reference arrives, then waits for its repository record. The stored
    * state must name a TaskInfo.State constant, or valueOf throws IllegalArgumentException. A
    * non-success state returns the stored error's exception; if reading that fails, a generic
    * RuntimeException is returned so callers still get a non-null fault.
    */
   protected Exception getTaskException(Future<ManagedObjectReference> future)
         throws InterruptedException, ExecutionException {
      ManagedObjectReference taskRef = future.get();
      HmsTaskEntity task = waitForTask(taskRef.getValue());

      TaskInfo.State taskState = TaskInfo.State.valueOf(task.getState());
      if (taskState == TaskInfo.State.success) {
         // No exception
         return null;
      } else {
         try {
            return task.getError().getException();
         } catch (Exception e) {
            return new RuntimeException("Unknown failure during task handling");
         }
      }
   }

   /**
    * Sets a SystemSession in thread-local storage for the calls made on this thread during init;
    * cleanupUserView sets it back to null.
    */
   protected void prepareUserView() {
      ThreadLocalStorage.setSession(new SystemSession());
   }

   protected void cleanupUserView() {
      ThreadLocalStorage.setSession(null);
   }

   /**
    * The finally block clears the thread-local session even when a check throws. An exception from
    * checkEmbeddedHbr skips checkAndSyncVmMoids entirely.
    */
   public void init() throws Exception {
      prepareUserView();
      try {
         checkEmbeddedHbr();
         checkAndSyncVmMoids();
      } finally {
         cleanupUserView();
      }
   }
}
