/*
 * Keeps the in-memory registry of live connections to replication servers, to paired remote sites
 * and to the local VC, and keeps it in step with the repositories, the thumbprint cache and the
 * peer certificate verifier. Each server kind has a concurrent cache keyed by UUID that fills
 * lazily. A lookup reads the cache, then takes a per-UUID lock from the locks manager, reads
 * again, and only then builds and starts a connection from the stored entity. Registration, reset
 * and unregistration hold the same per-UUID lock, attach connection monitors, notify the change
 * monitor and publish application events. When the HTTP service starts, two background tasks load
 * both caches from the database and then publish started events.
 */
package com.vmware.hms.net;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.pbm.PbmService;
import com.vmware.hms.gateway.pbm.impl.PbmServiceImpl;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.gateway.vc.impl.VcGatewayImpl;
import com.vmware.hms.monitor.host.HbrRegistrationHostManager;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostsParams;
import com.vmware.hms.net.impl.hbr.HbrCleanupConnectionMonitor;
import com.vmware.hms.net.impl.hbr.HbrConnectionMonitor;
import com.vmware.hms.net.impl.hbr.HbrIssuesConnectionMonitor;
import com.vmware.hms.net.impl.hbr.HbrServerGatewayImpl;
import com.vmware.hms.net.impl.hbr.HbrSoapStubAdapterFactory;
import com.vmware.hms.net.impl.hbr.HbrSynchronizationConnectionMonitor;
import com.vmware.hms.net.impl.hms.HmsIssuesConnectionMonitor;
import com.vmware.hms.net.impl.hms.HmsServerBuilder;
import com.vmware.hms.net.impl.hms.LoginHandler;
import com.vmware.hms.remote.PeerLocationProvider;
import com.vmware.hms.remote.PeerLocator;
import com.vmware.hms.remote.Util;
import com.vmware.hms.remote.hbr.HbrSynchronizer;
import com.vmware.hms.replication.capabilities.CapabilitiesCache;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.security.authentication.HmsUserSessionLookup;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.HmsCertificateVerifier;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.KeystoreSettings;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.ServerNotRegistered;
import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.ThumbprintCache;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.Host;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.StorageManager;
import com.vmware.vim.binding.hms.fault.CertificateValidationFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HbrHasConfiguredReplicationsFault;
import com.vmware.vim.binding.hms.remote.fault.HbrServerAlreadyRegisteredFault;
import com.vmware.vim.binding.hms.remote.fault.HbrUnregistrationFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Server Registry keeps track of the various remote services that need
 * to be considered: other VCs and HBR servers.
 *
 */
public class ServerRegistryHms extends ServerRegistry
        implements ApplicationListener<HttpServiceStartedEvent>, ApplicationEventPublisherAware {

   /**
    * Public logger in the sessions category. Several methods log through log instead, which is not
    * declared in this class, so messages are split between the two loggers.
    */
   public final Logger logger =
         LoggerFactory.getLogger("jvsl.sessions");
   /**
    * Upper bound on polls in each phase of waitPeerConnect. The outer wait for the outgoing
    * connection and the inner wait for the peer's connection back each get this many tries.
    */
   private final static int PEER_RETRY_COUNT = 120; // 1 minute
   /**
    * Milliseconds slept between polls. 120 polls at 500 ms give about 60 seconds per phase, so
    * waitPeerConnect can block for roughly two minutes when both phases nearly run out.
    */
   private final static long PEER_RETRY_WAIT_INTERVAL = 500;
   /**
    * Live replication-server connections by server UUID, filled by getHbrServer and
    * registerHbrServer and emptied by unregisterHbrServer. The concurrent map lets the unlocked
    * first read in the getters run alongside locked writers.
    */
   private final Map<UUID, HbrServer> hbrServerCache =
         new ConcurrentHashMap<UUID, HbrServer>();
   /**
    * Remote-site connections by site UUID. Entries are added only through registerSiteImpl,
    * replaced by resetSite and removed by unregisterSite. Whether a UUID is present here is how a
    * site registration is judged to have succeeded.
    */
   private final Map<UUID, HmsServer> hmsServerCache =
         new ConcurrentHashMap<UUID, HmsServer>();
   /**
    * VC connections by site UUID. This class only reads entries, in getVcServer, and removes them
    * when a site registration fails.
    */
   private final Map<UUID, VcServer> vcServerCache =
         new ConcurrentHashMap<UUID, VcServer>();
   /**
    * Runs the startup loading tasks and is passed to each HbrCleanupConnectionMonitor.
    */
   private final ExecutorService executor;
   private final ThumbprintCache thumbprintCache;
   /**
    * Thumbprint of this HMS, passed to every HbrSynchronizationConnectionMonitor so replication
    * servers can be synchronized against it.
    */
   private final String localHmsThumbprint;
   private final ChangeMonitor changeMonitor;
   private final HmsUserSessionLookup sessionLookup;
   /**
    * Scheduler for replication-server metrics, passed unchanged to every HbrServerGatewayImpl
    * together with the poll period below.
    */
   private final ScheduledExecutorService hbrMetricsScheduledExecutor;
   /**
    * Metrics poll period in milliseconds, forwarded to each gateway as given.
    */
   private final long hbrsrvuwMetricsPollIntervalMillis;
   /**
    * Set by Spring through setApplicationEventPublisher. The registered, unregistered and started
    * events all depend on it, so those paths need the bean to be fully wired.
    */
   private ApplicationEventPublisher applicationEventPublisher;

   @Autowired
   protected LookupServiceFactory lookupServiceFactory;
   @Autowired
   private HmsCertificateVerifier certVerifier;
   @Autowired
   private HbrServerRepository hbrServerRepository;
   @Autowired
   private HbrRegistrationHostManager hbrRegistrationHostManager;
   @Autowired
   private EmbeddedHbrHelper embeddedHbrHelper;
   @Autowired
   private HmsServerRepository hmsServerRepository;
   @Autowired
   private MoRefFactory moRefFactory;
   @Autowired
   protected KeystoreSettings keystoreSettings;
   @Autowired
   protected SsoConfigFactory ssoFactory;
   @Autowired
   protected LocksManager lockManager;
   @Autowired
   protected ConfigService hmsConfigService;
   @Autowired
   private CapabilitiesCache capabilitiesCache;
   @Autowired
   private VmodlCapabilitiesAdapter vmodlCapsAdapter;
   @Resource(name="hmsKeyStore")
   protected KeyStore solutionKeystore;

   @Value("${scale-out-mode}")
   boolean scaleOutMode;

   /**
    * Created on the first call of getAdminPbmService. It is volatile so the unlocked fast-path
    * read sees a fully published instance.
    */
   private volatile PbmServiceImpl pbmService;
   private final ScheduledExecutorService scheduledExecutor;
   /**
    * Built in createLocalVc over the local VC admin view. It stays null until the local VC has
    * been created, so getAdminVcGateway returns null before that.
    */
   private volatile VcGateway adminVcGateway;



   /**
    * Hands the shared executors, view registry, local server repository, SSL flag and HTTP
    * configuration factory to the base registry, and keeps the HMS-specific collaborators. The
    * autowired fields are not set yet while this runs, so nothing here may use them.
    */
   public ServerRegistryHms(
         ExecutorService executor,
         ScheduledExecutorService scheduledExecutor,
         ExecutorService vlsiExecutor,
         ScheduledExecutorService pcmPollerExecutor,
         Executor pcmUpdateHandlerExecutor,
         ServerViewRegistry viewRegistry,
         LocalServerRepository localServerRepository,
         boolean useSsl,
         HttpConfigurationFactory httpConfigurationFactory,
         ThumbprintCache thumbprintCache,
         String localHmsThumbprint,
         ChangeMonitor changeMonitor,
         HmsUserSessionLookup sessionLookup,
         // metrics config begin
         ScheduledExecutorService hbrMetricsScheduledExecutor,
         long hbrsrvuwMetricsPollIntervalMillis // metrics config end
         ) {
      super(
            executor,
            scheduledExecutor,
            vlsiExecutor,
            pcmPollerExecutor,
            pcmUpdateHandlerExecutor,
            viewRegistry,
            localServerRepository,
            useSsl,
            httpConfigurationFactory);
      this.executor = executor;
      this.thumbprintCache = thumbprintCache;
      this.localHmsThumbprint = localHmsThumbprint;
      this.scheduledExecutor = scheduledExecutor;
      this.changeMonitor = changeMonitor;
      this.sessionLookup = sessionLookup;
      this.hbrMetricsScheduledExecutor = hbrMetricsScheduledExecutor;
      this.hbrsrvuwMetricsPollIntervalMillis =
            hbrsrvuwMetricsPollIntervalMillis;
   }

   @Override
   public void setApplicationEventPublisher(
         ApplicationEventPublisher applicationEventPublisher) {
      this.applicationEventPublisher = applicationEventPublisher;
   }

   /**
    * Filters stored entities by tag, then maps each UUID to the cached connection without loading
    * it. A tagged server that has not yet been loaded into the cache therefore shows up as a null
    * element in the list.
    */
   @Transactional(readOnly=true)
   public List<HbrServer> getHbrServersWithTag(String tag) {
      return getHbrServers().stream()
            .filter(hbrServerEntity -> hbrServerEntity.hasTag(tag))
            .map(hbrServerEntity -> hbrServerCache.get(hbrServerEntity.getUuid()))
            .collect(Collectors.toList());
   }

   /**
    * Returns the cached connection, or builds one from the stored entity, and returns null when no
    * entity exists. The unlocked read keeps the common path free of locking. The second read under
    * the per-UUID lock keeps two threads from both creating and starting a connection for the same
    * server.
    */
   public HbrServer getHbrServer(final UUID uuid) {

      HbrServer hbrServer = hbrServerCache.get(uuid);

      if (hbrServer != null) {
         return hbrServer;
      }

      // The lock key is the UUID string, the same key used by registration, reset and
      // unregistration, so loading cannot interleave with those for the same server.
      String token = lockManager.lock(uuid.toString());
      try {
         HbrServer hbr = hbrServerCache.get(uuid);
         if (hbr != null) {
            return hbr;
         } else {
            HbrServerEntity foundEntity = findHbrServerByUuid(uuid);
            if (foundEntity == null) {
               return null;
            } else {
               HbrServer result = createHbrServer(foundEntity);
               // Here monitors are attached before start, whereas registerHbrServer starts the
               // connection first and attaches them afterwards.
               addMonitorsToHbr(result, foundEntity.getMoValue(),
                     foundEntity.isHostBased(), foundEntity.getHostId());
               // Runs when the initial connect fails. It marks the stored entity disconnected and
               // emits an update change for the server's managed object, so listeners see the
               // offline state.
               Runnable initialConnectFailureHandler = new Runnable() {
                  @Override
                  public void run() {
                     HbrServerEntity hbrEntity = updateHbrServerConnectedStatus(
                           uuid, false);
                     changeMonitor.onObjectChange(new MoRef(
                           com.vmware.vim.binding.hms.remote.HbrServer.class,
                           hbrEntity.getMoValue()), ChangeRecord.ChangeType.update);
                  };
               };
               // A failing start does not prevent caching. The connection is cached and returned
               // even if it never connected.
               try {
                  result.start(initialConnectFailureHandler);
               } catch (Exception e) {
                  // handled in initialConnectFailureHandler
               }
               hbrServerCache.put(uuid, result);
               return result;
            }
         }
      } finally {
         // Released in finally so that an exception while loading or creating never leaves the
         // UUID locked.
         lockManager.release(token);
      }
   }

   /**
    * Reads the entity, sets its connected flag and writes it back through the repository. The
    * entity must exist, because a null lookup would fail on the setter.
    */
   @Transactional
   private HbrServerEntity updateHbrServerConnectedStatus(UUID hbrServerUuid,
         boolean connected) {
      HbrServerEntity hbrEntity = findHbrServerByUuid(hbrServerUuid);
      hbrEntity.setConnected(connected);
      hbrServerRepository.update(hbrEntity);
      return hbrEntity;
   }

   @Transactional(readOnly=true)
   public List<HbrServerEntity> getHbrServers() {
      return hbrServerRepository.list();
   }

   /**
    * Only one broker is supported: the embedded server, whose UUID is parsed from the helper's
    * string. This throws IllegalStateException when embedded HBR is disabled, and UUID.fromString
    * throws if the stored string is not a valid UUID.
    */
   public List<UUID> getHbrBrokerServersIds() {
      if (!embeddedHbrHelper.isEmbeddedHbrEnabled()) {
         throw new IllegalStateException("Cannot retrieve HBR broker since embedded HBR server is disabled.");
      }
      UUID hbrUuid = UUID.fromString(embeddedHbrHelper.getHbrUuid());
      return Collections.singletonList(hbrUuid);
   }

   /**
    * Resolves each broker ID through getHbrServer, which may create and start the connection. Any
    * ID without a stored server aborts the whole call with IllegalStateException instead of
    * returning a partial list.
    */
   public List<HbrBrokerServer> getHbrBrokerServers() {
      List<HbrBrokerServer> result = new ArrayList<HbrBrokerServer>();
      for (UUID id : getHbrBrokerServersIds()) {
         HbrBrokerServer broker = getHbrBrokerServer(id);
         if (broker == null) {
            throw new IllegalStateException("Failed to retrieve HbrBrokerServer " + id);
         }
         result.add(broker);
      }
      return result;
   }

   /**
    * Returns null when no replication server with this UUID is stored. Otherwise it loads the
    * server if needed and returns its broker accessor.
    */
   public HbrBrokerServer getHbrBrokerServer(UUID uuid) {
      HbrServer hbrServer = getHbrServer(uuid);
      return hbrServer == null ? null : hbrServer.getHbrBrokerServer();
   }

   @Transactional(readOnly=true)
   public List<HbrServerEntity> getHbrAppliances() {
      return hbrServerRepository.listHbrAppliances();
   }

   /**
    * Maps each entity's managed-object value to its server address. If two entities shared a
    * managed-object value, the one listed later by the repository would win.
    */
   @Transactional
   public Map<String, String> getHbrServersAddresses() {
      List<HbrServerEntity> allHbrServers = getHbrServers();
      Map<String, String> result = new HashMap<String, String>();
      for (HbrServerEntity hbrServerEntity : allHbrServers) {
         result.put(hbrServerEntity.getMoValue(),
               hbrServerEntity.getServerAddress());
      }
      return result;
   }

   /**
    * Registers every certificate of the chain under one host:port key from
    * Util.formatThumbprintKey, so all thumbprints in a peer's chain resolve to the same endpoint.
    */
   public void addToThumbprintCache(URI uri, X509Certificate[] certificates) {
      String key = Util.formatThumbprintKey(
            uri.getHost(),
            uri.getPort());
      for (X509Certificate cert : certificates) {
         thumbprintCache.registerThumbprint(CertificateThumbprint.fromCertificate(cert), key);
      }
   }

   protected JvslLookupService getLookupService() {
      return lookupServiceFactory.getLs();
   }

   protected HokStsService getAdminStsService() {
      return ssoFactory.getStsService();
   }

   /**
    * Builds, but does not start, a connection to a remote HMS. When a certificate is given, it
    * becomes the HTTP trust store and its own thumbprint replaces the one passed in. Without a
    * certificate, the passed thumbprint is used as is. An unexpected failure while building the
    * trust store is logged and yields null instead of an exception.
    */
   protected HmsServer createRemoteHms(
         ExtURI uri,
         X509Certificate certificate,
         CertificateThumbprint thumbprint,
         LoginHandler loginHandler,
         Logger logger,
         boolean withPolicyCheck)
         throws HmsServerNotRegistered, InterruptedException,
               ExecutionException, NumberFormatException, NotInitializedException,
               CertificateException, NoSuchAlgorithmException {
      HmsServerBuilder builder = new HmsServerBuilder(
            getViewRegistry(), sessionLookup, uri, vlsiExecutor, hmsConfigService);
      // The HTTP configuration is keyed on the URI host and the passed thumbprint, even when a
      // certificate later gives the builder a thumbprint computed from it.
      HttpConfiguration httpConfiguration =
            httpConfigurationFactory.createHttpConfiguration(
                  uri.getUri().getHost(),
                  thumbprint.toString());
      if (certificate != null) {
         try {
            httpConfiguration.setTrustStore(KeyStoreUtil.createKeystore(
                     certificate));
         } catch (KeyStoreException e) {
            // Key store failures are wrapped as unchecked exceptions. Certificate and algorithm
            // failures are rethrown as new exceptions that carry only the message.
            logger.error("Unable to create Key Store " + e.getMessage());
            throw new RuntimeException(e);
         } catch (CertificateException ce) {
            logger.error(ce.getMessage());
            throw new CertificateException(ce.getMessage());
         } catch (NoSuchAlgorithmException ce) {
            logger.error(ce.getMessage());
            throw new NoSuchAlgorithmException(ce.getMessage());
         } catch (Exception e) {
            logger.error("Runtime Failure " + e.getMessage());
            return null;
         }
         builder.setCertificate(certificate);
         builder.setThumbprint(CertificateThumbprint.fromCertificate(certificate));
      } else {
         builder.setThumbprint(thumbprint);
      }
      builder.setLogger(logger);
      if (useSsl) {
         builder.enableSsl();
      }
      if (withPolicyCheck) {
         // Policy checking is bound to this server's identity from getThisServer.
         // loadHmsServerToCache always passes true, so every lazily loaded site gets it.
         builder.enablePolicyCheck(getThisServer());
      }
      builder.setHttpConfiguration(httpConfiguration);
      builder.setLoginHandler(loginHandler);
      // Gives the built server the shared adapter for converting replication capabilities.
      builder.setReplicationCapabilitiesConverter(vmodlCapsAdapter);
      return builder.build();
   }

   /**
    * Builds an unstarted gateway from a stored entity. The SOAP adapter factory carries address,
    * path, port, the SSL flag, the vlsi executor, an HTTP configuration pinned to the stored
    * thumbprint, and the host ID. The entity's thumbprint must be non-null, since its string form
    * is taken here.
    */
   private HbrServer createHbrServer(HbrServerEntity state) {
      // True only for the embedded server, found by comparing the helper's UUID string with the
      // canonical string form of the entity UUID, without regard to letter case. The flag is
      // passed as the gateway's last constructor argument.
      boolean hasBrokerServer = embeddedHbrHelper.getHbrUuid().equalsIgnoreCase( state.getUuid().toString() );
      HbrSoapStubAdapterFactory adapterFactory = new HbrSoapStubAdapterFactory(
            state.getServerAddress(),
            state.getServerPath(),
            state.getServerPort(),
            useSsl,
            vlsiExecutor,
            httpConfigurationFactory.createHttpConfiguration(
                  state.getServerAddress(),
                  state.getThumbprint().toString()),
            state.getHostId());

      HbrServer result = new HbrServerGatewayImpl(
            state.getServerName(),
            state.getUuid(),
            state.getMoValue(),
            adapterFactory,
            new HbrServerGatewayImpl.ErrorHandler() {
                  // Called when a user session is missing. Host-based servers keep their service
                  // user; for other servers the user is removed from the configuration service by
                  // name.
                  @Override
                  public void onUserSessionNotFound(String userName) {
                     if (state.isHostBased()) {
                        logger.info(
                              "Will not remove user {} of host based VR Server {}.",
                              userName, state.getUuid());
                     } else {
                        logger.info("Will remove user {}", userName);
                        hmsConfigService.removeService(userName);
                     }
                  }
            },
            state.getThumbprint(),
            state.getCertificate(),
            pcmPollerExecutor,
            pcmUpdateHandlerExecutor,
            scheduledExecutor,
            hbrMetricsScheduledExecutor,
            hbrsrvuwMetricsPollIntervalMillis, hasBrokerServer);
      return result;
   }

   /**
    * Throws HbrServerAlreadyRegisteredFault when the UUID is already stored. The fault is filled
    * from the new entity, not the stored one, and its managed object is derived from the new
    * entity's managed-object value.
    */
   @Transactional(readOnly=true,
         rollbackFor=HbrServerAlreadyRegisteredFault.class)
   private void checkAlreadyRegisteredHbr(HbrServerEntity newServerEntity)
         throws HbrServerAlreadyRegisteredFault {
      HbrServerEntity foundEntity = findHbrServerByUuid(newServerEntity.getUuid());
      if (foundEntity != null) {
         HbrServerAlreadyRegisteredFault fault =
               new HbrServerAlreadyRegisteredFault();
         fault.setName(newServerEntity.getServerName());
         fault.setUuid(newServerEntity.getUuid().toString());
         fault.setAddress(newServerEntity.getServerAddress());
         fault.setPort(newServerEntity.getServerPort());
         fault.setReplicationTrafficAddress(newServerEntity.getReplicationTrafficAddressesAsString());
         fault.setHbrServer(moRefFactory.toLocalHms(
               com.vmware.vim.binding.hms.remote.HbrServer.class,
               newServerEntity.getMoValue()));
         fault.setMessage("VR Server " + fault.getName() + " ("
               + fault.getAddress() + ") already registered at this site");
         throw fault;
      }
   }

   @Transactional(readOnly=true)
   private HbrServerEntity findHbrServerByUuid(UUID uuid) {
      return hbrServerRepository.findByUuid(uuid);
   }

   @Transactional
   private void persistNewHbrServer(HbrServerEntity state) {
      hbrServerRepository.create(state);
   }

   /**
    * Registers a new replication server under its per-UUID lock. The steps run in a fixed order:
    * reject duplicates; create and start the connection; record the connected state and the
    * replication traffic address read from the live server; wipe old groups and enabled hosts on
    * it; and only then persist the entity. Because the entity is persisted after the remote
    * cleanup, a failure in any earlier step leaves no database row.
    */
   public void registerHbrServer(HbrServerEntity state)
         throws InterruptedException, ExecutionException, HmsMethodFault {
      String token = lockManager.lock(state.getUuid().toString());
      try {
         checkAlreadyRegisteredHbr(state);
         HbrServer serverToAdd = createHbrServer(state);
         try {
            serverToAdd.start();
         } catch (ExecutionException e) {
            // A certificate validation failure, found by unpacking the execution exception, is
            // rethrown as a ConnectionFault carrying this address and port. Other failures
            // propagate unchanged.
            if (FaultFactory.unpackFault(e) instanceof CertificateValidationFault) {
               logAndThrowHbrCertificateValidationError(e.getCause(),
                     state.getServerAddress(), state.getServerPort());
            } else {
               throw e;
            }
         }

         state.setConnected(true);

         try {
            // The traffic address comes from the remote replication manager through the admin
            // view and is stored on the entity before it is persisted.
            ReplicationManager replManager =
                  ((HbrServerView) serverToAdd.getAdminView()).getReplicationManager();
            String replicationAddress = replManager.getReplicationTrafficIpAddress();

            state.setReplicationTrafficAddressesAsString(replicationAddress);

            // Cleanup existing HBR groups and hosts
            prepareHbrServer(serverToAdd);
            persistNewHbrServer(state);
         } catch (Exception e) {
            // The connection was not cached, so it is stopped before the failure propagates.
            try {
               serverToAdd.stop();
            } catch (Exception stopException) {
               log.warn("Can not stop connection to VR Server with UUID: {}",
                     state.getUuid(), stopException);
            }
            throw e;
         }

         // The create notification goes out only after the row exists, so listeners reading the
         // repository find it.
         changeMonitor.onObjectChange(
               new MoRef(
                     com.vmware.vim.binding.hms.remote.HbrServer.class,
                     state.getMoValue()),
               ChangeRecord.ChangeType.create);

         // Add monitoring tasks
         addMonitorsToHbr(serverToAdd, state.getMoValue(),
               state.isHostBased(), state.getHostId());
         // Cached last, after the monitors are in place, so a lookup never returns this connection
         // without its monitors.
         hbrServerCache.put(serverToAdd.getUUID(), serverToAdd);

         // Listener failures during publishing are logged and swallowed, so a registration whose
         // entity is already persisted is still reported as successful.
         try {
            applicationEventPublisher
                  .publishEvent(new HbrServerRegisteredAppEvent(this, serverToAdd.getUUID()));
         } catch (Exception e) {
            log.error("Error while processing event for registering VR Server with UUID: {}",
                  serverToAdd.getUUID(), e);
         }
      } finally {
         lockManager.release(token);
      }
   }

   /**
    * Delegates the initial enabling of hosts to the host manager with the local VC admin view,
    * passing the caller's completion queue through. Getting the local VC may throw
    * ExecutionException or InterruptedException.
    */
   public Collection<Future<Void>> scheduleInitialEnableHostsOnHbrServer(
         UUID hbrServerUuid, Queue<Future<Void>> completionQueue)
               throws ExecutionException, InterruptedException {
      VcServer vcServer = getLocalVcServer();
      VcServerView vcAdminView = (VcServerView) vcServer.getAdminView();
      return hbrRegistrationHostManager.scheduleInitialEnableOfHostsAtHbr(hbrServerUuid,
            completionQueue, vcAdminView);
   }

   /**
    * Always throws. The validation error's message goes into a CertificateValidationFault, which
    * becomes the cause of a ConnectionFault for the given endpoint. The original message is that
    * of the error's own cause when one exists; otherwise it is the fixed text "failed to validate
    * certificate".
    */
   private void logAndThrowHbrCertificateValidationError(
         Throwable certificateValidationException, String hbrServerAddress,
         int hbrServerPort) throws ConnectionFault {
      String message = "failed to validate certificate";
      log.error("Can not start connection to VR Server - " + message,
            certificateValidationException);
      CertificateValidationFault certificateValidationFault =
            new CertificateValidationFault();
      certificateValidationFault.setMessage(certificateValidationException.getMessage());
      ConnectionFault connectionFault = new ConnectionFault();
      connectionFault.setAddress(hbrServerAddress);
      connectionFault.setPort(hbrServerPort);
      connectionFault.setFaultCause(certificateValidationFault);
      Throwable cause = certificateValidationException.getCause();
      connectionFault.setOriginalMessage(cause != null ? cause.getMessage()
            : message);
      throw connectionFault;
   }

   /**
    * Lists every HostSystem under the local VC root folder. It creates a container view through
    * the view manager, with the recursive flag set to true, and reads that view's contents.
    */
   private ManagedObjectReference[] retrieveLocalVcHosts()
         throws InterruptedException, ExecutionException {
      VcServer localVc = getLocalVcServer();
      VcServerView adminView = (VcServerView) localVc.getAdminView();
      ContainerView containerView = null;

      ServiceInstanceContent sic =
            ((VcConnectionContext) adminView.getConnectionContext()).getSic();
      ManagedObjectReference vmMoRef = sic
            .getViewManager();
      ViewManager viewManager = (ViewManager) adminView.createStub(
            ViewManager.class,
            vmMoRef);
      VmodlType hostSystemType = new VmodlTypeImpl(HostSystem.class,
            VmodlContext.getContext());
      TypeName hostSystemTypeName = new TypeNameImpl(hostSystemType);
      ManagedObjectReference containerViewMO = viewManager
            .createContainerView(
                  sic.getRootFolder(),
                  new TypeName[] { hostSystemTypeName },
                  true);
      containerView = (ContainerView) adminView.createStub(
            ContainerView.class, containerViewMO);
      try {
         return containerView.getView();
      } finally {
         containerView.destroyView();
      }
   }

   /**
    * Register a site pair with a given UUID in the server registry.
    *
    * @throws IllegalArgumentException
    *            if any of the input arguments is not specified
    */
   private void registerHmsSite(final UUID uuid, final HmsServer hms) {
      // Runs under the per-site lock. The callable reads the stored entity and attaches three
      // monitors before registerSiteImpl caches the server, so the entity must already exist when
      // this is called.
      String token = lockManager.lock(uuid.toString());
      try {
         registerSiteImpl(uuid, hms, new Callable<Void>() {
            @Override
            public Void call() {
               HmsServerEntity hmsServerEntity = findHmsServerByUuid(uuid);
               final String siteName = hmsServerEntity.getServerName();
               // The first monitor posts site up or down events to the local VC. When the
               // certificate changes, it reloads the peer certificate from the lookup service;
               // reload errors are only logged.
               hms.addMonitor(new ConnectionMonitor() {
                  @Override
                  public void onConnect(String registrationID) {
                     postRemoteSiteConnectionStatus(siteName, true);
                  }

                  @Override
                  public void onDisconnect(String registrationID) {
                     postRemoteSiteConnectionStatus(siteName, false);
                  }

                  @Override
                  public void onCertificateChange(String registrationID) {
                     try {
                        reloadPeerCertificateFromLS(uuid, null);
                     } catch (Exception e)
                     {
                        // Continue - no certificate for the remote side
                        logger.error("Failed to (re)load certificate for VRMS [" +
                              uuid + "] at " + hmsServerEntity.getServerAddress(), e);
                     }
                  }
               });

               // The second monitor tracks issues for the site's HmsServer managed object,
               // identified by the stored managed-object value.
               hms.addMonitor(new HmsIssuesConnectionMonitor(hms,
                     siteName, new MoRef(
                           com.vmware.vim.binding.hms.remote.HmsServer.class,
                           hmsServerEntity.getMoValue())));

               // The third monitor sets the cached remote capabilities for this site's UUID to
               // null on every connect and ignores disconnects and certificate changes.
               hms.addMonitor(new ConnectionMonitor() {
                  @Override
                  public void onDisconnect(String registrationID) {
                     // Do nothing
                  }

                  @Override
                  public void onConnect(String registrationID) {
                     capabilitiesCache.setRemoteCapabilities(
                           hms.getUuid().toString(), null);
                  }

                  @Override
                  public void onCertificateChange(String registrationID) {
                     // Do nothing
                  }
               });
               return null;
            }
         });
      } finally {
         lockManager.release(token);
      }
   }

   /**
    * Refreshes trust material for a site. With a null provider, it locates the peer again from the
    * stored lookup URI, thumbprint and paired VC UUID. A certificate the verifier does not yet
    * trust either replaces the cached server's certificate or is added as a new one. The
    * thumbprint is registered under host:port only if the cache does not already have it. A
    * missing entity is logged, and the method returns.
    */
   private void reloadPeerCertificateFromLS(UUID uuid, PeerLocationProvider plp)
         throws URISyntaxException, CertificateException {

      HmsServerEntity state = findHmsServerByUuid(uuid);
      if (state == null) {
         logger.error("VRMS [" + uuid + "] not found");
         return;
      }
      PeerLocationProvider peer = plp;
      if (peer == null) {
         peer = locatePeer(state.getUri().toString(),
               state.getThumbprint().toString(),
               state.getPairedVcUuid());
      }
      ExtURI uri = peer.getExtUri();
      X509Certificate cert = peer.getCertificate();
      // The certificate's own thumbprint takes precedence over the provider's, matching what
      // createRemoteHms gives the builder.
      CertificateThumbprint thumb = cert != null ? CertificateThumbprint.fromCertificate(cert)
            : peer.getThumbprint();
      if ((cert != null) && (!certVerifier.isPeerCertificate(cert))) {
         HmsServer hms = hmsServerCache.get(uuid);
         if (hms != null) {
            certVerifier.swapPeerCertificate(cert, hms.getCertificate());
         } else {
            certVerifier.addPeerCertificate(cert);
         }
      }
      if (!thumbprintCache.hasThumbprint(thumb)) {
         String thumbprintHmsKey = Util.formatThumbprintKey(uri.getUri().getHost(),
               uri.getUri().getPort());
         thumbprintCache.registerThumbprint(thumb, thumbprintHmsKey);
      }

      logger.info("Successfully loaded certificate (thumb: " + thumb + ") for VRMS [" + uuid
            + "] at " + uri.getUri().getHost());

   }

   /**
    * Rejects null arguments and a UUID that is already cached. It then runs the optional callable
    * and caches the server only if the callable completed. Failures are logged, not rethrown, so
    * callers detect them by checking the cache afterwards, as loadHmsServerToCache does. On
    * failure, any VC cache entry for the UUID is removed too.
    */
   private void registerSiteImpl(final UUID uuid, final HmsServer hms,
                                 Callable<Void> additionalOperation) {
      if (uuid == null) {
         throw new IllegalArgumentException(
               "The site UUID cannot be null");
      }
      if (hms == null) {
         throw new IllegalArgumentException(
               "The HMS server object cannot be null");
      }
      if (hmsServerCache.containsKey(uuid)) {
         throw new IllegalStateException(
               "The server registry already contains site with UUID "
                     + uuid);
      }
      try {
         if (additionalOperation != null) {
            additionalOperation.call();
         }
         hmsServerCache.put(uuid, hms);
      } catch (Exception e) {
         logger.error(
               "Unable to register site pair with UUID " + uuid,
               e);
         if (hmsServerCache.containsKey(uuid)) {
            hmsServerCache.remove(uuid);
            certVerifier.delPeerCertificate(hms.getCertificate());
         }
         vcServerCache.remove(uuid);
      }
   }

   /**
    * Reset the necessary server-side objects for the site with the given UUID.
    * This method only replaces the server registered with the UUID in the
    * server registry. If an exception occurs, the old server is restored.
    *
    * @param uuid
    *           the uuid of the site pair
    * @param hms
    *           the reset HMS server
    * @throws IllegalArgumentException
    *            if any of the input arguments is not specified
    */
   public void resetSite(UUID uuid, HmsServer hms)
         throws IllegalArgumentException, IllegalStateException {
      logger.info("Resetting HMS and VC servers for site with UUID "
            + uuid);
      if (uuid == null) {
         throw new IllegalArgumentException(
               "The site UUID cannot be null");
      }
      if (hms == null) {
         throw new IllegalArgumentException(
               "The HMS server object cannot be null");
      }
      String token = lockManager.lock(uuid.toString());
      try {
         if (!hmsServerCache.containsKey(uuid)) {
            logger.warn("No need to reset site. The server registry does not contain site with UUID "
                  + uuid);
            return;
         }
         HmsServer oldHms = null;
         try {
            // put returns the previous server, which is then stopped. The new server's certificate
            // replaces the old one in the verifier only when both certificates are present.
            oldHms = hmsServerCache.put(uuid, hms);
            if (hms.getCertificate() != null &&
                  oldHms != null && oldHms.getCertificate() != null) {
               certVerifier.swapPeerCertificate(hms.getCertificate(), oldHms.getCertificate());
            }
            // A failing stop of the old server is only logged, and the new server stays in place.
            try {
               if (oldHms != null) {
                  oldHms.stop();
               }
            } catch (Exception e) {
               logger.warn("Could not stop old server", e);
            }
         } catch (Exception e) {
            logger.error(
                  "Unable to reset site pair with UUID " + uuid + ": " + e.getMessage());
            // The rollback puts the old server back and swaps the certificates back when both
            // exist.
            if (hmsServerCache.containsKey(uuid) && oldHms != null) {
               hmsServerCache.put(uuid, oldHms);
               if (oldHms.getCertificate() != null && hms.getCertificate() != null) {
                  certVerifier.swapPeerCertificate(oldHms.getCertificate(), hms.getCertificate());
               }
            }
         }
      } finally {
         lockManager.release(token);
      }
   }

   /**
    * Unregisters the site with a given UUID from the server registry.
    *
    * @throws IllegalArgumentException
    *            if the uuid argument is not specified
    * @throws SitePairingFault
    *            if any fault is encountered while unregistering the site pair
    *            from the server registry
    */
   public void unregisterSite(UUID uuid)
         throws IllegalArgumentException, SitePairingFault {
      if (uuid == null) {
         throw new IllegalArgumentException(
               "The uuid of the site unregistered cannot be null");
      }
      String token = lockManager.lock(uuid.toString());
      try {
         HmsServer removedHms = null;
         try {
            // The entry leaves the cache first, so lookups stop returning it before shutdown
            // starts. Failures in stop, thumbprint removal or certificate removal are logged as
            // warnings, not raised.
            removedHms = hmsServerCache.remove(uuid);
            try {
               String thumbprintKey =
                     Util.formatThumbprintKey(
                           removedHms.getAddress(),
                           removedHms.getPort());

               removedHms.stop();
               thumbprintCache.unregisterThumbprint(
                     removedHms.getThumbprint(),
                     thumbprintKey);
               if (removedHms.getCertificate() != null) {
                  certVerifier.delPeerCertificate(removedHms.getCertificate());
               }

            } catch (Exception e) {
               logger.warn("Unable to properly stop HMS server with UUID "
                     + uuid, e);
            }
         } catch (Exception e) {
            logger.error(
                  "Unable to unregister site pair with UUID " + uuid,
                  e);
            // Only a failure outside the inner block becomes a SitePairingFault. Its name is set
            // to unknown because no entity is read here.
            SitePairingFault pairingFault = new SitePairingFault();
            pairingFault.setName("unknown");
            pairingFault.setUuid(uuid.toString());
            pairingFault.setMessage(e.getMessage());
            throw pairingFault;
         }
      } finally {
         lockManager.release(token);
      }
   }

   /**
    * The fast path reads the VC cache. Otherwise, under the site lock, it loads the site through
    * getHmsServer and reads the VC cache again, which can still yield null. A site that is not
    * registered surfaces as ServerNotRegistered wrapping the HMS fault.
    */
   public VcServer getVcServer(final UUID uuid) throws ServerNotRegistered,
         NumberFormatException, NotInitializedException,
         InterruptedException, ExecutionException {

      VcServer vcServer = vcServerCache.get(uuid);
      if (vcServer != null) {
         return vcServer;
      }
      String token = lockManager.lock(uuid.toString());
      try {
         VcServer vc = vcServerCache.get(uuid);
         if (vc != null) {
            return vc;
         }

         try {
            getHmsServer(uuid);
         } catch (HmsServerNotRegistered e) {
            logger.debug("Can not obtain a cached VC connection to site:"
                  + uuid.toString(), e);
            throw new ServerNotRegistered(e);
         }

         return vcServerCache.get(uuid);
      } finally {
         lockManager.release(token);
      }
   }

   public HmsServer getHmsServer(UUID uuid) throws HmsServerNotRegistered,
         NotInitializedException, InterruptedException, ExecutionException {
      // A null UUID is rejected before locking, because the lock key is built from its string
      // form.
      if (uuid == null) {
         throw new IllegalArgumentException(
               "The site UUID cannot be null");
      }
      HmsServer hmsServer = hmsServerCache.get(uuid);
      if (hmsServer != null) {
         return hmsServer;
      }
      String token = lockManager.lock(uuid.toString());
      try {
         HmsServer hms = hmsServerCache.get(uuid);
         if (hms != null) {
            return hms;
         }
         // loadHmsServerToCache returns null only when no entity is stored; other failures come
         // out as ExecutionException. The not-registered fault therefore carries only the UUID,
         // with the name and address set to unknown.
         HmsServer result = loadHmsServerToCache(uuid);
         if (result == null) {
            HmsServerNotRegistered fault = new HmsServerNotRegistered();
            String msg = "Remote VC server with UUID = " +
                  uuid.toString() + " not found.";
            fault.setMessage(msg);
            fault.setAddress("unknown");
            fault.setPort(-2);
            fault.setName("unknown");
            fault.setUuid(uuid.toString());
            throw fault;
         } else {
            return result;
         }
      } finally {
         lockManager.release(token);
      }
   }

   /**
    * Overridable hook for locating a peer. It builds a PeerLocator from the lookup-service URL,
    * the expected thumbprint and the paired VC UUID, and its result supplies the peer's URI,
    * certificate and thumbprint.
    */
   protected PeerLocationProvider locatePeer(String lsUrl,
         String thumbprint,
         String vcUuid) throws URISyntaxException {
      return new PeerLocator(lsUrl, thumbprint, vcUuid);
   }

   /**
    * Loads one site in this order: locate the peer, refresh its certificate and thumbprint, build
    * the server with policy checks, try to start it, post a site up or down event, then register
    * it. A failed start is logged, and the server is still registered. Any exception, checked or
    * unchecked, is wrapped in ExecutionException.
    */
   private HmsServer loadHmsServerToCache(UUID uuid)
         throws ExecutionException,
         HmsServerNotRegistered,
         InterruptedException {
      HmsServer result = null;
      try {
         HmsServerEntity state = findHmsServerByUuid(uuid);
         if (state == null) {
            return null;
         }
         PeerLocationProvider peer = locatePeer(
               state.getUri().toString(),
               state.getThumbprint().toString(),
               state.getPairedVcUuid());
         // The certificate and thumbprint are put into the verifier and the thumbprint cache
         // before the connection is built and started.
         reloadPeerCertificateFromLS(uuid, peer);
         result = createRemoteHms(
               peer.getExtUri(),
               peer.getCertificate(),
               peer.getThumbprint(),
               null,
               logger, true);
         boolean hmsConnected = false;
         try {
            result.start();
            hmsConnected = true;
         } catch (Exception e) {
            log.warn("Can not start HMS connection to remote site '"
                  + state.getServerName() + "'", e);
         }
         postRemoteSiteConnectionStatus(
               state.getServerName(),
               hmsConnected);
         try {
            registerHmsSite(uuid, result);
         } finally {
            // The cache serves as the success signal because registerSiteImpl swallows its errors.
            // A connection that did not get cached is stopped, so it does not keep running outside
            // the registry.
            if (!hmsServerCache.containsKey(uuid)) {
               try {
                  result.stop();
               } catch (Exception e) {
                  log.warn(
                        "Can not stop HMS connection to remote site '"
                              + state.getServerName() +
                              "' after failed site registration.",
                        e);
               }
            }
         }

      } catch (URISyntaxException use) {
         throw new ExecutionException(use);
      } catch (Exception e) {
         throw new ExecutionException(e);
      }
      return result;
   }

   @Transactional(readOnly = true)
   public HmsServerEntity findHmsServerByUuid(UUID uuid) {
      return hmsServerRepository.findByUUID(uuid);
   }

   /**
    * Tells whether the HMS server with the provided UUID is registered and
    * has a healthy connection.
    */
   public boolean isHmsConnected(UUID uuid) {
      String token = lockManager.lock(uuid.toString());
      try {
         HmsServer hmsServer = hmsServerCache.get(uuid);
         if (hmsServer == null) {
            return false;
         }
         try {
            HmsServerView hmsAdminView =
                  (HmsServerView) hmsServer.getAdminView();
            return hmsAdminView.isConnected();
         } catch (Exception e) {
            // We'll return false after the finally block
         }
      } finally {
         lockManager.release(token);
      }
      return false;
   }

   public void unregisterHbrServer(UUID hbrServerUUID,
         int startProgress, int endProgress, Long hbrServerAggregateVersion,
         HmsTask task)
         throws InterruptedException, ExecutionException, HbrUnregistrationFault {
      // Removes a replication server under its lock, in this order: check the optimistic version,
      // refuse while replication groups exist, schedule thumbprint cleanup on all local VC hosts,
      // publish the event, stop and uncache the connection, send a remove notification, and delete
      // the row. A missing entity only logs a warning and returns. Task progress jumps to
      // endProgress at the end.
      String token = lockManager.lock(hbrServerUUID.toString());
      try {
         HbrServerEntity foundEntity = findHbrServerByUuid(hbrServerUUID);
         if (foundEntity == null) {
            log.warn("Cannot unregister VR Server with UUID " + hbrServerUUID
                  + " as it does not exist.");
            return;
         }

         // A non-null expected version must equal the stored aggregate version. For example,
         // expected 7 against stored 8 raises the fault, while null skips the check.
         if (hbrServerAggregateVersion != null
               && foundEntity.getAggregateVersion() != hbrServerAggregateVersion) {
            throwHbrUnregistrationFault(
                  String.format("Unable to unregister VR Server '%s' "
                        + "because server entity aggregate version "
                        + "doesn't match. Expected: '%d' Actual: '%d'.",
                        foundEntity.getServerName(),
                        hbrServerAggregateVersion.longValue(),
                        foundEntity.getAggregateVersion()), foundEntity);
         }

         // The group count comes from the live connection through getHbrServer, which may load and
         // start the server if it is not cached.
         if (hbrServerHasGroups(hbrServerUUID)) {
            throwHbrUnregistrationFault(
                  String.format("Unable to unregister VR Server '%1$s' (%2$s) "
                              + "because of existing replications.",
                        foundEntity.getServerName(), "IP address '"
                              + foundEntity.getServerAddress() + "'," + " UUID '"
                              + foundEntity.getUuid().toString() + "'"), foundEntity);
         }

         HbrServer serverToRemove = hbrServerCache.get(hbrServerUUID);

         // On each HBR unregistration, cleanup the HBR thumbprint and name
         // from all hosts.
         ManagedObjectReference[] allHosts = retrieveLocalVcHosts();
         // Host cleanup gets the first four fifths of the progress range. With start 20 and end
         // 70, the end passed is 70 - (50 / 5) = 60, using integer division.
         cleanUpHbrServer(hbrServerUUID, serverToRemove.getName(),
               serverToRemove.getThumbprint(), allHosts, startProgress,
               endProgress - ((endProgress - startProgress) / 5), task);

         try {
            applicationEventPublisher.publishEvent(
                  new HbrServerUnregisteredAppEvent(this, hbrServerUUID));
         } catch (Exception e) {
            log.error("Error while processing event for unregistering "
                  + "VR Server with UUID: " + hbrServerUUID.toString(), e);
         }

         // Stopping failures are logged, and the thumbprint and cache entry are removed anyway, so
         // the registry forgets the server even if shutdown fails.
         if (serverToRemove != null) {
            try {
               serverToRemove.stop();
            } catch (Exception e) {
               log.error("Error while stopping VR Server with UUID: " + hbrServerUUID.toString(), e);
            }
            String thumbprintKey = Util.formatThumbprintKey(serverToRemove.getAddress(),
                  serverToRemove.getPort());
            thumbprintCache.unregisterThumbprint(
                  serverToRemove.getThumbprint(), thumbprintKey);
            hbrServerCache.remove(hbrServerUUID);
         }

         changeMonitor.onObjectChange(new MoRef(
               com.vmware.vim.binding.hms.remote.HbrServer.class,
               foundEntity.getMoValue()), ChangeRecord.ChangeType.remove);

         // The row is deleted last, after the remove notification has been sent.
         removeHbrServer(hbrServerUUID);
         task.updateProgress(endProgress);
      } finally {
         lockManager.release(token);
      }
   }

   /**
    * Always builds an HbrHasConfiguredReplicationsFault, including for a version mismatch. It
    * fills the fault from the stored entity, then logs and throws it through
    * Exceptions.logAsErrorAndThrow.
    */
   private void throwHbrUnregistrationFault(String message,
         HbrServerEntity hbrServerEntity) throws HbrUnregistrationFault {
      HbrUnregistrationFault fault = new HbrHasConfiguredReplicationsFault();
      fault.setMessage(message);
      fault.setUuid(hbrServerEntity.getUuid().toString());
      fault.setName(hbrServerEntity.getServerName());
      fault.setAddress(hbrServerEntity.getServerAddress());
      fault.setPort(hbrServerEntity.getServerPort());
      Exceptions.logAsErrorAndThrow(log, message, fault);
   }

   @Transactional(readOnly = true)
   private boolean hbrServerHasGroups(UUID hbrServerUuid) {
      // Any count of one or more means the server still has groups.
      int groupsCount = getHbrServer(hbrServerUuid).getGroupsCount();
      if (groupsCount >= 1) {
         return true;
      }
      return false;
   }

   @Transactional
   private void removeHbrServer(UUID hbrServerUUID) {
      HbrServerEntity hbrServerToRemove = findHbrServerByUuid(hbrServerUUID);
      hbrServerRepository.remove(hbrServerToRemove);
   }

   /**
    * Clears a newly registered server of leftover state. HbrSynchronizer first removes its groups,
    * then every host on the storage manager's enabled list is removed and logged one by one; a
    * null list means there is nothing to remove. A remote call that fails propagates and aborts
    * registration before the entity is stored.
    */
   private void prepareHbrServer(HbrServer hbrServer) throws HmsMethodFault  {
      HbrServerView hbrServerView =
            (HbrServerView) hbrServer.getAdminView();
      ReplicationManager replManager = hbrServerView.getReplicationManager();

      // Remove existing HBR groups.

      HbrSynchronizer.cleanupHbrGroups(hbrServer);

      ManagedObjectReference storageMgrRef = replManager.getStorageManager();
      StorageManager storageManager = (StorageManager) hbrServerView
            .createStub(StorageManager.class, storageMgrRef);
      ManagedObjectReference[] enabledHostRefs =
            storageManager.getEnabledHostsList();
      if (enabledHostRefs != null) {
         for (ManagedObjectReference enabledHostRef : enabledHostRefs) {
            Host enabledHost = (Host) hbrServerView.createStub(Host.class,
             enabledHostRef);
            String hostId = enabledHost.getId();
            enabledHost.remove();

            logger.info(String.format("Cleaning old configuration for ESX Host '%1$s' " +
                        "from HbrServer '%2$s'", hostId, hbrServer.getName()));
         }
      }

   }

   /**
    * Attaches the four standard monitors: connection state and events, synchronization against
    * this HMS's thumbprint, cleanup on the shared executor, and issue tracking for the server's
    * managed object. Both getHbrServer and registerHbrServer use it, so every cached server
    * carries the same set.
    */
   private void addMonitorsToHbr(HbrServer hbrServer,
                                 String hbrServerMoValue,
                                 boolean isHostBased, String hostId) {
      hbrServer.addMonitor(new HbrConnectionMonitor(hbrServer,
            this, changeMonitor, hbrServerMoValue, isHostBased,
            applicationEventPublisher, hostId));
      hbrServer.addMonitor(new HbrSynchronizationConnectionMonitor(hbrServer,
            localHmsThumbprint));
      hbrServer.addMonitor(new HbrCleanupConnectionMonitor(hbrServer, executor));
      hbrServer.addMonitor(new HbrIssuesConnectionMonitor(hbrServer,
            new MoRef(com.vmware.vim.binding.hms.remote.HbrServer.class,
                  hbrServerMoValue)));
   }

   /**
    * Points an existing cached connection at new endpoint data and a new thumbprint, updating the
    * thumbprint cache first. A null new thumbprint only unregisters the known one. A different one
    * moves the entry from the old host:port key to the new one. An equal one is left alone. If the
    * server is not cached, sameThumbprint stays false, so hosts are later refreshed as if the
    * thumbprint had changed.
    */
   public Collection<Future<Void>> resetHbrServer(final HbrServerEntity hbrServerEntity,
         CertificateThumbprint knownThumbprint, Queue<Future<Void>> completionQueue)
         throws InterruptedException, ExecutionException, HmsMethodFault,
               HostConfigFault, InvalidArgument {
      boolean sameThumbprint = false;
      String token = lockManager.lock(hbrServerEntity.getUuid().toString());
      try {
         if (hbrServerCache.containsKey(hbrServerEntity.getUuid())) {

            HbrServer connectionToReset = null;
            connectionToReset = hbrServerCache.get(hbrServerEntity.getUuid());

            // Update thumbprints
            String thumbprintUnregisterKey =
                  Util.formatThumbprintKey(
                        connectionToReset.getAddress(),
                        connectionToReset.getPort());
            if (hbrServerEntity.getThumbprint() == null) {
               thumbprintCache.unregisterThumbprint(
                     knownThumbprint,
                     thumbprintUnregisterKey);
            } else if (!knownThumbprint.equals(hbrServerEntity
                  .getThumbprint())) {
               String thumbprintRegisterKey =
                     Util.formatThumbprintKey(
                           hbrServerEntity.getServerAddress(),
                           hbrServerEntity.getServerPort());
               thumbprintCache.unregisterThumbprint(
                     knownThumbprint,
                     thumbprintUnregisterKey);
               thumbprintCache.registerThumbprint(
                     hbrServerEntity.getThumbprint(),
                     thumbprintRegisterKey);
            } else {
               sameThumbprint = true;
            }

            HbrSoapStubAdapterFactory adapterFactory = new HbrSoapStubAdapterFactory(
                  hbrServerEntity.getServerAddress(),
                  hbrServerEntity.getServerPath(),
                  hbrServerEntity.getServerPort(),
                  useSsl,
                  vlsiExecutor,
                  httpConfigurationFactory.createHttpConfiguration(
                        hbrServerEntity.getServerAddress(),
                        hbrServerEntity.getThumbprint() == null ? null
                              : hbrServerEntity.getThumbprint().toString()),
                  hbrServerEntity.getHostId());
            try {
               // The cached server is cast to HbrServerGatewayImpl for the reset, so cached
               // servers must be of that class. Certificate validation failures are mapped to
               // ConnectionFault as in registerHbrServer.
               logger.debug("Reset HBR server connection: "+ connectionToReset.getName());
               ((HbrServerGatewayImpl)connectionToReset).reset(adapterFactory,
                     hbrServerEntity.getThumbprint());
            } catch (ExecutionException e) {
               if (FaultFactory.unpackFault(e) instanceof CertificateValidationFault) {
                  logAndThrowHbrCertificateValidationError(e.getCause(),
                        hbrServerEntity.getServerAddress(), hbrServerEntity.getServerPort());
               } else {
                  throw e;
               }
            }
         }
      } finally {
         lockManager.release(token);
      }
      // The host refresh runs after the lock is released, and host-based servers skip it with an
      // empty result.
      if (hbrServerEntity.isHostBased()) {
         return Collections.emptyList();
      } else {
         return refreshHbrThumbprintAtHosts(hbrServerEntity.getUuid(),
               hbrServerEntity.getServerName(), !sameThumbprint, knownThumbprint,
               completionQueue);
      }
   }

   /**
    * Delegates to the host manager with the local VC admin view, passing the changed flag, the old
    * thumbprint and the completion queue through unchanged.
    */
   public Collection<Future<Void>> refreshHbrThumbprintAtHosts(UUID hbrServerUuid,
         String hbrServerName, boolean thumbprintChanged,
         CertificateThumbprint oldThumbprint,
         Queue<Future<Void>> completionQueue)
         throws InterruptedException, ExecutionException, HmsMethodFault,
               HostConfigFault, InvalidArgument {
      VcServer vcServer = getLocalVcServer();
      VcServerView vcAdminView = (VcServerView) vcServer.getAdminView();
      return hbrRegistrationHostManager.handleHbrConnectionRefresh(hbrServerUuid, hbrServerName,
            thumbprintChanged, oldThumbprint, completionQueue, vcAdminView);
   }

   /**
    * Synchronized, so concurrent start events submit their tasks one event at a time. The work
    * itself runs on the executor and does not block the event thread. The two tasks may run in
    * either order, so each started event reports only its own server kind.
    */
   @Override
   public synchronized void onApplicationEvent(HttpServiceStartedEvent event) {
      executor.execute(new Runnable() {
         @Override
         public void run() {
            List<HbrServerEntity> hbrServers = getHbrServers();
            for (HbrServerEntity hbr : hbrServers) {
               getHbrServer(hbr.getUuid());
            }
            // Inside this Runnable, this refers to the anonymous task, so the event's source is
            // the task rather than the registry.
            applicationEventPublisher
                  .publishEvent(new HbrServersStartedEvent(this));
         }
      });
      executor.execute(new Runnable() {
         @Override
         public void run() {
            List<HmsServerEntity> hmsServers = getHmsServers();
            for (HmsServerEntity hms : hmsServers) {
               try {
                  // Each site failure is logged separately, so one unreachable site does not stop
                  // the remaining sites from loading or the event from being published.
                  getHmsServer(hms.getUuid());
               } catch (Exception e) {
                  logger.error(
                        "Failed to establish connection with remote site '"
                              + hms.getServerName() + "'", e);
               }
            }
            applicationEventPublisher
                  .publishEvent(new HmsServersStartedEvent(this));
         }
      });
   }

   @Transactional(readOnly=true)
   public List<HmsServerEntity> getHmsServers() {
      return hmsServerRepository.list();
   }

   /**
    * Packs the hosts, server UUID, name and thumbprint into RemoveHbrThumbprintFromHostsParams and
    * hands them to the host manager, with a null second argument and the local VC admin view.
    */
   private void cleanUpHbrServer(UUID hbrServerUuid, String hbrServerName,
         CertificateThumbprint hbrServerThumbprint, ManagedObjectReference[] hosts,
         int startProgress, int endProgress, HmsTask task)
               throws InterruptedException, ExecutionException {
      VcServer vcServer = getLocalVcServer();
      hbrRegistrationHostManager.scheduleRemoveHbrThumbprintFromHosts(
            new RemoveHbrThumbprintFromHostsParams(Arrays.asList(hosts),
                  hbrServerUuid, hbrServerName, hbrServerThumbprint), null,
                  (VcServerView) vcServer.getAdminView());
   }

   /**
    * Posts a RemoteSiteUpEvent or RemoteSiteDownEvent to the local VC. getLocalVcAdminView wraps
    * every failure in HmsException, which is logged here rather than thrown, so connection
    * callbacks and site loading do not fail because of event posting.
    */
   private void postRemoteSiteConnectionStatus(String siteName, boolean connected) {
      try
      {
         if (connected)
         {
            EventPoster.getInstance().postEvent(
                  getLocalVcAdminView(),
                  new RemoteSiteUpEvent(siteName)
                  );
         }
         else
         {
            EventPoster.getInstance().postEvent(
                  getLocalVcAdminView(),
                  new RemoteSiteDownEvent(siteName)
                  );
         }
      }
      catch (HmsException e)
      {
         log.error("Unable to post event to local VC", e);
      }
   }

   /**
    * Wraps any failure in getting the local VC or its admin view in an HmsException. It logs the
    * VC server, which is null when getLocalVcServer itself failed.
    */
   public VcServerView getLocalVcAdminView() throws HmsException
   {
      VcServer vcServer = null;
      try
      {
         vcServer = getLocalVcServer();
         return (VcServerView) vcServer.getAdminView();
      } catch (Exception e) {
         String message = "Error getting local VC admin view";
         HmsException hmsException = new HmsException(message, e);
         log.error(message + " for VC server " + vcServer, hmsException);
         throw hmsException;
      }


   }


   /**
    * Extends the base creation so the admin gateway is built once, over the new local VC's admin
    * view.
    */
   @Override
   protected VcServer createLocalVc()
         throws com.vmware.jvsl.sessions.NotInitializedException {
      VcServer vcServer = super.createLocalVc();
      adminVcGateway = new VcGatewayImpl((VcServerView) vcServer.getAdminView());
      return vcServer;
   }

   /**
    * Despite its name, this returns the user gateway when isAdminView is false.
    */
   public VcGateway getAdminVcGateway(boolean isAdminView) {
      return isAdminView ? getAdminVcGateway() : getUserVcGateway();
   }

   public VcGateway getAdminVcGateway() {
      return adminVcGateway;
   }

   /**
    * Creates a new gateway on every call, over the local VC user view, turning checked failures
    * into RuntimeException.
    */
   public VcGateway getUserVcGateway() {
      try {
         return new VcGatewayImpl(getLocalVcServer().getVcUserView());
      } catch (ExecutionException | InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Lazy creation with a double check. The volatile field allows the unlocked first check, and
    * the second check under localPbmLock ensures only one PbmServiceImpl is ever built.
    */
   public PbmService getAdminPbmService() throws InterruptedException, ExecutionException {
      if (pbmService != null) {
         return pbmService;
      }
      localPbmLock.lock();
      try {
         if (pbmService == null) {
            pbmService = new PbmServiceImpl(getLocalPbmServer(), this);
         }
      } finally {
         localPbmLock.unlock();
      }
      return pbmService;
   }

   @Transactional
   protected void disableOldEmbeddedHbrs() {
      // Finds stored embedded servers whose UUID differs from the current embedded one and
      // rewrites each address to "embedded-" followed by that server's UUID.
      List<HbrServerEntity> oldHbrs = hbrServerRepository
            .findOldEmbeddedHbrServers(embeddedHbrHelper.getHbrUuid());

      for (HbrServerEntity oldHbr : oldHbrs) {
         oldHbr.setServerAddress("embedded-" + oldHbr.getUuid());
      }
   }

   /**
    * The initialization hook only retires old embedded servers.
    */
   public void init() throws Exception {
      disableOldEmbeddedHbrs();
   }

   /**
    * Waits in two phases. First it polls isHmsConnected until this side's outgoing connection is
    * up. Then it queries the peer, through a stub, for this server's HmsServer object until the
    * peer reports its connection back as connected. Each phase makes at most 120 polls 500 ms
    * apart. Returns true only when both sides are up. If the second phase runs out, the loop
    * breaks and returns false without retrying the first phase.
    */
   public boolean waitPeerConnect(UUID uuid) throws InterruptedException {
      for (int i = 0; i < PEER_RETRY_COUNT; i++) {
         if (!isHmsConnected(uuid)) {
            Thread.sleep(PEER_RETRY_WAIT_INTERVAL);
            continue;
         } else {
            if (logger.isInfoEnabled()) {
               logger.info("Successfully established outgoing admin connection"
                     + " to peer with uuid "
                     + uuid);
            }
            // This does not guarantee that the peer HMS is connected back to
            // us.
            String thisServerMoIdInRemoteHms =
                  IdGenerator.ManagedObjectIdType.HMS_SERVER.getPrefix()
                  + getThisServer().getSiteUuid();
            ManagedObjectReference thisServerInRemoteHmsRef =
                  new MoRef(com.vmware.vim.binding.hms.remote.HmsServer.class,
                        thisServerMoIdInRemoteHms);

            for (int j = 0; j < PEER_RETRY_COUNT; j++) {

               try {
                  com.vmware.vim.binding.hms.remote.HmsServer thisServerInRemoteSite =
                        (com.vmware.vim.binding.hms.remote.HmsServer)
                        ((HmsServerView) getHmsServer(uuid).getAdminView()).
                              createStub(com.vmware.vim.binding.hms.remote.HmsServer.class,
                                    thisServerInRemoteHmsRef);
                  if (thisServerInRemoteSite.getInfo().isConnected()) {

                     if (logger.isInfoEnabled()) {
                        logger.info("The peer's (" + uuid + ") connection back to us " +
                              "is now ok.");
                     }

                     return true;
                  }

               } catch (Exception e) {
                  // A failed remote query is logged and retried, just like an answer that is not
                  // yet connected.
                  logger.warn("Could not ascertain the fate of the peer's (" + uuid
                        + ") connection back to us. Will retry.", e);
               }
               Thread.sleep(PEER_RETRY_WAIT_INTERVAL);
            }

            logger.warn("Could not ascertain the fate of the peer's (" + uuid
                  + ") connection back to us. Giving up.");

            break;
         }
      }

      logger.warn("Timeout while waiting for the peer with uuid " + uuid
            + " to become connected at both sides.");
      return false;
   }
}
