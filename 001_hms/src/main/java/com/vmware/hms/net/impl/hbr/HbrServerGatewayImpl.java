/*
 * Represents one replication server. The admin view created here owns the real connection and its
 * monitors, and an optional broker server and metrics pump ride alongside it. start launches the
 * pump, then the broker, then the view's connection; stop reverses this after dropping every
 * monitor this object registered. Two concurrent sets track group ids that are configuring or
 * configured and are seeded from the repository. A nested synchronizer pushes broker token
 * verification specs to the server one request at a time, discards superseded requests and retries
 * failures with exponential backoff on the scheduled executor.
 */
package com.vmware.hms.net.impl.hbr;

import com.google.common.collect.Sets;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.host.ThumbprintAlgorithm;
import com.vmware.hms.monitor.taskutil.TaskMonitorFacade;
import com.vmware.hms.net.HbrBrokerServer;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.impl.AbstractServer;
import com.vmware.jvsl.sessions.net.impl.ConnectionHandler;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.hbr.replica.BrokerTokenVerificationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.backoff.BackOff;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Implementation of {@link HbrServer}. The class uses an adapter factory to
 * manage connection to {@link HbrServer}.
 */
@Configurable(preConstruction = true)
public class HbrServerGatewayImpl extends AbstractServer<HbrServerView> implements HbrServer {
   private final HbrServerView serverView;
   private final String serverName;
   private final UUID uuid;
   private final String moId;
   private final HbrServerMetricsPump metricsPump;
   private String pemCertificate;
   private final Set<String> monitorRegistrations;
   private final Set<String> configuringGroupsIdsCache;
   private final Set<String> configuredGroupsIdsCache;
   @Autowired private HbrServerRepository hbrServerRepository;
   @Autowired private EmbeddedHbrHelper embeddedHbrHelper;
   private final ScheduledExecutorService scheduledExecutor;
   private final BrokerTokenVerificationSynchronizer brokerTokenVerificationSynchronizer;
   private final HbrBrokerServer hbrBrokerServer;

   /**
    * Constructor.
    */
   public HbrServerGatewayImpl(String serverName, UUID uuid, HbrSoapStubAdapterFactory adapterFactory,
                               CertificateThumbprint thumbprint, ScheduledExecutorService pcmExecutor) {
      // The connection handler's flag is true only when the factory's host id is non-blank; no PEM
      // certificate is passed.
      this(serverName, uuid, adapterFactory, new ConnectionHandlerImpl(StringUtils.isNoneBlank(
            adapterFactory.getHostId()), uuid), thumbprint, null, pcmExecutor);
   }

   /**
    * Constructor.
    */
   public HbrServerGatewayImpl(String serverName, UUID uuid, HbrSoapStubAdapterFactory adapterFactory,
                               ConnectionHandler<HbrConnectionContext> connectionHandler,
                               CertificateThumbprint thumbprint, String pemCertificate,
                               ScheduledExecutorService pcmExecutor
   ) {
      // Defaults: moId is null, one executor serves both polling and update handling, scheduled
      // and metrics executors are null, the poll interval is -1 and there is no broker server.
      // Broker token sync needs scheduledExecutor, so it cannot schedule work from an instance
      // built this way.
      this(serverName, uuid, null, adapterFactory, connectionHandler, thumbprint, pemCertificate, pcmExecutor,
            pcmExecutor, null, null, -1, false);
   }

   /**
    * Told when a replication server refuses this server's connection because it does not know its
    * session user.
    */
   public interface ErrorHandler {
      void onUserSessionNotFound(String userName);
   }

   /**
    * Constructor with the default connection handler, which reports refused connections to the
    * error handler.
    */
   public HbrServerGatewayImpl(String serverName,
                               UUID uuid,
                               String moId,
                               HbrSoapStubAdapterFactory adapterFactory,
                               ErrorHandler errorHandler,
                               CertificateThumbprint thumbprint,
                               String pemCertificate,
                               ScheduledExecutorService pcmPollerExecutor,
                               Executor pcmUpdateHandlerExecutor,
                               ScheduledExecutorService scheduledExecutor,
                               ScheduledExecutorService hbrMetricsScheduledExecutor,
                               long hbrsrvuwMetricsPollIntervalMillis,
                               boolean hasBrokerServer) {
      this(serverName, uuid, moId, adapterFactory,
            new ConnectionHandlerImpl(StringUtils.isNoneBlank(adapterFactory.getHostId()), uuid, errorHandler),
            thumbprint, pemCertificate, pcmPollerExecutor, pcmUpdateHandlerExecutor, scheduledExecutor,
            hbrMetricsScheduledExecutor, hbrsrvuwMetricsPollIntervalMillis, hasBrokerServer);
   }

   public HbrServerGatewayImpl(String serverName,
                               UUID uuid,
                               String moId,
                               HbrSoapStubAdapterFactory adapterFactory,
                               ConnectionHandler<HbrConnectionContext> connectionHandler,
                               CertificateThumbprint thumbprint,
                               String pemCertificate,
                               ScheduledExecutorService pcmPollerExecutor,
                               Executor pcmUpdateHandlerExecutor,
                               ScheduledExecutorService scheduledExecutor,
                               ScheduledExecutorService hbrMetricsScheduledExecutor,
                               long hbrsrvuwMetricsPollIntervalMillis,
                               boolean hasBrokerServer) {
      // Logger category includes uuid and server name, so each server instance logs under its own
      // name.
      super(adapterFactory, LoggerFactory.getLogger("hms.net.hbr.svr." + uuid + "." + serverName));
      this.monitorRegistrations = new HashSet<>();
      // Concurrent sets because the group methods are not synchronized and may run from several
      // threads; ConcurrentSkipListSet rejects null ids with NullPointerException.
      this.configuringGroupsIdsCache = new ConcurrentSkipListSet<>();
      this.configuredGroupsIdsCache = new ConcurrentSkipListSet<>();
      this.brokerTokenVerificationSynchronizer = new BrokerTokenVerificationSynchronizer();

      this.serverName = serverName;
      this.uuid = uuid;
      this.moId = moId;
      this.pemCertificate = pemCertificate;
      // The thumbprint is held by AbstractServer; getThumbprint(ThumbprintAlgorithm) reads the
      // stored entity instead.
      this.setThumbprint(thumbprint);
      this.serverView = new HbrServerViewImpl(adapterFactory,
                                              connectionHandler,
                                              pcmPollerExecutor,
                                              pcmUpdateHandlerExecutor,
                                              this.uuid);
      this.scheduledExecutor = scheduledExecutor;
      this.hbrBrokerServer = hasBrokerServer ? new HbrBrokerServer(uuid, this.serverView) : null;
      // The pump is built whenever the host id is non-null, even if blank, unlike the non-blank
      // test in the first constructor.
      this.metricsPump = adapterFactory.getHostId() != null ? new HbrServerMetricsPump(this.serverView,
                                                                                       uuid.toString(),
                                                                                       hbrMetricsScheduledExecutor,
                                                                                       hbrsrvuwMetricsPollIntervalMillis)
                                                            : null; //metrics pump is only for host-based servers.
      // Runs from the constructor, which works only because @Configurable(preConstruction = true)
      // has Spring inject hbrServerRepository before the constructor body executes.
      loadConfiguredGroupsIdsCache();
   }

   @Transactional(readOnly = true)
   private void loadConfiguredGroupsIdsCache() {
      // Only configured groups persist; the configuring set always starts empty.
      this.configuredGroupsIdsCache.addAll(hbrServerRepository.getConfiguredGroups(uuid));
   }

   @Override
   public String getName() {
      return serverName;
   }

   @Override
   public synchronized HbrServerView getAdminView() {
      return serverView;
   }

   @Override
   public synchronized void start() throws InterruptedException, ExecutionException {
      start(null);
   }

   @Override
   public void start(Runnable initialConnectFailureHandler) throws InterruptedException, ExecutionException {
      // The pump and broker start before the view connects, so if serverView.start throws they are
      // already running.
      log.info(String.format("Starting connection to VR Server %1$s:%2$s ...", getAddress(), getPort()));
      if (metricsPump != null) {
         metricsPump.start();
      }
      if (hbrBrokerServer != null) {
         hbrBrokerServer.start();
      }
      serverView.start(initialConnectFailureHandler);
      log.info(String.format("Connection to VR Server %1$s:%2$s established.", getAddress(), getPort()));
   }

   @Override
   @Transactional(readOnly = true)
   public CertificateThumbprint getThumbprint(final ThumbprintAlgorithm thumbprintAlgorithm) {
      // Queries the repository on every call rather than using the thumbprint passed to the
      // constructor or reset.
      HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(uuid);
      return hbrServerEntity.getThumbprint(thumbprintAlgorithm);
   }

   /** {@inheritDoc}*/
   @Override
   public boolean setConfiguringGroup(final String groupId) {
      // Returns false when the id is already in the configuring set.
      return this.configuringGroupsIdsCache.add(groupId);
   }

   /** {@inheritDoc}*/
   @Override
   public boolean removeConfiguringGroup(final String groupId) {
      return this.configuringGroupsIdsCache.remove(groupId);
   }

   /** {@inheritDoc}*/
   @Override
   public int getGroupsCount() {
      // Union counts an id in both sets once: configured {a,b} and configuring {b,c} give 3.
      return Sets.union(configuredGroupsIdsCache, configuringGroupsIdsCache).size();
   }

   /** {@inheritDoc}*/
   @Override
   public boolean markGroupAsConfigured(final String groupId) {
      // The id leaves the configuring set even when it was already configured, in which case false
      // is returned.
      configuringGroupsIdsCache.remove(groupId);
      return configuredGroupsIdsCache.add(groupId);
   }

   /** {@inheritDoc}*/
   @Override
   public boolean removeConfiguredGroup(final String groupId) {
      return configuredGroupsIdsCache.remove(groupId);
   }

   @Override
   public synchronized void stop() throws InterruptedException, ExecutionException {
      // Monitors are detached while the view is still live; the synchronizer stops last so pending
      // retries become no-ops.
      log.info(String.format("Stopping connection to VR Server %1$s:%2$s ...", getAddress(), getPort()));
      removeAllMonitors();
      serverView.stop();
      if (hbrBrokerServer != null) {
         hbrBrokerServer.stop();
      }
      if (metricsPump != null) {
         metricsPump.stop();
      }
      brokerTokenVerificationSynchronizer.stop();
      log.info(String.format("Connection to VR Server %1$s:%2$s stopped.", getAddress(), getPort()));
   }

   /**
    * Replaces the adapter factory and thumbprint for the
    * {@link HbrServer}.
    *
    * @param newFactory
    *           new adapter factory
    * @param thumbprint
    *           new thumbprint
    */
   @SuppressWarnings("unchecked")
   public synchronized void reset(HbrSoapStubAdapterFactory newFactory,
                                  CertificateThumbprint thumbprint) throws InterruptedException, ExecutionException {
      // Swaps factory and thumbprint, then lets the view reconnect through the new factory; the
      // cast holds because every constructor builds an HbrServerViewImpl.
      this.adapterFactory = newFactory;
      this.setThumbprint(thumbprint);
      ((HbrServerViewImpl) serverView).reset(newFactory);
   }

   @Override
   public boolean equals(Object other) {
      if (this == other)
         return true;

      if (other instanceof HbrServer) {
         HbrServer otherHbr = (HbrServer) other;

         // Identity is address plus port only; name, uuid and moId are ignored, and any HbrServer
         // implementation can compare equal.
         if (!getAddress().equals(otherHbr.getAddress()) || (getPort() != otherHbr.getPort())) {
            return false;
         }

         return true;
      }
      return false;
   }

   @Override
   public int hashCode() {
      // Matches equals by using only address and port, e.g. port 443 adds 61 * 443 = 27023 to the
      // address hash.
      return getAddress().hashCode() + 61 * getPort();
   }

   @Override
   public synchronized String addMonitor(ConnectionMonitor monitor) {
      // Ids are recorded so stop can detach every monitor added through this object.
      String registrationId = serverView.addMonitor(monitor);
      this.monitorRegistrations.add(registrationId);
      return registrationId;
   }

   @Override
   public synchronized ConnectionMonitor removeMonitor(String registrationID) {
      this.monitorRegistrations.remove(registrationID);
      return serverView.removeMonitor(registrationID);
   }

   @Override
   public UUID getUUID() {
      return this.uuid;
   }

   @Override
   public String getMoId() {
      return this.moId;
   }

   public void removeAllMonitors() {
      // Each id goes through removeMonitor, which delegates to the view.
      for (String registrationId : new HashSet<>(this.monitorRegistrations)) {
         removeMonitor(registrationId);
      }
   }

   @Override
   public String getPemCertificate() {
      return pemCertificate;
   }

   @Override
   public HbrBrokerServer getHbrBrokerServer() {
      return hbrBrokerServer;
   }

   @Override
   public void scheduleBrokerTokenVerificationSync(HbrBrokerService hbrBrokerService) {
      // Each call takes a fresh request number, superseding any request still queued.
      brokerTokenVerificationSynchronizer.scheduleSync(hbrBrokerService);
   }

   @Override
   public Set<String> getReplicationTrafficIpAddresses() {
      HbrServerEntity hbrServerEntity = getHbrServerEntity();
      //get IP addresses from DB first
      Set<String> addresses = hbrServerEntity.getReplicationTrafficAddresses();
      if (!addresses.isEmpty()) {
         return addresses;
      }
      //if missed, fallback to getReplicationTrafficIpAddress() call
      log.debug("Replication traffic IP addresses are not present in DB for HBR '{}'. " +
                "Getting IP addresses from ReplicationManager.getReplicationTrafficIpAddress()", uuid);
      // The manager returns one string, which the entity helper splits into a set of addresses.
      addresses = HbrServerEntity.splitReplicationTrafficIpAddresses(getAdminView().getReplicationManager().getReplicationTrafficIpAddress());
      if (!addresses.isEmpty()) {
         return addresses;
      }
      //if missed again, use management IP address
      log
         .debug("ReplicationManager.getReplicationTrafficIpAddress() call returned an empty value. " +
                "Using management IP address instead for HBR '{}'.", uuid);
      // Last resort: a single-element set holding the management address.
      return Sets.newHashSet(getAddress());
   }

   @Transactional(readOnly = true)
   private HbrServerEntity getHbrServerEntity() {
      return hbrServerRepository.findByUuid(uuid);
   }

   /**
    * Chains sync attempts through futures so each starts only after the previous finishes, and
    * uses a request counter so only the newest request actually pushes specs.
    */
   private class BrokerTokenVerificationSynchronizer {
      /**
       * Backoff runs 10 s to 120 s; with ExponentialBackOff's default multiplier of 1.5 the delays
       * are 10000, 15000, 22500, 33750, 50625, 75937, 113906, then 120000 repeatedly.
       */
      static final long INITIAL_INTERVAL = 10000L; //10 sec
      static final long MAX_INTERVAL = 120000L; //120 sec

      /**
       * Numbers every attempt, retries included, for the log prefix only.
       */
      final AtomicLong counter = new AtomicLong();
      /**
       * Starts completed so the first sync runs as soon as the executor picks it up.
       */
      final AtomicReference<CompletableFuture<Void>> lastBrokerTokenVerificationSyncRef = new AtomicReference<>(CompletableFuture.completedFuture(null));
      final BackOff BACK_OFF = createBackOff();
      /**
       * Null means the next failure starts a fresh sequence at the initial interval.
       */
      volatile BackOffExecution backOffExecution;
      volatile boolean running = true;
      /**
       * Highest request number issued by the public scheduleSync; retries keep their original
       * number.
       */
      final AtomicLong requestNumber = new AtomicLong();

      ExponentialBackOff createBackOff() {
         ExponentialBackOff bo = new ExponentialBackOff();
         bo.setInitialInterval(INITIAL_INTERVAL);
         bo.setMaxInterval(MAX_INTERVAL);
         // With Long.MAX_VALUE as elapsed limit the execution never returns STOP in practice, so
         // retries continue until success, a newer request, or stop.
         bo.setMaxElapsedTime(Long.MAX_VALUE);
         return bo;
      }

      long getNextBackoffInterval() {
         if (backOffExecution == null) {
            backOffExecution = BACK_OFF.start();
         }
         // Example: three failures in a row yield 10000, 15000, 22500.
         return backOffExecution.nextBackOff();
      }

      void resetBackoff() {
         // After a success the next failure waits 10 s again instead of continuing the growing
         // sequence.
         backOffExecution = null;
      }

      /**
       * The retry reuses requestNum, so if a newer request arrived meanwhile, doSync discards the
       * retry.
       */
      void scheduleDelayedSync(String prefix, HbrBrokerService hbrBrokerService, long requestNum) {
         if (!running) {
            return;
         }
         long delay = getNextBackoffInterval();
         log.debug("{}... schedule retry in {} ms", prefix, delay);
         scheduledExecutor.schedule(
               () -> scheduleSync(hbrBrokerService, requestNum),
               delay,
               TimeUnit.MILLISECONDS
         );
      }

      void scheduleSync(HbrBrokerService hbrBrokerService) {
         if (!running) {
            return;
         }
         // Incremented before chaining, which makes every still-queued older request obsolete.
         long requestNum = requestNumber.incrementAndGet();
         scheduleSync(hbrBrokerService, requestNum);
      }

      void scheduleSync(HbrBrokerService hbrBrokerService, long requestNum) {
         CompletableFuture<Void> next = new CompletableFuture<>();
         // getAndSet links the new future after the previous one; whenCompleteAsync fires on
         // success or failure, so a failed sync never blocks later ones.
         CompletableFuture<Void> prev = lastBrokerTokenVerificationSyncRef.getAndSet(next);
         prev.whenCompleteAsync(
               (ignored, err) -> doSync(hbrBrokerService, requestNum, next),
               scheduledExecutor
         );
      }

      void doSync(HbrBrokerService hbrBrokerService, long requestNum, CompletableFuture<Void> f) {
         // Returns without completing f, so after stop any syncs chained behind this one never
         // run.
         if (!running) {
            return;
         }
         long i = counter.incrementAndGet();
         String prefix = "addBrokerTokenVerificationInfo to hbrsrvuw " + getName() + " #" + i + "; req:" +
                                   requestNum + " : ";
         long currentRequestNum = requestNumber.get();
         // Example: requests 3 and 4 are queued; when 3 runs the current number is 4, so 3
         // completes immediately and 4 proceeds.
         if (requestNum < currentRequestNum) {
            log.debug("{}ignored (old request {} < {})", prefix, requestNum, currentRequestNum);
            f.complete(null);
            return;
         }
         try {
            BrokerTokenVerificationSpec[] specs = hbrBrokerService.getBrokerTokenVerificationSpecs();
            // No specs means nothing to push; this is not a failure, so no retry is scheduled.
            if (specs.length == 0) {
               log.debug("{}ignored (missing token verification info)", prefix);
               f.complete(null);
               return;
            }
            log.info("{}{}", prefix, Arrays.toString(specs));
            VlsiCompletableFuture<ManagedObjectReference> future = new VlsiCompletableFuture<>();
            // The call delivers a task reference through the future; the task is then monitored
            // until it finishes, and only then does f complete.
            getAdminView().getReplicationManager().addBrokerTokenVerificationInfo(specs, future);

            //Monitor task
            future.thenCompose(taskRef -> TaskMonitorFacade.monitorHbrTask(taskRef, getAdminView()))
                  .whenComplete((unused, exception) -> {
                     if (exception != null) {
                        log.error("{}... FAILED", prefix, exception);
                        // Retry is scheduled before f fails, and the chain still advances because
                        // the next link runs regardless of the outcome.
                        scheduleDelayedSync(prefix, hbrBrokerService, requestNum);
                        f.completeExceptionally(exception);
                     } else {
                        log.info("{}... OK", prefix);
                        resetBackoff();
                        f.complete(null);
                     }
                  });
         } catch (Exception e) {
            // Synchronous errors, such as from fetching specs or issuing the call, take the same
            // retry path as task failures.
            log.error("{}... FAILURE", prefix, e);
            scheduleDelayedSync(prefix, hbrBrokerService, requestNum);
            f.completeExceptionally(e);
         }
      }

      void stop() {
         // Already scheduled retries still fire but return at their running checks.
         running = false;
         log.debug("stopped");
      }
   }
}
