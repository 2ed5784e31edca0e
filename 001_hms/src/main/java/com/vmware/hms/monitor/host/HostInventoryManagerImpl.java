/*
 * Keeps the stored host records in step with the hosts a VC reports, and drives the work that
 * enables or removes each host on VR (HBR) servers. Public handlers and schedulers only submit
 * work to a channel executor keyed by the host's MoRef value. The queued worker updates the host
 * entity, notifies the collaborating services, asks the tasks calculator for pending enable or
 * removal tasks, runs them in parallel and blocks until they end. Host versions are cached in a
 * concurrent map, and a cache that expires entries after 30 minutes limits automatic hbragent vib
 * installs per host.
 */
package com.vmware.hms.monitor.host;

import static com.vmware.hms.db.entities.HostEntity.HostState.ACTIVE;
import static com.vmware.hms.db.entities.HostEntity.HostState.DISALLOWED;
import static com.vmware.hms.db.entities.HostEntity.HostState.NEW;
import static com.vmware.hms.db.entities.HostEntity.HostState.REMOVED;
import static com.vmware.hms.db.entities.HostEntity.HostState.UNSUPPORTED;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.hms.db.entities.HbrHostEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.entities.HostEntity.HostState;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.host.HostAddedEvent;
import com.vmware.hms.event.host.HostRemovedEvent;
import com.vmware.hms.event.host.HostUpdatedEvent;
import com.vmware.hms.hbrsrvuw.HbrsrvuwServiceManager;
import com.vmware.hms.monitor.host.task.ConfigHostAtHbrTasksCalculator;
import com.vmware.hms.monitor.host.task.EnableHostAtHbrParams;
import com.vmware.hms.monitor.host.task.EnableHostAtHbrTaskRunner;
import com.vmware.hms.monitor.host.task.RemoveHostFromHbrParams;
import com.vmware.hms.monitor.host.task.RemoveHostFromHbrTaskRunner;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.events.HostDisallowedAppEvent;
import com.vmware.hms.replication.events.HostHbrsrvuwServiceRuntimeStateChangedAppEvent;
import com.vmware.hms.replication.events.HostMaintenanceModeUpdatedAppEvent;
import com.vmware.hms.replication.events.HostRemovedAppEvent;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.hms.vib.VibDeployer;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.ChannelExecutor;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.ProductVersion;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link HostInventoryManager}
 */
public class HostInventoryManagerImpl implements HostInventoryManager {

   /**
    * All host monitoring messages go to the fixed logger name "hms.monitor.host" rather than one
    * named after this class.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.monitor.host");

   /**
    * Type of ClusterComputeResources
    */
   private static final String CLUSTER_COMPUTE_RESOURCE_TYPE
         = MoRef.getVmodlTypeName(ClusterComputeResource.class);

   /**
    * Repository of entities for HBR servers.
    */
   @Autowired
   private HbrServerRepository hbrServerRepository;

   /**
    * Repository of entities for hosts.
    */
   @Autowired
   private HostRepository hostRepository;

   /**
    * Channel executor for host-related tasks that must submitted in order by host.
    */
   @Resource(name = "configHostAtHbrChannelExecutor")
   private ChannelExecutor configHostAtHbrChannelExecutor;

   /**
    * Calculator of tasks that are needed to bring hosts to desired state.
    */
   @Autowired
   private ConfigHostAtHbrTasksCalculator configHostAtHbrTasksCalculator;

   /**
    * Thread pool for parallel tasks execution (enable/remove host).
    */
   @Resource(name = "threadPool")
   private ExecutorService executor;

   /**
    * Task runner to apply changes to VC/VR to enable a host for HBR.
    */
   @Autowired
   private EnableHostAtHbrTaskRunner enableHostAtHbrTaskRunner;

   /**
    * Task runner to apply changes to VC/VR to remove a host from HBR.
    */
   @Autowired
   private RemoveHostFromHbrTaskRunner removeHostFromHbrTaskRunner;

   /**
    * {@link SslThumbprintDataListener} instance
    */
   @Autowired
   private SslThumbprintDataListener sslThumbprintDataListener;

   /**
    * Instance of {@link VibDeployer}
    */
   @Autowired
   private VibDeployer vibDeployer;

   /**
    * Records host added, updated and removed events, each carrying the value returned by the
    * entity's updateAggregateVersion.
    */
   @Autowired
   private EventService eventService;

   /**
    * Told when a host is removed or disallowed, and whether a host's new parent is a cluster;
    * failures on removal are logged and do not stop the remaining cleanup.
    */
   @Autowired
   private HostKeyService hostKeyService;

   /**
    * Publishes application events after removal, disallow, maintenance-mode and hbrsrvuw state
    * changes; every publish is wrapped so a listener failure is only logged.
    */
   @Autowired
   private ApplicationEventPublisher applicationEventPublisher;

   /**
    * Used only by loadHostVersion, to reach the admin VC gateway when the database has no version
    * for a host.
    */
   @Autowired
   private ServerRegistryHms serverRegistry;

   /**
    * Told of host removal or disallow, and of hbrsrvuw service runtime state changes.
    */
   @Autowired
   private HbrsrvuwServiceManager hbrsrvuwServiceManager;

   /**
    * Starting value in loadHostVersion when no host entity exists, so the VC lookup is tried next.
    */
   private static final String EMPTY_VERSION = "";

   // A host's version cannot be null
   private final Map<ManagedObjectReference, String> hostsVersionMap = new ConcurrentHashMap<>();

   /**
    * A consistent cache for vib deployment time.
    * ManagedObjectReference is host
    */
   private static final long VIB_INSTALL_FREQUENCY_MINUTES = 30L;
   /**
    * Holds, per host, the epoch-second time the last automatic vib install was started; entries
    * expire 30 minutes after being written, so a present entry means an install began within the
    * interval. Example: written at 1000 s, an update at 1600 s finds it and only logs 600 seconds;
    * after 2800 s the entry is gone and the next update installs again.
    */
   private final Cache<ManagedObjectReference, Long> lastVibInstallTimes =
         CacheBuilder.newBuilder()
                     .expireAfterWrite(VIB_INSTALL_FREQUENCY_MINUTES, TimeUnit.MINUTES).build();

   /**
    * Creates a host entity if it does not exist, or resets it to NEW if it is DISALLOWED.
    *
    * @param hostRef MoRef of the host, must not be <code>null</code>
    * @param hostPemCertificate host certificate, must not be <code>null</code>
    * @param hostProductVersion
    */
   @Transactional
   void createHostIfNew(
         ManagedObjectReference hostRef,
         String hostPemCertificate,
         String hostProductVersion) {
      // Only a missing or DISALLOWED record is acted on; NEW, ACTIVE, UNSUPPORTED, REMOVED and
      // DELETED records are left untouched, so repeated calls for a known host change nothing.
      HostEntity hostEntity = hostRepository.find(hostRef.getValue());
      if (hostEntity != null && hostEntity.getState() != DISALLOWED)   {
         // Host entity exists and it is not in DISALLOWED state => nothing to do.
         return;
      }
      // reset the state if disallowed
      if (hostEntity == null) {
         // A new record is built from the MoRef, certificate and version and persisted; its
         // initial state is whatever the HostEntity constructor sets.
         hostEntity = new HostEntity(hostRef, hostPemCertificate, hostProductVersion);
         hostRepository.create(hostEntity);
      } else {
         // A DISALLOWED host that reappears is reset to NEW on the same entity without touching
         // its other fields; both this path and the create path then log a HostAddedEvent.
         hostEntity.setState(NEW);
      }

      // Log event
      eventService.logEvent(new HostAddedEvent(
            hostRef.getValue(),
            hostEntity.updateAggregateVersion(),
            hostPemCertificate));
   }

   /**
    * Updates a host entity if it exists and is not in REMOVED or DELETED state.
    *
    * @param hostRef MoRef of the host, must not be <code>null</code>
    * @param supported if the host is supported
    * @param hostSslThumbprint host SSL thumbprint, must not be <code>null</code>
    * @param hostPemCertificate host certificate, must not be <code>null</code>
    * @param hostVersion
    * @return boolean true if the host has just become ACTIVE
    */
   @Transactional
   boolean updateHostInfo(
         ManagedObjectReference hostRef,
         boolean supported,
         String hostSslThumbprint,
         String hostPemCertificate,
         String hostVersion) {

      // A late update cannot revive a host with no record or one in REMOVED or DELETED state; for
      // every other host the product version is refreshed on each call.
      HostEntity hostEntity = hostRepository.find(hostRef.getValue());
      if (hostEntity == null
            || HostEntity.HostState.REMOVED.equals(hostEntity.getState())
            || HostEntity.HostState.DELETED.equals(hostEntity.getState())) {
         // Host entity does not exist or it is in REMOVED/DELETED state => nothing to do
         return false;
      }

      hostEntity.setProductVersion(hostVersion);

      HostState previousHostState = hostEntity.getState();
      CertificateThumbprint previousLastKnownThumbprint = hostEntity.getLastKnownThumbprint();
      CertificateThumbprint newLastKnownThumbprint =
            CertificateThumbprint.fromString(hostSslThumbprint);
      // For unsupported hosts handleHostUpdated passes a null thumbprint string, so this
      // comparison runs for them too.
      boolean thumbprintChanged =
            !CertificateThumbprint.equals(previousLastKnownThumbprint, newLastKnownThumbprint);
      if (thumbprintChanged) {
         // SSL thumbprint has changed. If the host is supported, mark it as pending-enable on
         // all VR servers it is enabled on.
         log.info("Processing SSL thumbprint update for host " + hostRef +
               ", new thumbprint is " + newLastKnownThumbprint + ".");
         hostEntity.setLastKnownThumbprint(newLastKnownThumbprint);
         // Only supported hosts have their VR links flagged; each enabled link gets pendingEnable
         // set so it is re-enabled with the new thumbprint, and links already pending are left
         // alone.
         if (supported) {
            List<HbrHostEntity> enabledHbrServers = hostEntity.getEnabledHbrServers();
            if (enabledHbrServers != null) {
               for (HbrHostEntity hbrHostEntity : enabledHbrServers) {
                  if (!hbrHostEntity.isPendingEnable()) {
                     hbrHostEntity.setPendingEnable(true);
                  }
               }
            }
         }
      }

      // The certificate is also stored when none was saved before, even if the thumbprint did not
      // change; in both cases a HostUpdatedEvent records the new aggregate version.
      if (thumbprintChanged || hostEntity.getPemCertificate() == null) {
         hostEntity.setPemCertificate(hostPemCertificate);

         // Log host updated event.
         eventService.logEvent(
               new HostUpdatedEvent(
                     hostRef.getValue(),
                     hostEntity.updateAggregateVersion(),
                     hostPemCertificate)); // must be PEM-encoded certificate
      }

      // State rules: an unsupported host always becomes UNSUPPORTED; a supported host becomes
      // ACTIVE only when no HBR server exists at all; otherwise an UNSUPPORTED or DISALLOWED host
      // drops back to NEW, while NEW and ACTIVE stay as they are.
      if (!supported) {
         hostEntity.setState(UNSUPPORTED);
      } else {
         int totalHbrServers = hbrServerRepository.count();
         if (totalHbrServers == 0) {
            hostEntity.setState(ACTIVE);
         } else if (HostEntity.HostState.UNSUPPORTED.equals(hostEntity.getState())
                  || HostEntity.HostState.DISALLOWED.equals(hostEntity.getState())) {
            hostEntity.setState(NEW);
         }
      }

      // True only on a transition into ACTIVE. Example: previous state NEW, supported, server
      // count 0 gives ACTIVE and true; the same call again sees previous ACTIVE and returns false,
      // so the configured event is posted once per transition.
      return HostEntity.HostState.ACTIVE.equals(hostEntity.getState()) &&
            HostEntity.HostState.ACTIVE != previousHostState;
   }

   /**
    * Helper method to process the case when a remote host is updated. The source of the update can
    * be either a "normal" host update (i.e. SSL thumbprint change) or a state change of the host
    * (i.e. from disconnected to connected).
    *
    * @param hostRef managed object reference of the host that has been updated
    * @param hostVersion product version of the host
    * @param vcAdminView VC server view
    * @throws Exception
    */
   private void handleHostUpdated(
         ManagedObjectReference hostRef, String hostVersion, VcServerView vcAdminView) throws Exception {
      // The PEM certificate is read for every host, supported or not, because updateHostInfo
      // stores it in both cases.
      HostSystem host = vcAdminView.createStub(HostSystem.class, hostRef);
      String hostPemCertificate = EnableHostOnHbrHelper.getHostPemCertificate(host);

      ProductVersion prodVersion = new ProductVersion(hostVersion);
      // Support is decided from the version string alone; unsupported hosts skip thumbprint
      // calculation, stale-thumbprint cleanup and vib installation, and reach updateHostInfo with
      // a null thumbprint.
      final boolean supported = EnableHostOnHbrHelper.isHostSupported(prodVersion);
      String hostSslThumbprint = null;

      if (supported) {
         // Supported host version - process host update if SSL certificate has changed.

         // Obtain the host's SSL thumprint
         hostSslThumbprint = EnableHostOnHbrHelper.getHostThumbprint(
               hostPemCertificate,
               HostEntity.THUMBRINT_ALG);

         // Before we add or modify the host record we use the opportunity to cleanup any obsolete
         // SSL thumbprint mappings that have accumulated that correspond to the host.
         sslThumbprintDataListener.removeStaleThumbprintsFromHost(host, hostVersion);

         // Auto-install the hbragent vib, at most once per install interval.
         if (vibDeployer.autoInstallHbragentVib) {
             // Times are kept in whole seconds so they can be subtracted directly for the log
             // message below.
             final long currentTime = System.currentTimeMillis() / 1000; // in seconds
             // getIfPresent does not load anything; an absent or expired entry means no install
             // was started in the last 30 minutes.
             Long lastInstallTime = lastVibInstallTimes.getIfPresent(hostRef);
             if (lastInstallTime != null) {
                 long secondsSinceLastInstall = currentTime - lastInstallTime;
                 log.info("The hbragent vib was automatically installed {} seconds ago on {}. "
                     + "The minimum interval between vib installs is {} minutes.",
                     secondsSinceLastInstall, hostRef.getValue(), VIB_INSTALL_FREQUENCY_MINUTES);
             } else {
                // if cache have not host, put the hostRef
                lastVibInstallTimes.put(hostRef, currentTime);
                // The time is recorded before the deploy starts, so a deploy that throws or runs
                // long still blocks further installs on this host until the entry expires.
                vibDeployer.startDeploy(hostRef.getValue());
             }
         } else {
             log.info("It is disabled to install hbragent vib automatically. Please install "
                   + "it manually if needed.");
         }
      }

      // The host record is updated before any tasks are calculated, so the calculator below sees
      // the state and pendingEnable flags just written.
      boolean hostActiveNoHbrServers = updateHostInfo(hostRef, supported, hostSslThumbprint,
            hostPemCertificate, hostVersion);

      // Set only when the host has just become ACTIVE, which updateHostInfo allows only while no
      // HBR server exists, hence the name.
      if (hostActiveNoHbrServers) {
         EnableHostOnHbrHelper.postHostConfiguredForHbrEvent(hostRef, vcAdminView);
      }

      // Check if any enable tasks are needed and if so apply them to VC/VR,
      // record outcome to host DAO.
      List<EnableHostAtHbrParams> enableTasks =
            configHostAtHbrTasksCalculator.getPendingEnablements(hostRef);
      // Each parameter set becomes a Runnable bound to the same admin view; the whole enable batch
      // finishes or times out before removals are calculated.
      List<Runnable> toExecute = enableTasks.stream()
                                            .map(params -> (Runnable) () -> enableHostAtHbrTaskRunner
                                                  .run(params, vcAdminView))
                                            .collect(Collectors.toList());
      executeAndWait(toExecute);

      // Check if any remove tasks are needed and if so apply them to VC/VR,
      // record outcome to host DAO.
      List<RemoveHostFromHbrParams> removeHostFromHbrTasks =
            configHostAtHbrTasksCalculator.getPendingRemovals(hostRef);
      // Removals are calculated only after the enable batch has returned.
      toExecute = removeHostFromHbrTasks.stream()
                                        .map(params -> (Runnable) () -> removeHostFromHbrTaskRunner
                                              .run(params, vcAdminView))
                                        .collect(Collectors.toList());
      executeAndWait(toExecute);
   }

   /**
    * Helper method to execute multiple tasks (in parallel). Blocks until all tasks have finished
    * executing.
    *
    * @param tasks list of tasks to execute - must not be <code>null</code>
    * @throws InterruptedException
    */
   private void executeAndWait(List<Runnable> tasks) throws InterruptedException {
      // An empty list returns at once, without creating a latch or touching the pool.
      if (tasks.isEmpty()) {
         return; // nothing to do
      }

      // One count per task: the inline task counts down in done(), the pooled ones in a finally
      // block, so a task that throws still releases the latch.
      final CountDownLatch latch = new CountDownLatch(tasks.size());
      // The first task is taken out of the list and run on the calling thread, so the list is
      // changed; every caller passes a freshly collected list. An exception from this task is
      // captured by the FutureTask and not rethrown here.
      final Runnable thisRun = new FutureTask<Void>(tasks.remove(0), null) {
         @Override
         protected void done() {
            super.done();
            latch.countDown();
         }
      };

      for (Runnable run : tasks) {
         // The remaining tasks go to the shared pool. Example: with three tasks the latch starts
         // at 3, two are submitted, the first runs here, and await returns once all three have
         // counted down.
         executor.submit(() -> {
            try {
               run.run();
            } finally {
               latch.countDown();
            }
         });
      }

      // Running one task inline means a single-task list never uses the pool.
      thisRun.run();

      // await gives up after 10 minutes; the method then only logs and returns, and any unfinished
      // pooled tasks keep running while the channel worker moves on.
      boolean manTasksStillPending = !latch.await(10, TimeUnit.MINUTES);
      if (manTasksStillPending) {
         log.error("Tasks did not complete for {} minutes", 10);
      }
   }

   @Transactional
   boolean requestReenableForHost(ManagedObjectReference hostRef) {
      // Only NEW or ACTIVE hosts are re-enabled; a missing, UNSUPPORTED, DISALLOWED, REMOVED or
      // DELETED host returns false.
      HostEntity hostEntity = hostRepository.find(hostRef.getValue());
      // Host entity exists and is in NEW/ACTIVE state.
      if (hostEntity == null
            || !(HostEntity.HostState.NEW.equals(hostEntity.getState())
               || HostEntity.HostState.ACTIVE.equals(hostEntity.getState()))) {
         return false;
      }

      boolean result = false;
      // Every enabled link not already pending is flagged; the result is true if at least one flag
      // changed, and false for a null or empty list or when all were pending already. processHost
      // ignores this value.
      List<HbrHostEntity> enabledHbrServers = hostEntity.getEnabledHbrServers();
      if (enabledHbrServers != null) {
         for (HbrHostEntity hbrHostEntity : enabledHbrServers) {
            if (!hbrHostEntity.isPendingEnable()) {
               hbrHostEntity.setPendingEnable(true);
               result = true;
            }
         }
      }
      return result;
   }

   private void processHost(
         ManagedObjectReference hostRef,
         boolean requestReenable,
         VcServerView vcAdminView) {

      try {
         // The version is read from the host's config on every call and used both for a new entity
         // and for the version cache.
         final HostSystem host = vcAdminView.createStub(HostSystem.class, hostRef);
         String hostProductVersion = host.getConfig().getProduct().getVersion();
         createHostIfNew(
                 hostRef,
                 EnableHostOnHbrHelper.getHostPemCertificate(host),
                 hostProductVersion
         );

         // Add host version map to avoid query in the DB for querying its version
         hostsVersionMap.put(hostRef, hostProductVersion);

         // The re-enable request runs before handleHostUpdated, so for a connected host the links
         // it flags are picked up by the enable tasks in the same pass.
         if (requestReenable) {
            requestReenableForHost(hostRef);
         }

         // Check if the host is connected and process it.
         final RuntimeInfo runtimeInfo = host.getRuntime();

         // Hosts in any other connection state are still recorded and cached but not configured;
         // they are handled when processHost next runs for them.
         if (HostSystem.ConnectionState.connected.equals(runtimeInfo.getConnectionState())) {
            handleHostUpdated(hostRef, hostProductVersion, vcAdminView);
         } else {
            log.debug("Not attempting to enable host " + hostRef + " on VR servers, host connection"
                  + " state is " + runtimeInfo.getConnectionState()
                  + ". Will process the host when it re-connects.");
         }
      } catch (Exception e) {
         // Every failure is logged and swallowed, so nothing propagates from the queued task to
         // the channel executor.
         log.error("Failed to process host " + hostRef + ": " + e, e);
      }
   }

   /**
    * Updates a host entity that has been removed from inventory if it exists
    * and is not in REMOVED or DELETED state.
    *
    * @param hostRef MoRef of the host, must not be <code>null</code>
    * @return boolean true if the entity has been updated
    */
   @Transactional
   boolean updateHostRemoved(ManagedObjectReference hostRef) {
      // Returns false for a missing, REMOVED or DELETED host, so a repeated removal notification
      // does nothing in processHostRemoved.
      HostEntity hostEntity = hostRepository.find(hostRef.getValue());
      if (hostEntity == null
            || HostEntity.HostState.REMOVED.equals(hostEntity.getState())
            || HostEntity.HostState.DELETED.equals(hostEntity.getState())) {
         // Host entity does not exist or it is in REMOVED/DELETED state => nothing to do
         return false;
      }

      // With no VR links the record is deleted at once and a HostRemovedEvent logged; otherwise it
      // is only marked REMOVED so the removal tasks can still find it.
      if (hostEntity.getEnabledHbrServers() == null || hostEntity.getEnabledHbrServers().isEmpty()) {
         // Host has not been enabled on any VR server. Clean up record immediately.
         log.info("Removed record for removed host " + hostRef.getValue() +
               " - not enabled on any VR server.");
         hostRepository.remove(hostEntity);
         eventService.logEvent(
               new HostRemovedEvent(hostRef.getValue(), hostEntity.updateAggregateVersion()));
      } else {
         hostEntity.setState(REMOVED);
      }
      return true;
   }

   @Override
   public void handleHostRemoved(ManagedObjectReference hostRef, VcServerView vcAdminView) {
      // Removal is queued under the same host key as all other work for this host, and this call
      // returns without waiting.
      configHostAtHbrChannelExecutor.submit(
            hostRef.getValue(),
            () -> processHostRemoved(hostRef, vcAdminView),
            null,
            null);
   }

   /**
    * Process removal of a host. Removes it from VC and VR
    *
    * @param hostRef the MOREf of the host
    * @param vcAdminView VC connection on admin API
    */
   private void processHostRemoved(ManagedObjectReference hostRef, VcServerView vcAdminView) {
      try {
         // The cleanup below runs only when this call changed the record, so it happens once per
         // removal.
         if (!updateHostRemoved(hostRef)) {
            return;
         }

         // Remove vib auto-deploy record if exists
         vibDeployer.stopDeploy(hostRef.getValue());

         // The hbrsrvuw manager, key service and application listeners are each told of the
         // removal; the last two are wrapped so a failure in one does not stop the rest, and the
         // cached version is then dropped.
         hbrsrvuwServiceManager.hostRemoved(hostRef.getValue());

         try {
            hostKeyService.onHostRemoved(hostRef.getValue());
         } catch(Exception exc) {
            log.error("hostKeyService.onHostRemoved({}) FAILURE", hostRef.getValue(), exc);
         }

         try {
            applicationEventPublisher.publishEvent(new HostRemovedAppEvent(hostRef.getValue()));
         } catch(Exception exc) {
            log.error("publishEvent HostRemovedAppEvent({}) FAILURE", hostRef.getValue(), exc);
         }

         // Clear version cache
         hostsVersionMap.remove(hostRef);

         // Check if any remove tasks are needed and if so apply them to VC/VR,
         // record outcome to host DAO.
         List<RemoveHostFromHbrParams> removeHostFromHbrTasks =
               configHostAtHbrTasksCalculator.getPendingRemovals(hostRef);
         // An empty removal list means no VR work is left for this host, so the channel id is
         // dropped and the unconfigured event posted; otherwise the tasks run in parallel and this
         // worker waits for them.
         final boolean hostRecordRemoved = removeHostFromHbrTasks.isEmpty();
         if (hostRecordRemoved) {
            // Host record has been deleted - discard the channel.
            configHostAtHbrChannelExecutor.discardId(hostRef.getValue());
            EnableHostOnHbrHelper.postHostUnconfiguredForHbrEvent(hostRef.getValue(), vcAdminView);
         } else {
            List<Runnable> toExecute = removeHostFromHbrTasks
                  .stream()
                  .map(params -> (Runnable) () -> removeHostFromHbrTaskRunner.run(params,
                        vcAdminView))
                  .collect(Collectors.toList());
            executeAndWait(toExecute);
         }

      } catch (Exception e) {
         log.error("Failed to process removed host " + hostRef + ": " + e, e);
      }
   }

   @Transactional
   boolean updateHostDisallowed(ManagedObjectReference hostRef) {
      // DISALLOWED is in the skip list too, so a second disallow notification returns false and
      // processHostDisallowed does nothing.
      HostEntity hostEntity = hostRepository.find(hostRef.getValue());
      if (hostEntity == null
            || HostEntity.HostState.REMOVED.equals(hostEntity.getState())
            || HostEntity.HostState.DELETED.equals(hostEntity.getState())
            || HostEntity.HostState.DISALLOWED.equals(hostEntity.getState())) {
         // Host entity does not exist or it is in REMOVED/DELETED/DISALLOWED state => nothing to do
         return false;
      }

      // Unlike removal, the record is always kept and marked DISALLOWED, even with no VR links;
      // createHostIfNew later resets such a record to NEW. The removed event is logged only when
      // there are no links.
      hostEntity.setState(DISALLOWED);
      if (hostEntity.getEnabledHbrServers() == null || hostEntity.getEnabledHbrServers().isEmpty()) {
         // Host has not been enabled on any VR server. Log it as removed.
         eventService.logEvent(
               new HostRemovedEvent(hostRef.getValue(), hostEntity.updateAggregateVersion()));
      }
      return true;
   }

   @Override
   public void handleHostDisallowed(ManagedObjectReference hostRef, VcServerView vcAdminView) {
      // Queued under the host's key like removal, so it shares the channel with all other work for
      // this host.
      configHostAtHbrChannelExecutor.submit(
            hostRef.getValue(),
            () -> processHostDisallowed(hostRef, vcAdminView),
            null,
            null);
   }

   /**
    * Process a host that is no longer allowed. Marks it DISALLOWED and removes it from VR.
    *
    * @param hostRef the MOREf of the host
    * @param vcAdminView VC connection on admin API
    */
   private void processHostDisallowed(ManagedObjectReference hostRef, VcServerView vcAdminView) {
      try {
         // The cleanup below runs once per transition into DISALLOWED.
         if (!updateHostDisallowed(hostRef)) {
            return;
         }

         // Remove vib auto-deploy record if exists
         vibDeployer.stopDeploy(hostRef.getValue());
         // Clearing the throttle entry lets a host that is allowed again get the vib on its first
         // update rather than after the interval.
         lastVibInstallTimes.invalidate(hostRef);

         hbrsrvuwServiceManager.hostRemoved(hostRef.getValue());

         try {
            hostKeyService.onHostRemoved(hostRef.getValue());
         } catch(Exception exc) {
            log.error("hostKeyService.onHostRemoved({}) FAILURE", hostRef.getValue(), exc);
         }

         try {
            applicationEventPublisher.publishEvent(new HostDisallowedAppEvent(hostRef.getValue()));
         } catch(Exception exc) {
            log.error("publishEvent HostDisallowedAppEvent({}) FAILURE", hostRef.getValue(), exc);
         }

         final List<RemoveHostFromHbrParams> removeHostFromHbrTasks =
               configHostAtHbrTasksCalculator.getPendingRemovals(hostRef);
         // Unlike processHostRemoved, the channel id and the cached version are left in place; the
         // DISALLOWED record remains in the store.
         final boolean hostRecordRemoved = removeHostFromHbrTasks.isEmpty();
         if (hostRecordRemoved) {
            EnableHostOnHbrHelper.postHostUnconfiguredForHbrEvent(hostRef.getValue(), vcAdminView);
         } else {
            List<Runnable> toExecute = removeHostFromHbrTasks
                  .stream()
                  .map(params -> (Runnable) () -> removeHostFromHbrTaskRunner.run(params,
                        vcAdminView))
                  .collect(Collectors.toList());
            executeAndWait(toExecute);
         }
      } catch (Exception exc) {
         log.error("Failed to process disallowed host {}", hostRef, exc);
      }
   }

   @Override
   public void handleHostParentUpdate(
         ManagedObjectReference hostRef,
         Object parentRef,
         VcServerView vcAdminView) {
      // The host is processed first, then the key service learns whether the new parent is a
      // cluster; a parent that is not a ManagedObjectReference, such as null, skips that
      // notification.
      configHostAtHbrChannelExecutor.submit(
            hostRef.getValue(),
            () -> {
               processHost(hostRef, false, vcAdminView);
               if (parentRef instanceof ManagedObjectReference) {
                  ManagedObjectReference parent = (ManagedObjectReference) parentRef;
                  // Compared by VMODL type name against CLUSTER_COMPUTE_RESOURCE_TYPE, so any
                  // other parent type counts as not a cluster.
                  boolean parentIsCluster =
                        CLUSTER_COMPUTE_RESOURCE_TYPE.equals(parent.getType());
                  hostKeyService.onHostParentUpdate(hostRef.getValue(), parentIsCluster);
               }
            },
            null,
            null);
   }

   @Override
   public void handleHostMaintenanceModeUpdate(
         ManagedObjectReference hostRef,
         boolean maintenanceMode,
         VcServerView vcAdminView) {
      // The host is reprocessed before listeners hear of the maintenance-mode change; a listener
      // failure is logged and leaves the processing already done in place.
      configHostAtHbrChannelExecutor.submit(
            hostRef.getValue(),
            () -> {
               processHost(hostRef, false, vcAdminView);
               try {
                  applicationEventPublisher.publishEvent(new HostMaintenanceModeUpdatedAppEvent(
                        hostRef.getValue(),
                        maintenanceMode));
               } catch(Exception exc) {
                  log.error("hbrsrvuwMonitor.onHostMaintenanceModeUpdate FAILURE", exc);
               }
            },
            null,
            null);
   }

   @Override
   public void handleHbrsrvuwServiceRuntimeStateChange(
         ManagedObjectReference hostRef,
         boolean running,
         VcServerView vcAdminView) {
      // Order: reprocess the host, update the hbrsrvuw service manager, then publish; only the
      // publish is guarded, so an exception from the manager ends the task and skips the event.
      configHostAtHbrChannelExecutor.submit(
            hostRef.getValue(),
            () -> {
               processHost(hostRef, false, vcAdminView);
               hbrsrvuwServiceManager.onHbrsrvuwServiceRuntimeStateChange(
                     hostRef.getValue(),
                     running);
               try {
                  applicationEventPublisher.publishEvent(new HostHbrsrvuwServiceRuntimeStateChangedAppEvent(
                        hostRef.getValue(),
                        running));
               } catch(Exception exc) {
                  log.error("hbrsrvuwMonitor.onHbrsrvuwServiceRuntimeStateChange FAILURE", exc);
               }
            },
            null,
            null);
   }

   @Override
   @Transactional(readOnly = true)
   public Set<String> getDisallowedHosts() {
      // Returns the VC MoIds of all DISALLOWED records as a set; duplicates collapse and an empty
      // list gives an empty set.
      final List<HostEntity> disallowedHosts = hostRepository.getAllDisallowedHosts();
      return disallowedHosts.stream()
            .map(HostEntity::getVcMoId)
            .collect(Collectors.toSet());
   }

   /**
    * Helper to query VC on the admin API to retrieve the list of all hosts.
    *
    * @param vcView VC instance to query, must not be <code>null</code>.
    * @return a list of {@link ManagedObjectReference} pointers (MORefs) to all
    *    HostSystem objects currently in VC inventory.
    */
   private ManagedObjectReference[] retrieveAllHosts(VcServerView vcView) {
      // The admin connection context supplies the ServiceInstanceContent, which holds the
      // ViewManager and root folder references used below.
      final VcConnectionContext connectionContext =
            (VcConnectionContext) vcView.getConnectionContext();
      final ServiceInstanceContent sic = connectionContext.getSic();
      final ManagedObjectReference vmMoRef = sic.getViewManager();
      final ViewManager viewManager = vcView.createStub(ViewManager.class, vmMoRef);

      // Create a container view rooted at root folder with all HostSystems recursively
      final VmodlType hostSystemType = new VmodlTypeImpl(HostSystem.class, VmodlContext.getContext());
      // The view is limited to HostSystem objects by building their VMODL type name from the
      // binding class.
      final TypeName hostSystemTypeName = new TypeNameImpl(hostSystemType);
      // Passing true makes the view recursive, so hosts in every nested folder and cluster under
      // the root are included, not only direct children.
      final ManagedObjectReference containerViewRef = viewManager.createContainerView(
            sic.getRootFolder(),
            new TypeName[] {hostSystemTypeName},
            true);
      final ContainerView containerView = vcView.createStub(ContainerView.class, containerViewRef);
      // getView returns the MoRefs currently in the view, one per host; the view is destroyed
      // afterwards so that views do not accumulate in the session.
      try {
         return containerView.getView();
      } finally {
         containerView.destroyView();
      }
   }

   /**
    * Helper to query host store for hosts that no longer exist in the given VC.
    *
    * @param allHostInVcIds ids of all hosts currently in VC
    * @return hosts that no longer exist in VC
    */
   @Transactional(readOnly = true)
   List<ManagedObjectReference> getHostsToRemove(List<String> allHostInVcIds) {
      // The repository picks stored hosts whose ids are not in the given list; each is rebuilt as
      // a HostSystem MoRef from its stored VC MoId so it can go through the normal removal path.
      final List<HostEntity> hostsToRemove = hostRepository.getHostsToRemove(allHostInVcIds);
      final List<ManagedObjectReference> result = new ArrayList<>(hostsToRemove.size());
      for (HostEntity hostEntity : hostsToRemove) {
         result.add(new LocalVcMoRef(HostSystem.class, hostEntity.getVcMoId()));
      }
      return result;
   }

   @Override
   public void scheduleHostProcessing(
         ManagedObjectReference hostRef,
         boolean requestReenable,
         VcServerView vcAdminView) {
      // Returns at once; processHost runs later under the host's key with the given re-enable
      // flag.
      configHostAtHbrChannelExecutor.submit(
            hostRef.getValue(),
            () -> processHost(hostRef, requestReenable, vcAdminView),
            null,
            null);
   }

   @Override
   public void scheduleHostThumbprintDataUpdate(
         final ManagedObjectReference hostRef,
         final SslThumbprintInfo[] changedValue,
         final VcServerView vcView) {
      // Thumbprint updates use the same host key as processing and removal, so they share that
      // host's channel instead of running beside it.
      configHostAtHbrChannelExecutor.submit(
            hostRef.getValue(),
            () -> sslThumbprintDataListener.processUpdate(hostRef, changedValue, vcView),
            null,
            null);
   }

   @Override
   public void synchronizeRemovedHosts(VcServerView vcAdminView) {

      // Every host id currently in VC is collected, and any stored host not among them is treated
      // as removed.
      final ManagedObjectReference[] allHostInVc = retrieveAllHosts(vcAdminView);
      log.trace("Found " + allHostInVc.length + " hosts in VC inventory.");
      final List<String> allHostInVcIds = new  ArrayList<>();
      for (ManagedObjectReference moRef : allHostInVc) {
         allHostInVcIds.add(moRef.getValue());
      }

      final List<ManagedObjectReference> hostsToRemove = getHostsToRemove(allHostInVcIds);
      for (final ManagedObjectReference hostToRemove : hostsToRemove) {
         // Each removal is submitted under the host's key, and handleHostRemoved itself submits
         // processHostRemoved again under the same key, so the actual removal runs as a later task
         // for that host.
         configHostAtHbrChannelExecutor.submit(
               hostToRemove.getValue(),
               () -> handleHostRemoved(hostToRemove, vcAdminView),
               null,
               null);
      }
   }

   @Override
   public String getHostVersion(ManagedObjectReference hostRef) {
      // The first lookup for a host loads the version and caches it; processHost also refreshes
      // the entry and removal clears it. If loading yields null, computeIfAbsent stores nothing
      // and the next call tries again.
      return hostsVersionMap.computeIfAbsent(hostRef, (key) -> loadHostVersion(hostRef));
   }

   /**
    * load host version when user request it at first time.
    * check db, if db have not version info, using "config.product.version"
    *
    * @param hostRef the MOREf of the host, should not be <code>null</code>.
    * @return host version
    */
   private String loadHostVersion(ManagedObjectReference hostRef) {
      // The database is checked first; StringUtils.isEmpty treats null and empty alike, so either
      // falls back to the live host config through the admin VC gateway.
      String hostVersion = EMPTY_VERSION;
      HostEntity hostEntity = loadHostEntity(hostRef);
      if (hostEntity != null) {
         hostVersion = hostEntity.getProductVersion();
      }

      // Can not get from database, using the product version
      if(StringUtils.isEmpty(hostVersion)) {
         HostSystem host = serverRegistry.getAdminVcGateway().getView()
               .createStub(HostSystem.class, hostRef);
         // Using the ConfigInfo to get the version info
         ConfigInfo hostConfig = host.getConfig();
         // A host without a config keeps the value found so far.
         if (hostConfig != null) {
            hostVersion = hostConfig.getProduct().getVersion();
         }
      }

      return hostVersion;
   }

   /**
    * Loads the host entity in a read-only transaction.
    *
    * @param hostRef
    * @return the host entity, or <code>null</code> if none exists
    */
   @Transactional(readOnly = true)
   HostEntity loadHostEntity(ManagedObjectReference hostRef) {
      // Used by loadHostVersion; yields null when the repository has no record for the id.
      return hostRepository.find(hostRef.getValue());
   }

}
