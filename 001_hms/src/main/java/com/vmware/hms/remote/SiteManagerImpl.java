/*
 * Answers lookups of registered replication (VR) servers and paired peer management sites, pairs
 * and unpairs peer sites, and registers or unregisters VR servers. Every public operation reports
 * through a Future. Quick queries read the repositories and set the Future directly, turning any
 * exception into a fault. Pairing, break-pairing and VR server registration instead run as named
 * tasks on the task manager's executors, and the task builder is given the caller's Future.
 * Pairing and break-pairing both take the lock manager's lock keyed by the local site UUID.
 * Registration opens a temporary gateway connection to learn the VR server's identity, persists a
 * new entity and stops that connection on every path.
 */
package com.vmware.hms.remote;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.app.event.PeerSiteAddedEvent;
import com.vmware.hms.app.event.PeerSiteRemovedEvent;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HmsLocalServerEntity;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.host.HostCertificateService;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.impl.hbr.HbrServerGatewayImpl;
import com.vmware.hms.net.impl.hbr.HbrSoapStubAdapterFactory;
import com.vmware.hms.net.impl.hbr.InitialConnectionHandler;
import com.vmware.hms.remote.hbr.HbrServerImpl;
import com.vmware.hms.remote.hbr.HbrServerInt;
import com.vmware.hms.remote.hbr.HbrSynchronizer;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.sync.ConnectionInfoProviderCached;
import com.vmware.hms.security.authentication.ClientCertificateHelper;
import com.vmware.hms.security.authentication.RemoteSessionsCleanupEvent;
import com.vmware.hms.security.authentication.SessionManagerInternal;
import com.vmware.hms.task.AsyncTaskWorkflow;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntity;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.ThumbprintCache;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.OvfPropertyCleaner;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.hbr.replica.ServerDetails;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.fault.CannotBreakPairingExistingGroups;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.remote.fault.AlreadyPairedFault;
import com.vmware.vim.binding.hms.remote.fault.AlreadyPairedSiteNameFault;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HbrServerAlreadyRegisteredFault;
import com.vmware.vim.binding.hms.remote.fault.HbrServerUnavailableFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.hms.remote.fault.InternallyManagedHbrFault;
import com.vmware.vim.binding.hms.remote.fault.ModifySelfPairFault;
import com.vmware.vim.binding.hms.remote.fault.PeerTimedout;
import com.vmware.vim.binding.hms.remote.fault.SameSiteNamePairFault;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class SiteManagerImpl extends SiteManagerInt implements SiteManager, ApplicationEventPublisherAware {
   /**
    * Uses a fixed logger category rather than the class name, so log settings for
    * "hms.remote.SiteManager" apply to everything logged here.
    */
   private final Logger                        logger;
   // delay passed to the peer session cleanup after a single-sided break of pairing
   private static final int                    PEER_SESSION_CLEANUP_DELAY = 1000;

   /**
    * Thumbprint of this server. It is handed to every HbrServerImpl built here and pushed into
    * VM-based VR servers during registration.
    */
   private final String                        hmsThumbprint;
   /**
    * During registration the VR server's thumbprint is registered here under a host:port key, and
    * it is removed again if that registration fails.
    */
   private final ThumbprintCache               thumbprintCache;
   /**
    * Provides the local-site lock used by pairing and break-pairing, and is also handed to each
    * HbrServerImpl.
    */
   private final LocksManager                  lockManager;
   private final ConfigService                 configService;
   private final HbrSynchronizer               hbrSynchronizer;
   private final HttpConfigurationFactory      httpConfigurationFactory;
   /**
    * UUID of the local site. It is the key of the lock that serializes pairing and break-pairing.
    */
   private final String                        hmsUuid;

   /**
    * Set by Spring through setApplicationEventPublisher. It publishes the peer added, peer removed
    * and remote session cleanup events.
    */
   private ApplicationEventPublisher           applicationEventPublisher;

   @Autowired
   private ClientCertificateHelper             certHelper;

   @Autowired
   private HbrServerRepository                 hbrServerRepository;

   @Autowired
   private HmsServerRepository                 hmsServerRepository;

   @Autowired
   private HmsLocalServerRepository            hmsLocalServerRepository;

   @Autowired
   private MoRefFactory                        moRefFactory;

   @Autowired
   private HmsTaskManager                      taskManager;

   @Autowired
   private EmbeddedHbrHelper                   embeddedHbrHelper;

   @Autowired
   private ConnectionInfoProviderCached        connectionInfoProviderCached;

   @Autowired
   private SessionManagerInternal              sessionManager;

   @Autowired
   private HostCertificateService              hostCertificateService;

   @Autowired
   private IssueRepository                     issueRepository;

   @Autowired
   private DatastoreInfoMap                    datastoreInfoMap;

   /**
    * Hands the object context and truststore password to the base class, which is the only call
    * here that can raise NotInitializedException. Everything else is plain field assignment.
    */
   public SiteManagerImpl(ManagedObjectContext moContext, String hmsThumbprint, ThumbprintCache thumbprintCache,
         LocksManager lockManager, String truststorePassword, ConfigService configService,
         HbrSynchronizer hbrSynchronizer, HttpConfigurationFactory httpConfigurationFactory, String hmsUuid)
         throws NotInitializedException {
      super(moContext, truststorePassword);
      logger = LoggerFactory.getLogger("hms.remote.SiteManager");
      this.hmsThumbprint = hmsThumbprint;
      this.thumbprintCache = thumbprintCache;
      this.lockManager = lockManager;
      this.configService = configService;
      this.hbrSynchronizer = hbrSynchronizer;
      this.httpConfigurationFactory = httpConfigurationFactory;
      this.hmsUuid = hmsUuid;
   }

   /**
    * Spring calls this because the class implements ApplicationEventPublisherAware; until then any
    * event publishing would find a null publisher.
    */
   public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
      this.applicationEventPublisher = applicationEventPublisher;
   }

   /**
    * Builds one keyed entry per requested name, in input order, with the name as key. A name that
    * has no registered VR server leaves the value unset. A lookup exception becomes that entry's
    * fault, so the other names still resolve. Example: names {"a", "b"} where only "a" is
    * registered gives [a → reference, b → no value].
    */
   @Transactional(readOnly = true)
   private HbrServerKeyedValue[] doFindHbrServers(String[] name) {
      HbrServerKeyedValue[] resultArray = new HbrServerKeyedValue[name.length];
      for (int i = 0; i < name.length; i++) {
         resultArray[i] = new HbrServerKeyedValue();
         resultArray[i].setKey(name[i]);
         try {
            String moValue = hbrServerRepository.findByName(name[i]);
            if (moValue != null) {
               // The reference is built directly from the stored id with the plain HbrServer type,
               // not through moRefFactory as doGetHbrServers does.
               MoRef hbrServerMOref = new MoRef(HbrServer.class, moValue);
               resultArray[i].setValue(hbrServerMOref);
            }
         } catch (Exception e) {
            resultArray[i].setFault(FaultFactory.unpackFault(e));
            logger.error(
                  "Exception while searching for VR Server named " + name[i] + ". ", e);
         }
      }
      return resultArray;
   }

   /**
    * Per-name failures stay inside their entries. Only a failure of the whole call, such as a null
    * names array hitting name.length, sets the Future's exception.
    */
   public void findHbrServers(String[] name, Future<HbrServerKeyedValue[]> result) {
      try {
         result.set(doFindHbrServers(name));
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         result.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Lists every VR server entity in repository order and turns each stored id into a reference
    * local to this server through moRefFactory.toLocalHms.
    */
   @Transactional(readOnly = true)
   private ManagedObjectReference[] doGetHbrServers() {
      final List<HbrServerEntity> hbrServerList = hbrServerRepository.list();

      final ManagedObjectReference[] result = new ManagedObjectReference[hbrServerList.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = moRefFactory.toLocalHms(HbrServer.class, hbrServerList.get(i).getMoValue());
      }
      return result;
   }

   @Override
   public void getHbrServers(Future<ManagedObjectReference[]> f) {
      try {
         f.set(doGetHbrServers());
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Delegates unchanged, so internal callers get the same references and the same fault handling
    * as getHbrServers.
    */
   public void getHbrServersInternal(Future<ManagedObjectReference[]> f) {
      getHbrServers(f);
   }

   /**
    * A null or empty array means "all registered VR servers". Each server is queried in turn, and
    * a slow server therefore delays the whole answer. References that match no entity leave their
    * entry without a value, and a failure only affects its own entry.
    */
   public void getHbrInfo(ManagedObjectReference[] hbrServers, Future<ServerInfoKeyedValue[]> f) {
      try {
         if (hbrServers == null || hbrServers.length == 0) {
            hbrServers = doGetHbrServers();
         }

         ServerInfoKeyedValue[] result = new ServerInfoKeyedValue[hbrServers.length];
         for (int i = 0; i < hbrServers.length; i++) {
            result[i] = new ServerInfoKeyedValue();
            result[i].setKey(hbrServers[i]);
            try {
               HbrServerInt server = findHbrServerByMoRef(hbrServers[i]);
               if (server != null) {
                  // getInfo completes fInfo. Its get() then returns the info or throws the stored
                  // fault, which the catch below records on this entry.
                  Future<HbrServer.ExtendedInfo> fInfo = new SynchronousFuture<>();
                  server.getInfo(fInfo);
                  HbrServer.ExtendedInfo info = fInfo.get();
                  result[i].setValue(info);
               }
            } catch (Exception e) {
               result[i].setFault(FaultFactory.unpackFault(e));
               logger.error("Exception while trying to get info for server " + hbrServers[i].toString() + ". "
                     + e.getMessage(), e);
            }
         }
         f.set(result);
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Same per-entry pattern as findHbrServers, but it resolves peer sites by name and stores each
    * site's own reference.
    */
   public void findHmsServers(String[] names, Future<HmsServerKeyedValue[]> f) {
      try {
         HmsServerKeyedValue[] result = new HmsServerKeyedValue[names.length];
         for (int i = 0; i < result.length; i++) {
            result[i] = new HmsServerKeyedValue();
            result[i].setKey(names[i]);
            try {
               HmsServerInt server = findHmsServerInt(names[i]);
               if (server != null) {
                  result[i].setValue(server._getRef());
               }
            } catch (Exception e) {
               result[i].setFault(FaultFactory.unpackFault(e));
               logger.error(
                     "Exception while trying to find HMS server with name" + names[i] + ". ", e);
            }
         }
         f.set(result);
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * UUID.fromString rejects a malformed string with an exception inside the per-entry try, so one
    * bad UUID only faults its own entry.
    */
   public void findHmsServersByUuid(String[] uuids, Future<HmsServerKeyedValue[]> f) {
      try {
         HmsServerKeyedValue[] result = new HmsServerKeyedValue[uuids.length];
         for (int i = 0; i < result.length; i++) {
            result[i] = new HmsServerKeyedValue();
            result[i].setKey(uuids[i]);
            try {
               HmsServerInt server = findHmsServerByUuidInt(UUID.fromString(uuids[i]));
               if (server != null) {
                  result[i].setValue(server._getRef());
               }
            } catch (Exception e) {
               result[i].setFault(FaultFactory.unpackFault(e));
               logger.error(
                     "Exception while trying to find HMS server with UUID" + uuids[i] + ". ", e);
            }
         }
         f.set(result);
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Lists every paired site entity in repository order and makes each stored id local through
    * moRefFactory.toLocalHms. getHmsServers and getSites share this method.
    */
   @Transactional(readOnly = true)
   private ManagedObjectReference[] doGetHmsServers() {
      final List<HmsServerEntity> remoteSiteList = hmsServerRepository.list();

      final ManagedObjectReference[] result = new ManagedObjectReference[remoteSiteList.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = moRefFactory.toLocalHms(HmsServer.class, remoteSiteList.get(i).getMoValue());
      }
      return result;
   }

   @Override
   public void getHmsServers(Future<ManagedObjectReference[]> f) {
      try {
         f.set(doGetHmsServers());
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Delegates unchanged to getHmsServers.
    */
   public void getHmsServersInternal(Future<ManagedObjectReference[]> f) {
      getHmsServers(f);
   }

   /**
    * With no references given it uses findAllHmsServers; otherwise the map is keyed by the given
    * references in input order. Duplicate references collapse into one entry, and references that
    * match nothing map to null. Example: [s1, s1, s9] with s9 unknown gives two entries: s1 with
    * info and s9 without a value.
    */
   public void getHmsInfo(ManagedObjectReference[] hmsServers, Future<ServerInfoKeyedValue[]> f) {
      try {
         Map<ManagedObjectReference, HmsServerInt> allServers;
         if (hmsServers == null || hmsServers.length == 0) {
            allServers = findAllHmsServers();
         } else {
            allServers = new LinkedHashMap<>();
            for (int i = 0; i < hmsServers.length; i++) {
               allServers.put(hmsServers[i], findHmsServerByMoRef(hmsServers[i]));
            }
         }

         final ServerInfoKeyedValue[] result = new ServerInfoKeyedValue[allServers.size()];
         // The result index is kept separately because the loop walks map entries, not an indexed
         // array.
         int i = 0;
         for (Map.Entry<ManagedObjectReference, HmsServerInt> entry : allServers.entrySet()) {
            result[i] = new ServerInfoKeyedValue();
            result[i].setKey(entry.getKey());
            try {
               final HmsServerInt server = entry.getValue();
               if (server != null) {
                  Future<HmsServer.Info> fInfo = new SynchronousFuture<>();
                  server.getInfo(fInfo);
                  HmsServer.Info info = fInfo.get();
                  result[i].setValue(info);
               }
            } catch (Exception e) {
               result[i].setFault(FaultFactory.unpackFault(e));
               logger.error(
                     "Exception while trying to get info for server " + entry.getKey() + ". " + e.getMessage());
            }
            i++;
         }
         f.set(result);
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Pairing runs as the "Pair" task on the "hms-management" executor. The caller's Future goes to
    * the task builder instead of being set here.
    */
   public void addPeer(ForeignSiteParams siteParams, Future<ManagedObjectReference> f) {
      TaskRunnable pairHmsTask = new TaskRunnable() {
         @Override
         public void go() throws Exception {
            // setVcPort runs first, so both the logged parameters and the pairing see its effect
            // on siteParams.
            setVcPort(siteParams);
            logger.info("Pair task created successfully, siteParams: {} ", siteParams);
            try {
               addPeerWithTask(siteParams, task);
            } catch (Exception e) {
               logger.error("Pair task FAILED", e);
               // Every failure is mapped by ExceptionHandler, using the server registry, into the
               // site pairing fault that the task reports.
               throw ExceptionHandler.getSitePairingFault(e, getServers());
            }
         }

         @Override
         protected String getTaskInfo() {
            return super.getTaskInfo() + "; uri: " + siteParams.getUri()
               + "; thumbprint: " + siteParams.getThumbprint() + "; vcUuid: "
               + siteParams.getVcUuid();
         }
      };
      taskManager.runTaskBuilder(pairHmsTask).name("Pair")
            .typeId("PairHmsTask")
            .future(f).executorId("hms-management").run();

   }

   public void getKnownForeignSites(Future<ForeignSiteParams[]> f) {
      f.setException(new NotImplemented());
   }

   /**
    * A malformed UUID string reaches the Future as a fault. Otherwise the answer comes from the
    * server registry's connection state for that peer.
    */
   public void isPeerConnected(String uuidStr, Future<Boolean> f) {
      try {
         final UUID uuid = UUID.fromString(uuidStr);
         f.set(getServers().isHmsConnected(uuid));
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * The stream of local site hosts is consumed once by toArray. Without an algorithm each entry
    * carries the full certificate and no thumbprint. With one, the certificate is left out and
    * only its thumbprint, computed with that algorithm, is returned.
    */
   public void getHostsInfo(final String thumbprintAlgorithm, Future<HostInfo[]> f) {
      final Stream<HostCertificateService.HostInfoEntry> s = hostCertificateService.getLocalSiteHosts();
      Stream<HostInfo> sr = null;

      if (thumbprintAlgorithm == null) {
         sr = s.map(e -> new HostInfo(e.hostId, e.certificate, null, e.aggregateVersion));
      } else {
         sr = s.map(e -> new HostInfo(e.hostId, null,
               SslUtil.calcThumbprint(e.certificate, thumbprintAlgorithm, true),
               e.aggregateVersion));
      }

      final HostInfo[] result = sr.toArray(i -> new HostInfo[i]);

      f.set(result);
   }

   /**
    * A null site passes a null id through to the repository, so which issues are returned for it
    * depends on readSiteIssues.
    */
   public void getIssues(ManagedObjectReference site, Future<Issue[]> f) {
      try {
         f.set(getIssuesInternal(site != null ? site.getValue() : null).toArray(new Issue[] {}));
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
         logger.error(e.getLocalizedMessage(), e);
      }
   }

   /**
    * A null from the repository becomes an empty list, so issuesToVmodl never receives null.
    */
   @Transactional(readOnly = true)
   private Collection<Issue> getIssuesInternal(final String siteMoId) {
      Collection issueEntities = issueRepository.readSiteIssues(siteMoId);
      if (issueEntities == null) {
         issueEntities = Collections.emptyList();
      }
      return issueRepository.issuesToVmodl(issueEntities);
   }

   /**
    * Returns null when no site has this UUID. Each call wraps the entity in a new HmsServerImpl,
    * so callers never share a wrapper instance.
    */
   @Transactional(readOnly = true)
   private HmsServerInt findHmsServerByUuidInt(UUID uuid) {
      final HmsServerEntity foundEntity = hmsServerRepository.findByUUID(uuid);
      if (foundEntity == null) {
         return null;
      }
      return new HmsServerImpl(foundEntity);
   }

   /**
    * Public entry point that delegates to the private lookup, returning null when the UUID is
    * unknown.
    */
   @Override
   public HmsServerInt findHmsServerByUuid(UUID uuid) {
      return findHmsServerByUuidInt(uuid);
   }

   /**
    * Name lookup used both by findHmsServers and by the duplicate-name check during pairing. It
    * returns null when no site has the name.
    */
   @Transactional(readOnly = true)
   private HmsServerInt findHmsServerInt(String name) {
      final HmsServerEntity foundEntity = hmsServerRepository.findByName(name);
      if (foundEntity == null) {
         return null;
      }
      return new HmsServerImpl(foundEntity);
   }

   @Transactional(readOnly = true)
   private HmsServerInt findHmsServerByRemoteHmsMoRef(ManagedObjectReference moRef) {
      final HmsServerEntity found = hmsServerRepository.find(moRef.getValue());
      return found == null ? null : new HmsServerImpl(found);
   }

   /**
    * Only the reference's value is used; its type is not checked.
    */
   @Override
   @Transactional(readOnly = true)
   public HmsServerInt findHmsServerByMoRef(ManagedObjectReference moRef) {
      return findHmsServerById(moRef.getValue());
   }

   /**
    * Returns null for an unknown id; otherwise it wraps the entity in a new HmsServerImpl.
    */
   @Override
   @Transactional(readOnly = true)
   public HmsServerInt findHmsServerById(String id) {
      final HmsServerEntity state = hmsServerRepository.find(id);
      if (state == null) {
         return null;
      }
      return new HmsServerImpl(state);
   }

   /**
    * Retrieves all HMS servers
    * @return a map of HMS server MoRef to corresponding server object.
    */
   @Transactional(readOnly = true)
   public Map<ManagedObjectReference, HmsServerInt> findAllHmsServers() {
      // Keys are each wrapper's own _getRef, and LinkedHashMap keeps the repository order in the
      // result.
      final List<HmsServerEntity> all = hmsServerRepository.list();
      final Map<ManagedObjectReference, HmsServerInt> result = new LinkedHashMap<>();

      for (HmsServerEntity hmsSrv : all) {
         final HmsServerInt srv = new HmsServerImpl(hmsSrv);
         result.put(srv._getRef(), srv);
      }
      return result;
   }

   /**
    * Builds a full HbrServerImpl with the registry, lock manager, executor, this server's
    * thumbprint and configuration, so the caller can query the VR server directly. It returns null
    * for an unknown id.
    */
   @Transactional(readOnly = true)
   private HbrServerInt findHbrServerByMoRef(ManagedObjectReference moRef) {
      final HbrServerEntity state = hbrServerRepository.find(moRef.getValue());
      if (state == null) {
         return null;
      }
      return new HbrServerImpl(
            state, getServers(), lockManager, getExecutor(), hmsThumbprint, configService);
   }

   /**
    * Returns null when no VR server has the name, and findHbrServer passes that null on as the
    * result.
    */
   @Transactional(readOnly = true)
   private ManagedObjectReference doFindHbrServer(String name) {
      final String moValue = hbrServerRepository.findByName(name);
      if (moValue != null) {
         return new MoRef(HbrServer.class, moValue);
      } else {
         return null;
      }
   }

   public void findHbrServer(String name, Future<ManagedObjectReference> f) {
      try {
         f.set(doFindHbrServer(name));
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * A malformed UUID throws IllegalArgumentException, which findHbrServerByUuid turns into the
    * Future's fault.
    */
   @Transactional(readOnly = true)
   private ManagedObjectReference doFindHbrServerByUuid(String uuid) {
      final HbrServerEntity hbr = hbrServerRepository.findByUuid(UUID.fromString(uuid));
      if (hbr == null) {
         return null;
      }
      return new MoRef(HbrServer.class, hbr.getMoValue());
   }

   public void findHbrServerByUuid(String uuid, Future<ManagedObjectReference> f) {
      try {
         f.set(doFindHbrServerByUuid(uuid));
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * An unknown name completes the Future with null rather than a fault.
    */
   public void findHmsServer(String name, Future<ManagedObjectReference> f) {
      try {
         HmsServerInt server = findHmsServerInt(name);
         if (server == null) {
            f.set(null);
         } else {
            f.set(server._getRef());
         }
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName()
               + ", looking for HmsServer for name " + name, e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * A malformed UUID string is caught and returned as a fault. An unknown UUID gives null.
    */
   public void findHmsServerByUuid(String uuid, Future<ManagedObjectReference> f) {
      try {
         final HmsServerInt server = findHmsServerByUuidInt(UUID.fromString(uuid));
         if (server == null) {
            f.set(null);
         } else {
            f.set(server._getRef());
         }
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName()
               + ", looking for HmsServer whit UUID " + uuid, e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Copies the proxy from the extended URI onto the site entity. A null URI, or one without a
    * proxy, sets the proxy URL to null and so clears any previous value.
    */
   protected void configureProxy(HmsServerInt hmsServer, ExtURI extUri) throws HmsServerNotRegistered,
         InterruptedException, ExecutionException {
      String proxyUrl = null;
      if (extUri != null && extUri.getProxy() != null) {
         proxyUrl = extUri.getProxy().toString();
      }
      hmsServer.getEntity().setProxyUrl(proxyUrl);
   }

   /**
    * Rejects an operation that targets the local site itself by comparing the local site UUID with
    * the remote one. The fault carries the remote name, UUID, address and port so the caller can
    * see which entry matched.
    */
   @Transactional(readOnly = true, rollbackFor = Exception.class)
   private void checkSelfPairOperation(HmsServerInt remoteSite) throws ModifySelfPairFault, HmsServerNotRegistered,
         NumberFormatException, NotInitializedException, InterruptedException, ExecutionException {
      HmsLocalServerEntity localHmsSite = hmsLocalServerRepository.getLocalSite();

      // the remote site must not be this VRMS itself
      if (localHmsSite.getUuid().equals(remoteSite.getSiteUuid())) {
         final String msg = "Modifying VRMS self-pairing is not allowed.";
         logger.error(msg);
         final ModifySelfPairFault fault = new ModifySelfPairFault();
         fault.setMessage(msg);
         fault.setName(remoteSite.getSiteName());
         fault.setUuid(remoteSite.getSiteUuid().toString());
         fault.setAddress(remoteSite.getHmsServer().getAddress());
         fault.setPort(remoteSite.getHmsServer().getPort());
         throw fault;
      }
   }

   /**
    * Returns normally when no VR server has this UUID. Otherwise it throws a fault describing the
    * existing registration, including its replication traffic address and local reference. A
    * malformed UUID string throws before the lookup.
    */
   @Transactional(readOnly = true, rollbackFor = HbrServerAlreadyRegisteredFault.class)
   private void checkAlreadyRegisteredHbr(String uuid) throws HbrServerAlreadyRegisteredFault {
      final HbrServerEntity result = hbrServerRepository.findByUuid(UUID.fromString(uuid));
      if (result == null) {
         return;
      }

      final HbrServerAlreadyRegisteredFault fault = new HbrServerAlreadyRegisteredFault();
      fault.setAddress(result.getServerAddress());
      fault.setPort(result.getServerPort());
      fault.setName(result.getServerName());
      fault.setUuid(result.getUuid().toString());
      final String replicationAddress = HbrServerImpl.determineReplicationAddress(
            result.getInfo(embeddedHbrHelper), configService);
      fault.setReplicationTrafficAddress(replicationAddress);
      fault.setHbrServer(moRefFactory.toLocalHms(HbrServer.class, result.getMoValue()));
      fault.setMessage("The specified VR Server is already registered in this site");
      throw fault;
   }

   /**
    * Builds an HbrServerImpl from the bare id. The string returned by checkInternallyManaged is
    * used by unregisterHbrServerImpl as the VC VM id for the task target, and an internally
    * managed server throws instead.
    */
   private String checkInternallyManagedHbr(ManagedObjectReference moRef) throws InternallyManagedHbrFault {
      final HbrServerInt hbrServer =
            new HbrServerImpl(moRef.getValue(), getServers(), lockManager, getExecutor(), hmsThumbprint, configService);
      return hbrServer.checkInternallyManaged();
   }

   /**
    * Requests made in a system session always get false, so the embedded check never blocks them.
    * All other sessions ask embeddedHbrHelper.
    */
   protected boolean isEmbeddedHbr(String hbrUuid) {
      if (ThreadLocalStorage.getSession() instanceof SystemSession) {
         return false; // the check is skipped for system session requests
      }
      return embeddedHbrHelper.isEmbeddedHbr(hbrUuid);
   }

   /**
    * The returned token must be passed to lockManager.release; addPeerWithTask does that in its
    * finally block.
    */
   private String lockLocalSite() {
      return lockManager.lock(hmsUuid);
   }

   /**
    * Runs in this order under the local-site lock: locate the peer, validate its name and UUID,
    * create and persist the site entity, start its connection, then persist the remote VC site
    * name. The lock is released before waiting for the peer connection. Progress goes 40, 80, 90,
    * and success sets the new site's reference as the task result.
    */
   private void addPeerWithTask(ForeignSiteParams peerSite, HmsTask task)
         throws URISyntaxException, VimFault, HmsMethodFault, HmsException, InterruptedException {
      task.setStateRunning();
      // Makes the PeerSiteAddedEvent fire only once the site entity has been saved, even when a
      // later step throws.
      boolean persisted = false;
      String lockToken = lockLocalSite();
      UUID peerHmsUuid = null;
      HmsServerImpl remoteSite;
      try {
         // The peer's management service supplies the UUID, site name, host and port that the
         // following checks and the new entity use.
         PeerLocator peer = new PeerLocator(peerSite.getUri(), peerSite.getThumbprint(),
            peerSite.getVcUuid());

         task.updateProgress(40);

         // A malformed UUID from the peer throws here, before anything is persisted.
         peerHmsUuid = UUID.fromString(peer.getPeerHmsSvc().getHmsUuid());

         // All duplicate and name checks finish before the entity is created, so a rejected peer
         // leaves no stored site.
         checkRemoteSiteNameAndUuid(peerHmsUuid, peer.getSitename(),
               peer.getPeerHmsSvc().getUri().getHost(),
               peer.getPeerHmsSvc().getUri().getPort());

         // The site id is the HMS_SERVER prefix followed by the peer UUID, so one peer UUID always
         // maps to the same id.
         remoteSite = new HmsServerImpl(IdGenerator.ManagedObjectIdType.HMS_SERVER.getPrefix()
               + peerHmsUuid, peer,  peerSite.getVcUuid(), peerHmsUuid);
         remoteSite.enable();
         remoteSite.persist();
         persisted = true;
         task.updateProgress(80);

         // registerHmsServer logs a failed connection start instead of throwing, so the site stays
         // persisted and the connection is retried later.
         final com.vmware.hms.net.HmsServer hmsServer = registerHmsServer(peer.getSitename(), peerHmsUuid);

         if (hmsServer != null) {
            final HmsServerView adminView = (HmsServerView) hmsServer.getAdminView();
            final HmsConnectionContext hcc = (HmsConnectionContext) adminView.getConnectionContext();
            // The remote VC site name comes from the live connection's context and is saved by the
            // second persist below.
            final String remoteVcSiteName = hcc.getSic().getVcSiteName();
            remoteSite.getEntity().setPairedVcSiteName(remoteVcSiteName);

            remoteSite.persist();
         }

         task.updateProgress(90);
      } finally {
         // The lock is released here, so the peer-connect wait below does not hold the local-site
         // lock. peerHmsUuid is always set whenever persisted is true, because it is assigned
         // before the entity is created.
         lockManager.release(lockToken);
         if (persisted) {
            applicationEventPublisher.publishEvent(new PeerSiteAddedEvent(peerHmsUuid.toString()));
         }
      }

      // On timeout the stored pairing is not removed here. The PeerTimedout fault carries the new
      // site's address, port, name, UUID and reference.
      if (!getServers().waitPeerConnect(remoteSite.getSiteUuid())) {
         ManagedObjectReference peerRef = remoteSite._getRef();
         HmsServerEntity newPeer = remoteSite.getEntity();
         throw new PeerTimedout("Timeout while waiting for connection to peer",
                 newPeer.getServerAddress(), newPeer.getServerPort(),
                 newPeer.getServerName(), newPeer.getUuid().toString(), peerRef);
      }

      task.setStateSuccess(remoteSite._getRef());
   }

   /**
    * Takes the thumbprint of the client certificate from the incoming request and requires it to
    * equal the peer's server thumbprint. The comparison is exact string equality, so both values
    * must use the same format.
    */
   protected void checkClientCertificate(ServerFuture<?> f, String serverThumbprint) throws Exception {
      // check peer's client certificate against server certificate
      String peerClientThumbprint = certHelper.getThumbprint(f);
      if (!peerClientThumbprint.equals(serverThumbprint)) {
         throw new HmsRuntimeFault("A peer's client certificate differs from its server certificate");
      }
   }

   /**
    * Break-pairing runs as an asynchronous task. Its work runs inside
    * lockManager.asyncExecuteLocked keyed by the local site UUID, the same key that pairing locks,
    * and uses this object's executor.
    */
   public void breakPairing(
           final ManagedObjectReference site,
           final boolean singleSided,
           Future<ManagedObjectReference> f) {
      AsyncTaskWorkflow bpWorkflow = new AsyncTaskWorkflow() {
         @Override
         protected CompletableFuture<Void> execute(HmsTask task) {
             return lockManager.asyncExecuteLocked("SiteManagerImpl.breakPairing(" + hmsUuid + ")",
                   hmsUuid, () -> breakPairingLocked(site, singleSided, getTask()), getExecutor());
         }

         @Override
         protected String getTaskInfo() {
             // Adds the target site and the single-sided flag to the base task description.
             return super.getTaskInfo() + "; site: " + site + "; singleSided: " + singleSided;
         }
     };
     taskManager.runAsyncTaskBuilder(bpWorkflow).name("Break Pairing With Vc Site")
           .typeId("BreakPairingTask")
           .future(f).executorId("hms-management").run();
   }

   /**
    * Catches every exception and records it on the task through ExceptionHandler, so the locked
    * action itself does not throw. The steps run in order: resolve the site, refuse self-pairing,
    * refuse while live groups exist, log out remote sessions, break the pairing, unregister the
    * site, and clean up.
    */
   private void breakPairingLocked(
           ManagedObjectReference site,
           boolean singleSided,
           HmsTask task) {
      task.setStateRunning();
      try {
         final HmsServerInt remoteSite = findHmsServerByMoRef(site);
         // An unknown site reference fails with ManagedObjectNotFound, naming the reference value
         // in the message.
         if (remoteSite == null) {
            final ManagedObjectNotFound fault = new ManagedObjectNotFound();
            fault.setObj(site);
            fault.setMessage("Remote site object '" + site.getValue() + "' not found");
            throw fault;
         }

         checkSelfPairOperation(remoteSite);

         final UUID remoteSiteUuid = remoteSite.getSiteUuid();

         final boolean haveConfiguredGroups = remoteSite.hasLiveGroups();
         // Sites that still have live replication groups cannot be unpaired. The fault describes
         // the local site, not the remote one.
         if (haveConfiguredGroups) {
            final CannotBreakPairingExistingGroups fault = new CannotBreakPairingExistingGroups();
            final LocalSite localSite = getServers().getThisServer();
            fault.setName(localSite.getName());
            fault.setUuid(localSite.getSiteUuid().toString());
            fault.setAddress(localSite.getAddress());
            fault.setPort(localSite.getPort());
            fault.setMessage("Unable to disconnect sites because there are active vSphere replications.");
            Exceptions.logAsErrorAndThrow(logger, fault.getMessage(), fault);
         }

         task.updateProgress(50);

         // The session cleanup event is published before remoteSite.breakPairing runs.
         logoutSessionsToRemoteSite(site, remoteSiteUuid);

         remoteSite.breakPairing(singleSided);

         unregisterHmsServer(remoteSite);

         // remove site uuid cleanup
         applicationEventPublisher.publishEvent(new PeerSiteRemovedEvent(remoteSite.getEntity().getUuid().toString()));
         moRefFactory.cleanupSiteUuid(remoteSiteUuid.toString());

         task.setStateSuccess();

         if (singleSided) {
            // The delayed peer session cleanup is scheduled only for a single-sided break, and
            // only after the task is marked successful.
            sessionManager.schedulePeerSessionCleanup(remoteSiteUuid.toString(), PEER_SESSION_CLEANUP_DELAY);
         }

      } catch (Exception e) {
         logger.error("Unable to break sites ", e);
         try {
            // The nested try keeps a failure while recording the fault from escaping the locked
            // action.
            ExceptionHandler.setSitePairingFault(task, e, getServers());
         } catch (Exception ex) {
            logger.error("Unable to set error in HmsTask and persist it", ex);
         }
      }
   }

   /**
    * Only publishes an event; the actual logout is done by the listeners of
    * RemoteSessionsCleanupEvent.
    */
   private void logoutSessionsToRemoteSite(ManagedObjectReference site, UUID siteUuid) {
      applicationEventPublisher.publishEvent(new RemoteSessionsCleanupEvent(this, site, siteUuid));
   }

   /**
    * Returns null when the registry cannot start the connection, after logging a warning, so
    * pairing itself does not fail at this step.
    */
   private com.vmware.hms.net.HmsServer registerHmsServer(String name, UUID uuid) {
      com.vmware.hms.net.HmsServer server = null;
      try {
         server = getServers().getHmsServer(uuid);
      } catch (Exception e) {
         logger.warn("Failed to start connection to the newly paired remote site '" + name + "'."
               + " Connection startup will be retried later.", e);
      }
      logger.debug(String.format(
            "Remote site instance with name '%1$s' and uuid '%2$s' " + "added to the list.", name, uuid));
      return server;
   }

   /**
    * Checks run in this order: name present, UUID present, UUID not already paired, name different
    * from the local site, name not already paired. Example: a new UUID whose name equals the local
    * site's name fails with SameSiteNamePairFault before the name-duplicate lookup runs. Name
    * comparisons are case-sensitive.
    */
   private void checkRemoteSiteNameAndUuid(UUID uuid, String name, String address, int port)
         throws HmsException, VimFault, HmsMethodFault {
      if (name == null || name.isEmpty()) {
         final String msg = "Site name cannot be empty string or null.";
         final InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         fault.setInvalidProperty("siteName");
         throw fault;
      }

      if (uuid == null) {
         final String msg = "Site UUID cannot be null.";
         final InvalidArgument fault = new InvalidArgument();
         fault.setMessage(msg);
         fault.setInvalidProperty("siteUuid");
         throw fault;
      }

      // make sure the remote site is not already paired with the local site
      HmsServerInt existingSite = findHmsServerByUuidInt(uuid);
      if (existingSite != null) {
         final String msg =
            "This VRM Server is already connected to the target VRM Server with uuid '" + uuid + "'";
         logger.error(msg);
         final AlreadyPairedFault fault = new AlreadyPairedFault();
         fault.setMessage(msg);
         fault.setName(name);
         fault.setUuid(uuid.toString());
         fault.setAddress(address);
         fault.setPort(port);
         fault.setSite(existingSite._getRef());
         throw fault;
      }

      final LocalSite localSite = getServers().getThisServer();

      // VRMS Site name shall be different from the name of the local VRM Server
      if (name.equals(localSite.getName())) {
         final String msg = "The name of the remote VRM Server at '" + address + ":" + port
               + "' is equal to the local site name '" + localSite.getName()
               + "'. VRM site name has to be unique to avoid confusion.";
         logger.error(msg);

         final SameSiteNamePairFault fault = new SameSiteNamePairFault();
         fault.setMessage(msg);
         fault.setName(name);
         fault.setUuid(uuid.toString());
         fault.setAddress(address);
         fault.setPort(port);
         throw fault;
      }

      // make sure the remote site is not already paired with the local site by the same site name
      existingSite = findHmsServerInt(name);
      if (existingSite != null) {
         final String msg =
            "This VRM Server is already connected to the VRM Server with " + "name '" + name + "'.";
         logger.error(msg);
         final AlreadyPairedSiteNameFault fault = new AlreadyPairedSiteNameFault();
         fault.setMessage(msg);
         fault.setName(name);
         fault.setSite(existingSite._getRef());
         throw fault;
      }
   }

   /**
    * Only an enabled site is removed from the database and unregistered from the server registry.
    * Cached connections for the UUID are cleared in every case, and a disabled site is logged as
    * temporary.
    */
   private void unregisterHmsServer(HmsServerInt remoteSite) throws SitePairingFault {
      final boolean isEnabled = remoteSite.isEnabled();
      final String name = remoteSite.getSiteName();
      final UUID uuid = remoteSite.getSiteUuid();

      if (isEnabled) {
         logger.info(String.format("Removing site '%1$s' with id '%2$s' from database...", name, uuid));
         remoteSite.remove();
         getServers().unregisterSite(remoteSite.getSiteUuid());
      }
      connectionInfoProviderCached.clearCachedConnections(uuid);
      logger.debug(String.format("Remote site '%1$s' with id '%2$s' removed; isTemp %3$s", name, uuid, !isEnabled));
   }

   /**
    * Returns the paired site wrapper for the UUID, or null when none is stored.
    */
   @Override
   public RemoteSiteInt findRemoteSiteByUuid(UUID uuid) {
      final HmsServerInt hmsServerInt = findHmsServerByUuidInt(uuid);
      if (hmsServerInt != null) {
         return hmsServerInt;
      }
      return null;
   }

   /**
    * Turns a missing site into HmsServerNotRegistered. Only the UUID is known at this point, so
    * the fault's address, name and port are fixed values.
    */
   @Override
   public RemoteSiteInt getRemoteSite(final UUID remoteSiteUuid) throws HmsServerNotRegistered {
      final RemoteSiteInt remoteSite = findRemoteSiteByUuid(remoteSiteUuid);
      if (remoteSite == null) {
         final String msg = "Remote site with UUID=" + remoteSiteUuid + " not found.";
         final HmsServerNotRegistered fault = new HmsServerNotRegistered();
         fault.setMessage(msg);
         fault.setUuid(remoteSiteUuid.toString());
         fault.setAddress("unknown");
         fault.setPort(-2);
         fault.setName("unknown");
         Exceptions.logAsErrorAndThrow(logger, msg, fault);
      }
      return remoteSite;
   }

   /**
    * Returns the same references as getHmsServers.
    */
   public void getSites(Future<ManagedObjectReference[]> f) {
      try {
         f.set(doGetHmsServers());
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * A malformed UUID becomes a fault; a known site's reference is made local through moRefFactory
    * before it is returned.
    */
   public void findRemoteSiteByUuid(String uuid, Future<ManagedObjectReference> f) {
      try {
         final RemoteSiteInt remoteSite = findRemoteSiteByUuid(UUID.fromString(uuid));
         if (remoteSite != null) {
            f.set(moRefFactory.toLocalHms(remoteSite._getRef()));
         } else {
            f.set(null);
         }
      } catch (Exception e) {
         logger.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * VM-based registration: no thumbprint or host data is passed, so registerHbrServerWithTask
    * reads the certificate, and the URI if it is missing, from the VM. The VM is set as the task's
    * target VC object.
    */
   @Override
   public void registerHbrServer(final ManagedObjectReference vm, final String managementUri,
         String[] userTags, Future<ManagedObjectReference> result) {
      TaskRunnable registerVrServerTask = new TaskRunnable() {
         @Override
         public void go() throws Exception {
            registerHbrServerWithTask(vm, managementUri, null, userTags,
                  null, null, null, task);
         }

         @Override
         protected String getTaskInfo() {
            return super.getTaskInfo() + "; vm: " + vm
                  + "; managementUri: " + managementUri
                  + "; userTags: " + Arrays.toString(userTags);
         }
      };
      taskManager.runTaskBuilder(registerVrServerTask).name("Register VR Server")
            .typeId("RegisterHbrTask")
            .targetVcObject(vm)
            .future(result).executorId("hbr-management").run();
   }

   /**
    * Out-of-inventory registration: no VM is given, so registerHbrServerWithTask requires both the
    * management URI and the thumbprint and fails with InvalidArgument when either is null.
    */
   public void registerOutOfInventoryHbrServer(final String managementUri, final String thumbprint,
         String[] userTags, Future<ManagedObjectReference> result) {
      TaskRunnable registerHbrServerTask = new TaskRunnable() {
         @Override
         public void go() throws Exception {
            registerHbrServerWithTask(null, managementUri, thumbprint, userTags,
                  null, null, null, task);
         }

         @Override
         protected String getTaskInfo() {
            return super.getTaskInfo() + "; managementUri: " + managementUri
                  + "; thumbprint: " + thumbprint
                  + "; userTags: " + Arrays.toString(userTags);
         }
      };
      taskManager.runTaskBuilder(registerHbrServerTask).name("Register out of inventory VR Server")
            .typeId("RegisterHbrTask")
            .future(result).executorId("hbr-management").run();
   }

   /**
    * Host-based registration that takes the host id from the reference value and leaves every
    * other detail to be resolved from the host.
    */
   public void registerHbrServerUW(ManagedObjectReference host, final String _managementUri,
         String[] userTags, Future<ManagedObjectReference> result) {
      registerHbrsrvuw(_managementUri, null, userTags, host.getValue(), null, null, null, result);
   }

   /**
    * The parameters are copied into task fields so go() can fill in missing values and getTaskInfo
    * reports the resolved ones. The caller's task tag is attached to the task.
    */
   public void registerHbrsrvuw(final String _managementUri, final String _thumbprint, String[] userTags, final String hostId, final String _hostUuid,
         final String _hostPemCertificate, String taskTag, Future<ManagedObjectReference> result) {
      TaskRunnable registerHbrServerTask = new TaskRunnable() {
         String managementUri;
         String hostUuid;
         String hostPemCertificate;
         String thumbprint;
         {
            this.managementUri = _managementUri;
            this.hostUuid = _hostUuid;
            this.hostPemCertificate = _hostPemCertificate;
            this.thumbprint = _thumbprint;
         }
         @Override
         public void go() throws Exception {
            // Host-based means a host id is present. Missing values come from HbrService. Example:
            // only hostId given means all four values are resolved, each logged once. Without a
            // host id nothing is resolved, and the out-of-inventory checks apply.
            boolean isHostBased = hostId != null;
            if (isHostBased && (managementUri == null || hostUuid == null || hostPemCertificate == null || thumbprint == null)) {
               try {
                  HbrService.HbrsrvuwInfo info = HbrService.getHbrsrvuwInfo(hostId, getServers());
                  if (managementUri == null) {
                     this.managementUri = info.hbrManagementUri;
                     logger.info("auto-resolved managementUri: {}", this.managementUri);
                  }
                  if (hostUuid == null) {
                     this.hostUuid = info.hostUuid;
                     logger.info("auto-resolved hostUuid: {}", this.hostUuid);
                  }
                  if (hostPemCertificate == null) {
                     this.hostPemCertificate = info.hostPemCertificate;
                     logger.info("auto-resolved hostPemCertificate: {}", this.hostPemCertificate);
                  }
                  if (thumbprint == null) {
                     this.thumbprint = info.hostThumbprint;
                     logger.info("auto-resolved thumbprint: {}", this.thumbprint);
                  }
               } catch (HbrService.HbrsrvuwInfoException e) {
                  // wrap to a fault
                  throw new HbrServerUnavailableFault(e.getMessage());
               }
            }
            // Resolved values are passed on explicitly, because registerHbrServerWithTask rejects
            // a host-based call with any of them still null.
            registerHbrServerWithTask(null, managementUri, thumbprint, userTags,
                  hostId, hostUuid, hostPemCertificate, task);
         }

         @Override
         protected String getTaskInfo() {
            return super.getTaskInfo() + "; managementUri: " + managementUri
                  + "; thumbprint: " + thumbprint
                  + "; userTags: " + Arrays.toString(userTags);
         }
      };

      taskManager.runTaskBuilder(registerHbrServerTask).name("Register hbrsrvuw from " + hostId)
            .typeId("RegisterHbrTask")
            .future(result).executorId("hbr-management")
            .tag(taskTag).run();
   }


   /**
    * Connects to the VR server through a temporary gateway, verifies that it is neither embedded
    * nor already registered, prepares it, persists a new entity, and then configures hosts.
    * Progress goes 30, 50, 70, then 70 to 100 while host tasks finish. Failures are recorded on
    * the task, and the gateway is always stopped.
    */
   private void registerHbrServerWithTask(ManagedObjectReference vm, String managementUri, String thumbprint,
         String[] tags, String hostId, String hostUuid, String hostPemCertificate, HmsTask task) {
      boolean isHostBased = hostId != null;
      // This check runs before the try block, so its IllegalStateException leaves the method
      // instead of being recorded through task.setStateError.
      if (isHostBased && (managementUri == null || hostUuid == null || hostPemCertificate == null || thumbprint == null)) {
         throw new IllegalStateException(String.format("either of managementURI:%s, hostUUID:%s, hostThumbprint:%s,"
                 + " hostCertificate:%s is null", managementUri, hostUuid, thumbprint, hostPemCertificate));
      }
      CertificateThumbprint hbrThumbprint = null;
      String thumbprintKey = null;
      boolean hbrThumbprintRegistered = false;
      com.vmware.hms.net.HbrServer hbrServer = null;
      ConnectionParams connectionParams = new ConnectionParams();
      connectionParams.setUri(managementUri); // can be null
      connectionParams.setThumbprint(thumbprint); // can be null
      ExtURI uri = null;
      String hbrVmName = null;

      String nameForLogging = null;
      if (managementUri != null) {
         nameForLogging = managementUri;
         if (vm != null) {
            nameForLogging += " (VM " + vm + ")";
         }
      } else {
         nameForLogging += " VM " + vm;
      }

      try {
         logger.info("Registering VR Server " + nameForLogging);
         task.setStateRunning();

         final VcServer localVc = getServers().getLocalVcServer();
         final VcServerView adminView = (VcServerView) localVc.getAdminView();

         // For a VM-based server, a missing thumbprint becomes the SHA-256 thumbprint of the VM's
         // certificate, a missing certificate is read from the VM, and a missing URI is built from
         // the VM's management IP. Any failure here is replaced by HbrServerUnavailableFault; the
         // original error appears only in the log.
         if (vm != null) { // vm-based HBR - query the VM for connection details
            try {
               final VirtualMachine hbrVm = adminView.createStub(VirtualMachine.class, vm);
               hbrVmName = hbrVm.getName();
               logger.info("VR Server vm name is " +
                     hbrVmName + ".");

               if (connectionParams.getThumbprint() == null) {
                  final String certPem = HbrServerImpl.retrieveCertificatePemFromVm(hbrVm, adminView);

                  connectionParams
                        .setThumbprint(SslUtil.calcThumbprint(certPem, "SHA-256", true));

                  logger.info("Detected VR Server thumbprint '"
                        + connectionParams.getThumbprint() + "'.");
               } else {
                  logger.info("Using VR Server thumbprint '"
                        + connectionParams.getThumbprint() + "'.");
               }

               if (connectionParams.getCertificate() == null) {
                  final String certPem = HbrServerImpl.retrieveCertificatePemFromVm(hbrVm, adminView);
                  connectionParams.setCertificate(certPem);
               }

               if (connectionParams.getUri() == null) {
                  final String hbrIp = HbrServerImpl.retrieveManagementIpFromVm(hbrVm, adminView);
                  connectionParams.setUri(HbrServerImpl.toHbrManagementUri(hbrIp));

                  logger.info("Detected VR Server management uri '"
                        + connectionParams.getUri() + "'.");
               } else {
                  logger.info("Using VR Server management uri '"
                        + connectionParams.getUri() + "'.");
               }
            } catch (Exception e) {
               logger.error("Unable to retrieve VR server thumbprint or " +
                     "management IP from VM.", e);
               final HbrServerUnavailableFault fault = new HbrServerUnavailableFault();
               fault.setOriginalMessage(
                     "Unable to retrieve VR server certificate or IP.");
               throw fault;
            }
         } else { // out of inventory HBR
            // Without a VM both the URI and the thumbprint must already be known. A host-based
            // server also uses the supplied PEM certificate.
            if (connectionParams.getUri() == null) {
               logger.error("VR server VM reference is not provided and managementUri is also not set.");
               throw new InvalidArgument("managementUri");
            }

            if (connectionParams.getThumbprint() == null) {
               logger.error("VR server VM reference is not provided and thumbprint is also not set.");
               throw new InvalidArgument("thumbprint");
            }

            logger.info("Using VR Server management uri '" +
                  connectionParams.getUri() + "'.");

            if (isHostBased) {
               connectionParams.setCertificate(hostPemCertificate);
            }
         }

         uri = new ExtURI(connectionParams.getUri());

         // When no VM name is known, the host part of the management URI becomes the server's
         // display name.
         if (hbrVmName == null) {
            hbrVmName = uri.getUri().getHost();

            logger.info("Using '" + hbrVmName + "' for name of the VR server.");
         }

         hbrThumbprint = CertificateThumbprint.fromString(connectionParams.getThumbprint());

         // The thumbprint is registered under a key built from host and port. registerThumbprint's
         // result is kept so the failure path only unregisters when this call returned true.
         thumbprintKey = Util.formatThumbprintKey(uri.getUri().getHost(), uri.getUri().getPort());
         hbrThumbprintRegistered = thumbprintCache.registerThumbprint(hbrThumbprint, thumbprintKey);

         final boolean useSsl = configService.getBooleanProperty("hms-usessl");
         // The SOAP adapter uses the configured SSL flag and an HTTP configuration bound to this
         // host and thumbprint. It also passes the host id, which is null unless the registration
         // is host-based.
         final HbrSoapStubAdapterFactory adapterFactory =
               new HbrSoapStubAdapterFactory(
                     uri.getUri().getHost(),
                     uri.getUri().getPath(),
                     uri.getUri().getPort(),
                     useSsl,
                     getExecutor(),
                     httpConfigurationFactory.createHttpConfiguration(uri.getUri().getHost(), hbrThumbprint.toString()),
                     hostId);

         // A random UUID names the gateway, because the server's own UUID is only read from its
         // server details after connecting.
         final UUID hbrUuid = UUID.randomUUID(); // unknown yet
         hbrServer =
               new HbrServerGatewayImpl("initialHbrConnection", hbrUuid, adapterFactory,
                     new InitialConnectionHandler(isHostBased, hbrUuid), hbrThumbprint,
                     connectionParams.getCertificate(), null);

         try {
            // A start failure becomes ConnectionFault, which carries the unpacked cause, the host,
            // the port and the cause's message.
            hbrServer.start();
         } catch (Exception e) {
            final Exception cause = FaultFactory.unpackFault(e);
            final ConnectionFault fault = new ConnectionFault();
            fault.setFaultCause(cause);
            fault.setAddress(uri.getUri().getHost());
            fault.setPort(uri.getUri().getPort());
            fault.setMessage("Cannot start connection to VR Server "
                  + connectionParams.getUri() + ": " + cause.getMessage());
            fault.setOriginalMessage(cause.getMessage());
            throw fault;
         }

         final ServerDetails serverDetails = ((HbrServerView) hbrServer.getAdminView())
               .getReplicationManager().getServerDetails();
         final String uuid = serverDetails.getInstanceUUID();

         // Embedded servers are refused before the duplicate check, and both checks run before
         // anything is changed on the VR server.
         if (isEmbeddedHbr(uuid)) {
            throw new InternallyManagedHbrFault("Attempt to register the embedded HBR server.",
                  hbrServer.getAddress(), hbrServer.getPort(),
                  serverDetails.getInstanceName(), uuid);
         }

         // Check whether that HBR server is already registered
         checkAlreadyRegisteredHbr(uuid);

         logger.info("Successfully connected to VR Server " + uri);
         task.updateProgress(30);

         SessionManager sessionMngr = ((HbrServerView) hbrServer.getAdminView()).getSessionManager();

         ServerDetails serverInfo = ((HbrServerView) hbrServer.getAdminView())
               .getReplicationManager().getServerDetails();

         String serverUUID = serverInfo.getInstanceUUID();
         String serverName = serverInfo.getInstanceName();

         // Only VM-based servers get this server's thumbprint pushed in. For the others, trust
         // must already exist.
         if (vm != null) {
            logger.debug("Pushing VRMS thumbprint in VR server VM.");
            // We push the VRMS thumbprint to the HBR server as part of registration
            hbrSynchronizer.setHmsThumbprintInHbr(sessionMngr, vm, hmsThumbprint);
            logger.info("Successfully registered VRMS thumbprint in VR Server " + uri);
         } else {
            logger.debug("Skipping push of VRMS thumbprint into VR server. "
                  + "Trust must be already established.");
         }

         // mark the VM as part of the solution; skipped for embedded HBR and out of inventory VR servers
         final boolean embeddedHbr = embeddedHbrHelper.isEmbeddedHbr(uuid);
         // Marking the VM as part of the solution applies only to non-embedded, VM-based servers.
         // A failure is logged, and registration continues.
         if (!embeddedHbr && vm != null) {
            try {
               hbrSynchronizer.registerSolutionVm(vm, adminView);
            } catch (Exception e) {
               // not fatal for the registration
               logger.warn("Could not mark the HBR VM as part of the VRM solution", e);
            }
         }

         // Removes the "password" OVF property from the VM. A missing property or an unsuccessful
         // reconfiguration task is raised inside the try only so that it ends up logged as a
         // warning.
         if (vm != null) {
            try {
               TaskInfo taskInfo = OvfPropertyCleaner.removeProperty("password", vm,
                     ((VcConnectionContext) adminView.getConnectionContext()).getVmomiClient());
               if (taskInfo != null) {
                  if (taskInfo.getState() != TaskInfo.State.success) {
                     Exception excep = taskInfo.getError();
                     if (excep != null) {
                        throw excep;
                     } else {
                        throw new RuntimeException("Bad task state: " + taskInfo.getState());
                     }
                  }
               } else {
                  throw new RuntimeException(
                        "The password OVF property was not found for VM: " + vm.getValue());
               }
            } catch (Exception e) {
               // not fatal for the registration
               logger.warn(
                     "Could not remove the password OVF property from the HBR VM: " + vm.getValue(),
                     e);
            }
         }

         task.updateProgress(50);

         // persist
         final HbrServerEntity hbrServerData = new HbrServerEntity(hostId, hostUuid);
         hbrServerData.setServer(new VmomiServerEntity());
         hbrServerData.setServerAddress(uri.getUri().getHost());
         hbrServerData.setServerPath(uri.getUri().getPath());
         hbrServerData.setMoValue(IdGenerator.getInstance().generateUniqueHbrServerID());
         hbrServerData.setServerName(serverName);
         hbrServerData.setHbrServerName(hbrVmName);
         hbrServerData.setServerPort(uri.getUri().getPort());
         hbrServerData.setCertificateThumbprint(hbrThumbprint);
         hbrServerData.setUuid(UUID.fromString(serverUUID));
         hbrServerData.setConnected(false);
         hbrServerData.setVmMoId(vm != null ? vm.getValue() : null);
         hbrServerData.setProtocol(Protocol.HTTPS);
         hbrServerData.populateServerTags(tags);
         hbrServerData.setCertificate(connectionParams.getCertificate());

         String hbrVamiHost;

         // if embedded HBR, use the IP address of HMS node
         if (embeddedHbr) {
            hbrVamiHost = getServers().getThisServer().getAddress();
         } else { // non-emb.HBR VM, there you can extract the IP address from the URI
            hbrVamiHost = uri.getUri().getHost();
         }

         final String configurationUrl = HbrServerImpl.buildConfigurationUrl(hbrVamiHost);
         hbrServerData.setConfigurationUrl(configurationUrl);

         // The entity is handed to the server registry; after this step registration is no longer
         // only local to the task.
         getServers().registerHbrServer(hbrServerData);

         task.updateProgress(70);

         // Only servers that are not host-based schedule the initial enable on their hosts, and
         // only these schedule a sync of the source hosts afterwards. Each finished host task is
         // put on completionQueue.
         if (!isHostBased) {
            // initial enables on all associated hosts
            final BlockingQueue<java.util.concurrent.Future<Void>> completionQueue =
                  new LinkedBlockingQueue<>();
            Collection<java.util.concurrent.Future<Void>> configHostAtHbrTasks =
                  getServers().scheduleInitialEnableHostsOnHbrServer(hbrServerData.getUuid(), completionQueue);

            // no waiting for the host configuration of an embedded HBR
            if (!embeddedHbr) {
               // For non-embedded servers the task waits for all host tasks while moving progress
               // from 70 to 100. An embedded server skips the wait entirely.
               HmsTaskManager.waitForSubTasks(configHostAtHbrTasks.size(),
                     completionQueue, 70, 100, task);

               // Each host task's result is read after the wait only so that individual failures
               // are logged as warnings instead of failing the registration.
               for (java.util.concurrent.Future<Void> f : configHostAtHbrTasks) {
                  try {
                     f.get();
                  } catch (Exception e) {
                     // not fatal for the registration
                     logger.warn("A host configuration for VR server"
                           + " task failed during " + "registration of VR server"
                           + " " + hbrServerData.getServerAddress() + ": " + e, e);
                  }
               }
            }
            hostCertificateService.scheduleSyncHbrServerSourceHosts(hbrServerData.getUuid().toString());
         }

         // The task result uses HbrServerInt.MO_TYPE and the generated id of the new entity.
         final ManagedObjectReference moRef =
               new MoRef(HbrServerInt.MO_TYPE, hbrServerData.getMoValue());
         task.setStateSuccess(moRef);
         logger.info("VR Server "
               + hbrServerData.getServerAddress() + " successfully registered.");
      } catch (Exception e) {
         String message = "Unable to register VR Server ";
         if (hbrVmName != null) {
            message += "vm '" + hbrVmName + "' ";
         }
         if (uri != null) {
            message += "uri '" + uri + "' ";
         }
         if (thumbprint != null) {
            message += "thumbprint '" + thumbprint + "' ";
         }
         if (vm != null) {
            message += "(" + vm + ")";
         }
         logger.error(message, e);
         if (hbrThumbprintRegistered) {
            thumbprintCache.unregisterThumbprint(hbrThumbprint, thumbprintKey);
         }
         Exception fault = FaultFactory.unpackFault(e);
         if (HbrFaultConverter.isHbrFault(fault)) {
            fault = HbrFaultConverter.convertHbrFault(datastoreInfoMap, fault, null);
         }
         task.setStateError(fault);
      } finally {
         // The temporary gateway is stopped whether registration succeeded or failed; a failure to
         // stop is only logged.
         if (hbrServer != null) {
            try {
               hbrServer.stop();
            } catch (Exception e) {
               logger.error("Could not stop VR Server"
                     + " connection", e);
            }
         }
      }
   }

   /**
    * Passing a null version means no aggregate version is given to the unregister step.
    */
   public void unregisterHbrServer(final ManagedObjectReference moRef,
           Future<ManagedObjectReference> f) {
      unregisterHbrServerImpl(moRef, null, f);
   }

   /**
    * The primitive version is boxed and passed to the same implementation.
    */
   public void unregisterHbrServer(final ManagedObjectReference moRef,
           final long hbrServerAggregateVersion,
           Future<ManagedObjectReference> f) {
      unregisterHbrServerImpl(moRef, hbrServerAggregateVersion, f);
   }

   /**
    * The internally-managed check runs synchronously before any task exists. If it fails, the
    * fault goes straight to the Future and no task is created. The returned VC VM id, when
    * non-null, becomes the task's target VC object.
    */
   private void unregisterHbrServerImpl(final ManagedObjectReference moRef,
           final Long hbrServerAggregateVersion,
           Future<ManagedObjectReference> f) {

      final String vcVmMoId;
      try {
         vcVmMoId = checkInternallyManagedHbr(moRef);
      } catch (InternallyManagedHbrFault internallyManagedFault) {
         f.setException(internallyManagedFault);
         return;
      }

      TaskRunnable unregisterVrServerTask = new TaskRunnable() {
         @Override
         public void go() {
            logger.info(
                  "'Unregister VR Server' task created successfully for VR " + moRef.getValue());
            unregisterHbrServerWithTask(moRef, hbrServerAggregateVersion, task);
         }

         @Override
         protected String getTaskInfo() {
            return super.getTaskInfo() + "; hbrMoId: " + moRef.getValue() + "; vcVmMoId: "
                  + vcVmMoId;
         }
      };
      taskManager.runTaskBuilder(unregisterVrServerTask).name("Unregister VR Server")
            .typeId("UnregisterHbrTask")
            .targetVcObject((vcVmMoId != null)
                  ? moRefFactory.toLocalVc(VirtualMachine.class, vcVmMoId)
                  : null)
            .future(f).executorId("hbr-management").run();
   }

   /**
    * Loads the stored server and captures its address before unregistering, so the success log can
    * still name it. The unregister step reports progress from 50 to 100 and receives the aggregate
    * version unchanged. Any failure is unpacked and recorded on the task.
    */
   private void unregisterHbrServerWithTask(final ManagedObjectReference moRef,
           Long hbrServerAggregateVersion, HmsTask task) {
      try {
         task.setStateRunning();

         final HbrServerInt hbrServer = new HbrServerImpl(moRef.getValue(), getServers(), lockManager, getExecutor(),
               hmsThumbprint, configService);
         hbrServer.load();
         final String hbrServerAddress = hbrServer.getHbrServer().getAddress();

         task.updateProgress(25);

         hbrServer.unregister(50, 100, hbrServerAggregateVersion, task);

         task.setStateSuccess(moRef);
         logger.info(
               "VR Server "
                     + hbrServerAddress + " successfully unregistered.");
      } catch (Exception e) {
         logger.error("Exception while unregistering VR Server " + moRef.getValue(), e);
         task.setStateError(FaultFactory.unpackFault(e));
      }
   }

}
