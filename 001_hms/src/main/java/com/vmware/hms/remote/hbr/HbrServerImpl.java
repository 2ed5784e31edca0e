/*
 * Manages one replication (VR) server for the management service: it reports the server's info and
 * statistics, repairs its connection parameters, renames it, turns new replications on or off and
 * unregisters it. All state lives in a HbrServerEntity that each operation reloads from the
 * repository, changes and persists. Writes that must not interleave hold a per-server lock keyed
 * by the server UUID. A connection repair runs as a background task that derives the URI,
 * certificate and thumbprint, checks the remote instance UUID, persists, pushes this service's
 * thumbprint into the server VM, resets the registry connection and reports a certificate change.
 * Asynchronous entry points report results and faults through the Future they are given rather
 * than by throwing.
 */
package com.vmware.hms.remote.hbr;

import com.vmware.hms.DestinationSiteAlias;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.fault.ExceptionToFaultConverter;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.net.impl.hbr.HbrSoapStubAdapterFactory;
import com.vmware.hms.remote.Util;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.jvsl.util.VimGuestInfoChannel;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.ServerDetails;
import com.vmware.vim.binding.hbr.replica.ServerStats;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.NetworkStats;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HbrServerStats;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HbrUnregistrationFault;
import com.vmware.vim.binding.hms.remote.fault.InternallyManagedHbrFault;
import com.vmware.vim.binding.hms.remote.fault.ReadStatsFromHbrServerError;
import com.vmware.vim.binding.hms.remote.fault.WrongHbrServerFault;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.DatabaseError;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class HbrServerImpl extends HbrServerInt implements HbrServer {
   private static final Logger log = LoggerFactory.getLogger("hms.remote.hbr");
   /**
    * The embedded loopback URI and the two address formats repeat 8123 as literals, so changing
    * that port here changes nothing unless those literals change too.
    */
   private static final int HBR_VAMI_PORT = 5480;
   /**
    * A guest-info management IP equal to "*" means no fixed address; retrieveManagementIpFromVm
    * compares against the literal "*" and then picks the first usable guest address.
    */
   private static final String MANAGEMENT_IP_ANY = "*";
   private static final int HBR_MANAGEMENT_DEFAULT_PORT = 8123;
   private static final String VM_IP_ADDRESS_FORMAT = "https://{0}:8123";
   private static final String VM_IP_V6_ADDRESS_FORMAT = "https://[{0}]:8123";
   private final ServerRegistryHms serverRegistry;
   private final LocksManager lockManager;
   private final ExecutorService vlsiClientExecutor;
   private final String hmsThumbprint;
   private final ConfigService configService;
   /**
    * This is the key passed to lockManager. It is volatile so that the double-checked
    * initialization in lock() publishes the value safely to other threads. The entity constructor
    * sets it at once; the moId constructor leaves it null until the first lock() call.
    */
   private volatile String uuid;
   @Resource(
      name = "sslHelperFactory"
   )
   private HttpConfigurationFactory httpConfigurationFactory;
   @Autowired
   private HmsTaskManager taskManager;
   @Autowired
   private HbrServerRepository hbrServerRepository;
   @Autowired
   private EmbeddedHbrHelper embeddedHbrHelper;
   @Autowired
   private MoRefFactory moRefFactory;
   @Autowired
   private EventService eventService;
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;
   @Autowired
   private IssueRepository issueRepository;
   @Autowired
   private ReplicaManager replicaManager;
   @Autowired
   private HbrBrokerService hbrBrokerService;
   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   /**
    * Only the managed object id is known here, so uuid stays null and lock() loads the entity on
    * its first call to find the lock key.
    */
   public HbrServerImpl(String moId, ServerRegistryHms serverRegistry, LocksManager lockManager, ExecutorService vlsiClientExecutor, String hmsThumbprint, ConfigService configService) {
      super(moId);
      this.serverRegistry = serverRegistry;
      this.lockManager = lockManager;
      this.vlsiClientExecutor = vlsiClientExecutor;
      this.hmsThumbprint = hmsThumbprint;
      this.configService = configService;
   }

   /**
    * The entity is already loaded, so the lock key is taken from it now and lock() never has to
    * load just to lock.
    */
   public HbrServerImpl(HbrServerEntity state, ServerRegistryHms serverRegistry, LocksManager lockManager, ExecutorService vlsiClientExecutor, String hmsThumbprint, ConfigService configService) {
      super(state);
      this.serverRegistry = serverRegistry;
      this.lockManager = lockManager;
      this.vlsiClientExecutor = vlsiClientExecutor;
      this.hmsThumbprint = hmsThumbprint;
      this.configService = configService;
      this.uuid = state.getUuid().toString();
   }

   @Transactional(
      readOnly = true
   )
   private int getNumGroups(UUID hbrServerUuid) {
      return this.hbrServerRepository.getConfiguredGroups(hbrServerUuid).size();
   }

   /**
    * Any failure, including one from loading the entity, is logged and unpacked to its underlying
    * fault before it is set on the future, so the caller receives the fault itself and not a
    * wrapper.
    */
   public void getInfo(Future<ExtendedInfo> f) {
      try {
         HbrServer.ExtendedInfo extendedInfo = this.getInfo();
         f.set(extendedInfo);
      } catch (Exception e) {
         log.error("Unable to get info for VR server: " + e.toString(), e);
         f.setException(FaultFactory.unpackFault(e));
      }

   }

   public HbrServer.ExtendedInfo getInfo() {
      // Reloads on every call so the returned info reflects the latest persisted state, not a
      // cached entity.
      this.load();
      HbrServer.Info info = this.entity.getInfo(this.embeddedHbrHelper);
      // A blank stored replication address is replaced by the effective one, so callers get the
      // same address that determineReplicationAddress would give the source sites.
      info.setReplicationTrafficAddress(determineReplicationAddress(info, this.configService));
      int numGroups = this.getNumGroups(UUID.fromString(info.getUuid()));
      // Broker endpoints are fetched, with a blocking call, only for host-based servers; VM-based
      // servers get null in that slot.
      return new HbrServer.ExtendedInfo(info.getName(), info.getUuid(), info.getConnectionParams(), info.isConnected(), info.getConfigurationUrl(), info.getVm(), info.getHostName(), info.getReplicationTrafficAddress(), info.getReplicationTrafficPort(), info.isUsingTunnel(), info.getTunnelId(), info.isInternallyManaged(), this.entity.isHostBased(), numGroups, this.entity.isHostBased() ? this.getHbrBrokerEndpoints() : null);
   }

   /**
    * Waits on a BlockingFuture for the replica manager's answer. Any failure is logged and turned
    * into null, so getInfo still succeeds and simply omits the endpoints.
    */
   private ReplicaManager.HbrBrokerEndpoint[] getHbrBrokerEndpoints() {
      BlockingFuture<ReplicaManager.HbrBrokerEndpoint[]> f = new BlockingFuture<>();
      this.replicaManager.getHbrBrokerEndpoints(f);

      try {
         return (ReplicaManager.HbrBrokerEndpoint[])f.get();
      } catch (Exception e) {
         log.error("Failed to obtain HbrBrokerEndpoint-s", e);
         return null;
      }
   }

   public static String determineReplicationAddress(HbrServer.Info info, ConfigService configService) {
      if (!StringUtil.isEmptyOrNull(info.getReplicationTrafficAddress())) {
         return info.getReplicationTrafficAddress();
      } else {
         ExtURI managementUri = Util.parseUri(info.getConnectionParams());
         String address = managementUri.getUri().getHost();
         if (info.isInternallyManaged()) {
            address = configService.getProperty("hms-address");
         }

         return address;
      }
   }

   /**
    * Follows the same path as getInfo(Future); it exists as a separate entry point name.
    */
   public void getInfoInternal(Future<ExtendedInfo> f) {
      this.getInfo(f);
   }

   @Transactional(
      readOnly = true
   )
   private void loadHbrServerTx() {
      this.load(this.hbrServerRepository);
   }

   @Transactional
   private void persistHbrServerTx() throws InvalidState {
      this.persist(this.hbrServerRepository);
   }

   public void getStats(Future<HbrServerStats> f) {
      try {
         // The entity must be loaded before the local group count and the registry lookup below,
         // because both read its UUID.
         this.loadHbrServerTx();
         int numGroups = this.getNumGroups(this.entity.getUuid());
         com.vmware.hms.net.HbrServer hbrServer = this.getHbrServer();
         HbrServerView hbrServerView = (HbrServerView)hbrServer.getAdminView();
         ReplicationManager rplManager = hbrServerView.getReplicationManager();
         // Obtains live counters from the remote ReplicationManager through the registry's admin
         // view of this server; connection or remote errors fall to handleGetStatsError.
         ServerStats hbrServerStats = rplManager.getServerStats();
         HbrServerStats result = new HbrServerStats();
         result.setLwd(adaptNetworkStats(hbrServerStats.getLwd()));
         result.setNfc(adaptNetworkStats(hbrServerStats.getNfc()));
         result.setNumDisksConfigured(hbrServerStats.getNumDisksConfigured());
         // The reported group count is the local repository's. When the remote count differs, the
         // mismatch is only logged and the call still succeeds.
         result.setNumGroups(numGroups);
         if (numGroups != hbrServerStats.getNumGroups()) {
            log.warn("VR Server " + this.entity.getServerName() + "(" + this.entity.getUuid() + ") is out of sync. Hms knows about " + numGroups + " replication groups while the server has " + hbrServerStats.getNumGroups());
         }

         result.setNumGroupsAdded(hbrServerStats.getNumGroupsAdded());
         result.setNumGroupsRemoved(hbrServerStats.getNumGroupsRemoved());
         result.setStartCounterCollect(hbrServerStats.getStartCounterCollect());
         f.set(result);
      } catch (Exception e) {
         log.debug("Failing " + Exceptions.getCurrentMethodName() + " with " + e);
         this.handleGetStatsError(e, f);
      }

   }

   /**
    * Maps the failure to a fault on the future. PersistenceException becomes DatabaseError;
    * ExecutionException, such as one from the registry lookup, goes through the generic converter;
    * anything else becomes ReadStatsFromHbrServerError carrying the stored address, port, name and
    * UUID so the caller can tell which server failed.
    */
   public void handleGetStatsError(Exception e, Future<HbrServerStats> f) {
      String message = "Cannot read stats from VR Server.";
      log.error(message, e);
      Object fault;
      if (e instanceof PersistenceException) {
         fault = new DatabaseError();
      } else if (e instanceof ExecutionException) {
         fault = ExceptionToFaultConverter.toVmodlFaultAndLogIfConverted(e, null, log);
      } else {
         String address = this.entity.getServerAddress();
         int port = this.entity.getServerPort();
         String uuid = this.entity.getUuid().toString();
         String name = this.entity.getServerName();
         ReadStatsFromHbrServerError error = new ReadStatsFromHbrServerError(null, address, port, name, uuid);
         error.setMessage(message);
         fault = error;
      }

      f.setException((Exception)fault);
   }

   public void getStatsInternal(Future<HbrServerStats> f) {
      this.getStats(f);
   }

   /**
    * Connects with a throwaway client to the address being installed and confirms that the
    * instance UUID reported there matches the stored one. It throws WrongHbrServerFault on a
    * mismatch and lets connection errors propagate.
    */
   private void checkUuid(String address, Integer port, String thumbprint, URI uri) throws Exception {
      // The port is normalized with Util.getHbrPort; after this it is used only in the fault
      // message and fault fields, while the connection itself uses the port inside uri.
      port = Util.getHbrPort(port);
      Client client = null;

      try {
         HttpConfiguration httpConfig = HttpConfigurationFactory.Factory.createHttpConfiguration();
         // Two connections suffice for a single call. The verifier accepts only the thumbprint
         // being installed, so the probe checks both the certificate and the instance identity
         // before anything is saved.
         httpConfig.setMaxConnections(2);
         httpConfig.setThumbprintVerifier(new SingleThumbprintVerifier(address, thumbprint));
         // Rebuilds the URI with a canonical IPv6 host and copies every other part unchanged, so
         // one address written in different forms is handled the same way.
         uri = new URI(uri.getScheme(), uri.getUserInfo(), InetUtil.canonicalizeIpv6Address(uri.getHost()), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
         HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory.createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
         clientConfiguration.setExecutor(this.vlsiClientExecutor);
         clientConfiguration.setHttpConfiguration(httpConfig);
         client = Client.Factory.createClient(uri, HbrSoapStubAdapterFactory.getVmodlVersion().getVersionClass(), clientConfiguration);
         // The remote ReplicationManager is reached through the fixed managed object id
         // "HbrServer".
         ManagedObjectReference replManagerMoRef = new MoRef(ReplicationManager.class, "HbrServer");
         ReplicationManager replM = (ReplicationManager)client.createStub(ReplicationManager.class, replManagerMoRef);
         ServerDetails hbrInfo = replM.getServerDetails();
         UUID remoteUuid = UUID.fromString(hbrInfo.getInstanceUUID());
         UUID expectedUuid = this.entity.getUuid();
         // setConnectionParamsWithTask calls this before persistHbrServerTx, so a wrong server
         // aborts the repair before the new parameters are saved. The fault names the local site
         // as well as the found and expected server UUIDs.
         if (!expectedUuid.equals(remoteUuid)) {
            String msg = "Trying to probe the wrong VR Server " + address + ":" + port + " with name '" + hbrInfo.getInstanceName() + "' and uuid '" + hbrInfo.getInstanceUUID();
            LocalSite localSite = this.serverRegistry.getThisServer();
            WrongHbrServerFault fault = new WrongHbrServerFault();
            fault.setMessage(msg);
            fault.setName(localSite.getName());
            fault.setUuid(localSite.getSiteUuid().toString());
            fault.setAddress(address);
            fault.setPort(port);
            fault.setHbrName(hbrInfo.getInstanceName());
            fault.setHbrUuid(hbrInfo.getInstanceUUID());
            fault.setExpectedHbrUuid(expectedUuid.toString());
            throw fault;
         }
      } finally {
         // The client is always shut down. A shutdown failure is only logged, so it cannot replace
         // the probe's result or its fault.
         if (client != null) {
            try {
               client.shutdown();
            } catch (Exception e) {
               log.error("Could not cleanup VLSI client", e);
            }
         }

      }

   }

   /**
    * Short form with no task tag, host certificate or host id; for host-based servers the task
    * then looks up the host info using the stored host id.
    */
   public void setConnectionParams(String managementUri, String thumbprint, Future<ManagedObjectReference> f) {
      this.setConnectionParams(managementUri, thumbprint, null, null, null, f);
   }

   public void setConnectionParams(final String managementUri, final String thumbprint, final String taskTag, final String hostPemCertificate, final String hostId, Future<ManagedObjectReference> f) {
      final String vcVmMoId;
      try {
         // Checked before any task exists, so a user session trying to repair an embedded server
         // gets InternallyManagedHbrFault on the future at once, without a task. The returned VM
         // moId, which may be null, names the task target and the log line.
         vcVmMoId = this.checkInternallyManaged();
      } catch (InternallyManagedHbrFault internallyManagedFault) {
         f.setException(internallyManagedFault);
         return;
      }

      TaskRunnable setConnectionTask = new TaskRunnable() {
         public void go() throws Exception {
            String nameForLogging = vcVmMoId != null ? "VM " + vcVmMoId : managementUri;
            HbrServerImpl.log.info("'Set connection params' task created successfully for HBR server " + nameForLogging);
            HbrServerImpl.this.setConnectionParamsWithTask(managementUri, thumbprint, hostPemCertificate, hostId, this.task);
         }

         protected String getTaskInfo() {
            // Adds the server UUID, requested URI and thumbprint to the task description for
            // diagnostics.
            return super.getTaskInfo() + "; hbrUuid: " + HbrServerImpl.this.entity.getUuid() + "; managementUri: " + managementUri + "; thumbprint: " + thumbprint;
         }
      };
      // The task runs on the "hbr-management" executor under type RepairHbrTask. The caller's
      // future is handed to the task builder instead of being completed here, and the task targets
      // the server's VM in the local VC only when a VM moId is known.
      this.taskManager.runTaskBuilder(setConnectionTask).name("Set connection params").typeId("RepairHbrTask").targetVcObject(vcVmMoId != null ? this.moRefFactory.toLocalVc(VirtualMachine.class, vcVmMoId) : null).future(f).executorId("hbr-management").tag(taskTag).run();
   }

   public static String buildConfigurationUrl(String hbrServerAddress) {
      try {
         return (new URI(Protocol.HTTPS.toString(), null, hbrServerAddress, HBR_VAMI_PORT, "/", null, null)).toString();
      } catch (URISyntaxException e) {
         log.error("Failed to build HBR server configuration url for address " + hbrServerAddress + ": " + e, e);
         // A bad address becomes a runtime fault, which aborts the connection-parameter update
         // that called this.
         throw FaultFactory.newHmsRuntimeFault("Failed to build HBR server configuration url for address " + hbrServerAddress, e);
      }
   }

   /**
    * Worker for the repair task. It derives the missing parameters, updates the entity, verifies
    * the server, persists, registers this service's thumbprint, resets the registry connection and
    * then reports a certificate change. Connection failures become ConnectionFault; other failures
    * are logged with the old address and the new parameters, then unpacked and, for HBR faults,
    * converted.
    */
   private void setConnectionParamsWithTask(String managementUri, String thumbprint, String hostPemCertificate, String hostId, HmsTask task) throws Exception {
      String oldServerAddress = null;
      ConnectionParams hbrParams = new ConnectionParams();
      // The caller's URI and thumbprint seed hbrParams. Values derived below fill only fields that
      // are still null, so caller input wins where it is given.
      hbrParams.setUri(managementUri);
      hbrParams.setThumbprint(thumbprint);
      VirtualMachine hbrVm = null;

      try {
         task.setStateRunning();
         // The lock is held through loading, validation, the first persist and thumbprint
         // registration. It is released before the slower connection reset.
         String lockToken = this.lock();

         try {
            this.loadHbrServerTx();
            // The old address is kept only so that the error message can name the server as it was
            // before the change.
            oldServerAddress = this.entity.getServerAddress();
            VcServer localVc = this.serverRegistry.getLocalVcServer();
            VcServerView adminView = (VcServerView)localVc.getAdminView();
            // There are three kinds of server: host-based (parameters from the host), VM-based
            // (parameters from the VM's guest info) and neither, where only the caller's URI and
            // thumbprint are available.
            if (this.entity.isHostBased()) {
               HbrService.HbrsrvuwInfo info = null;
               // Host info is fetched only when the certificate or the URI is missing; the host id
               // falls back to the stored one when the caller gives none.
               if (hostPemCertificate == null || managementUri == null) {
                  if (hostId == null) {
                     hostId = this.entity.getHostId();
                  }

                  info = HbrService.getHbrsrvuwInfo(hostId, this.serverRegistry);
               }

               if (hostPemCertificate == null) {
                  hostPemCertificate = info.hostPemCertificate;
               }

               hbrParams.setCertificate(hostPemCertificate);
               if (managementUri == null) {
                  hbrParams.setUri(info.hbrManagementUri);
               }

               // With no caller thumbprint, a SHA-256 thumbprint is computed from the PEM
               // certificate.
               if (hbrParams.getThumbprint() == null) {
                  hbrParams.setThumbprint(SslUtil.calcThumbprint(hostPemCertificate, "SHA-256", true));
               }

               this.entity.setHostId(hostId);
            } else if (this.entity.getVmMoId() != null) {
               ManagedObjectReference vm = new MoRef(VirtualMachine.class, this.entity.getVmMoId());
               hbrVm = (VirtualMachine)adminView.createStub(VirtualMachine.class, vm);
               // This polls guest info and throws when the VM has not published its certificate,
               // which fails the whole repair for VM-based servers.
               String certificatePem = retrieveCertificatePemFromVm(hbrVm, adminView);
               // Nothing earlier sets a certificate on hbrParams in this branch, so the
               // certificate from guest info is always the one used for VM-based servers.
               if (hbrParams.getCertificate() == null) {
                  hbrParams.setCertificate(certificatePem);
               }

               if (hbrParams.getThumbprint() == null) {
                  hbrParams.setThumbprint(SslUtil.calcThumbprint(certificatePem, "SHA-256", true));
               }

               if (hbrParams.getUri() == null) {
                  String hbrManagementIp;
                  // An embedded server is reached over loopback. Others use the management IP that
                  // the VM publishes in guest info, turned into an https URI on port 8123.
                  if (this.embeddedHbrHelper.isEmbeddedHbr(this.entity.getUuid())) {
                     hbrParams.setUri("https://127.0.0.1:8123");
                     log.debug("HBR is embedded, setting management URI to '" + hbrParams.getUri() + "'.");
                  } else {
                     hbrManagementIp = retrieveManagementIpFromVm(hbrVm, adminView);
                     hbrParams.setUri(toHbrManagementUri(hbrManagementIp));
                     log.debug("Using auto-detected management URI '" + hbrParams.getUri() + "'.");
                  }
               }
            }

            // A server that is neither host-based nor VM-based, called without a URI, cannot be
            // repaired and fails with InvalidArgument.
            if (hbrParams.getUri() == null) {
               throw new InvalidArgument("managementUri");
            } else {
               ExtURI uri = new ExtURI(hbrParams.getUri());
               String newAddress = uri.getUri().getHost();
               String configurationUrl;
               if (!this.entity.getServerAddress().equals(newAddress)) {
                  this.entity.setServerAddress(newAddress);
                  configurationUrl = buildConfigurationUrl(newAddress);
                  this.entity.setConfigurationUrl(configurationUrl);
                  if (this.entity.isHostBased()) {
                     this.entity.setHbrServerName(newAddress);
                  }
               } else if (this.embeddedHbrHelper.isEmbeddedHbr(this.entity.getUuid())) {
                  // For an embedded server with an unchanged address, the configuration URL points
                  // at this service's own address; it is rewritten only when it differs.
                  String hbrVamiHost = this.serverRegistry.getThisServer().getAddress();
                  configurationUrl = buildConfigurationUrl(hbrVamiHost);
                  if (!configurationUrl.equals(this.entity.getConfigurationUrl())) {
                     this.entity.setConfigurationUrl(configurationUrl);
                  }
               }

               // The guest host name is a first guess at the name; the instance name read after
               // the connection reset replaces it when the server answers.
               if (hbrVm != null) {
                  this.entity.setServerName(hbrVm.getGuest().getHostName());
               }

               int newPort = uri.getUri().getPort();
               if (this.entity.getServerPort() != newPort) {
                  this.entity.setServerPort(newPort);
               }

               // The previous thumbprint is captured before the entity's thumbprint is replaced.
               // It serves as the fallback here and is passed to resetHbrServer as the old value.
               CertificateThumbprint knownThumbprint = this.entity.getThumbprint();
               if (hbrParams.getThumbprint() == null) {
                  hbrParams.setThumbprint(knownThumbprint.toString());
               }

               // The UUID check happens before persisting, so a URI that points at a different VR
               // server leaves the stored parameters unchanged.
               this.checkUuid(newAddress, newPort, hbrParams.getThumbprint(), uri.getUri());
               // Compared before setCertificate overwrites the stored value; this flag alone
               // decides whether a certificate change is reported at the end.
               boolean hasCertificateChanged = !StringUtil.equalStrings(hbrParams.getCertificate(), this.entity.getCertificate());
               this.entity.setCertificate(hbrParams.getCertificate());
               this.entity.setCertificateThumbprint(CertificateThumbprint.fromString(hbrParams.getThumbprint()));
               this.persistHbrServerTx();
               task.updateProgress(33);
               // Once this has run, the parameters are already saved, so if it throws the repair
               // fails with the new certificate and thumbprint persisted.
               this.registerNewHmsThumbprintIfNeeded(hbrParams.getThumbprint());
               com.vmware.hms.net.HbrServer hbrServer = this.serverRegistry.getHbrServer(this.entity.getUuid());

               // Reading the instance name is best effort: if the server cannot be reached yet,
               // only a warning is logged and the name set earlier is kept.
               try {
                  HbrServerView hbrServerView = (HbrServerView)hbrServer.getAdminView();
                  ServerDetails serverInfo = hbrServerView.getReplicationManager().getServerDetails();
                  this.entity.setServerName(serverInfo.getInstanceName());
                  this.persistHbrServerTx();
               } catch (Exception e) {
                  log.warn("Error while getting HBR instance name. This method is probably called before connection to the HBR server is established.");
               }

               // The lock is released before waiting on host tasks, so other locked operations on
               // this server are not blocked. Setting the token to null makes the finally block
               // pass null instead of a token that was already released.
               this.lockManager.release(lockToken);
               lockToken = null;
               task.updateProgress(50);
               BlockingQueue<java.util.concurrent.Future<Void>> completionQueue = new LinkedBlockingQueue<>();
               // The reset returns the futures of the host configuration tasks it scheduled, and
               // each completion is also put on completionQueue for progress tracking.
               Collection<java.util.concurrent.Future<Void>> scheduledTasks = this.serverRegistry.resetHbrServer(this.entity, knownThumbprint, completionQueue);
               // Waits only for external VM-based servers that have scheduled tasks; embedded and
               // host-based servers go straight on. Progress moves between 50 and 95 while the
               // tasks complete.
               if (!this.embeddedHbrHelper.isEmbeddedHbr(this.entity.getUuid()) && !scheduledTasks.isEmpty() && !this.entity.isHostBased()) {
                  HmsTaskManager.waitForSubTasks(scheduledTasks.size(), completionQueue, 50, 95, task);
                  Iterator<java.util.concurrent.Future<Void>> taskIterator = scheduledTasks.iterator();

                  while(taskIterator.hasNext()) {
                     java.util.concurrent.Future<?> f = taskIterator.next();

                     try {
                        // Each task's outcome is checked, but a failed host configuration is only
                        // logged and does not fail the repair.
                        f.get();
                     } catch (Exception e) {
                        log.warn("A host configuration for VR server task failed after resetting connection to VR server: " + e, e);
                     }
                  }
               }

               // A host-based server gets its broker server mappings refreshed; any other server
               // has certificate-changed events sent to its replication source sites.
               if (hasCertificateChanged) {
                  if (this.entity.isHostBased()) {
                     this.hbrBrokerService.addServerMappings(this.entity.getUuid());
                  } else {
                     this.notifySourceSitesForCertChange();
                  }
               }

               task.updateProgress(100);
            }
         } finally {
            // This releases the lock on any exception thrown before the explicit release above.
            this.lockManager.release(lockToken);
         }

         task.setStateSuccess(this._getRef());
      } catch (ConnectionException ce) {
         Exception cause = FaultFactory.unpackFault(ce);
         ConnectionFault fault = new ConnectionFault();
         fault.setFaultCause(cause);
         fault.setOriginalMessage(cause.getMessage());

         try {
            ExtURI uri = Util.parseUri(hbrParams);
            fault.setAddress(uri.getUri().getHost());
            fault.setPort(uri.getUri().getPort());
         } catch (Exception ignored) {
            // address and port stay unset if the URI cannot be parsed
         }

         fault.setMessage("Cannot start connection to VR Server " + hbrParams.getUri() + ": " + cause.getMessage());
         throw fault;
      } catch (Exception e) {
         String message = "Error while setting new connection parameters for VR Server " + this._getRef().getValue();
         if (oldServerAddress != null) {
            message = message + " (" + oldServerAddress + ")";
         }

         message = message + ". New parameters were " + hbrParams;
         log.error(message, e);
         Exception fault = FaultFactory.unpackFault(e);
         if (HbrFaultConverter.isHbrFault(fault)) {
            fault = HbrFaultConverter.convertHbrFault(this.datastoreInfoMap, fault, null);
         }

         throw fault;
      }
   }

   @Transactional
   private void notifySourceSitesForCertChange() {
      // Reloads so that the set of source sites reflects the committed state after the repair.
      this.load(this.hbrServerRepository);
      Iterator<DestinationSiteAlias> siteIterator = this.entity.getReplicationSourceSites().iterator();

      while(siteIterator.hasNext()) {
         DestinationSiteAlias eventDestination = siteIterator.next();
         this.eventService.logEvent(this.entity.createCertificateChangedEvent(eventDestination));
      }

      // Broker-manager certificate events go only from the embedded server, addressed to the sites
      // of all scale-out secondary groups.
      if (this.sendBrokerManagerEvent()) {
         siteIterator = this.getScaleOutReplicationSourceSites().iterator();

         while(siteIterator.hasNext()) {
            DestinationSiteAlias eventDestination = siteIterator.next();
            this.eventService.logEvent(this.entity.createBrokerManagerCertificateChangedEvent(eventDestination));
         }
      }

   }

   @Transactional
   public void notifySourceSitesForReplicationAddressChange() {
      this.load(this.hbrServerRepository);
      Iterator<DestinationSiteAlias> siteIterator = this.entity.getReplicationSourceSites().iterator();

      while(siteIterator.hasNext()) {
         DestinationSiteAlias eventDestination = siteIterator.next();
         this.eventService.logEvent(this.entity.createReplicationAddressChangedEvent(eventDestination));
      }

      if (this.sendBrokerManagerEvent()) {
         siteIterator = this.getScaleOutReplicationSourceSites().iterator();

         while(siteIterator.hasNext()) {
            DestinationSiteAlias eventDestination = siteIterator.next();
            this.eventService.logEvent(this.entity.createBrokerManagerAddressChangedEvent(eventDestination));
         }
      }

   }

   /**
    * True only when this server's UUID, as a string, equals the UUID the embedded helper reports,
    * without regard to letter case.
    */
   private boolean sendBrokerManagerEvent() {
      return (this.entity.getUuid().toString()).equalsIgnoreCase(this.embeddedHbrHelper.getHbrUuid());
   }

   private Set<DestinationSiteAlias> getScaleOutReplicationSourceSites() {
      return HbrServerEntity.getDestinationSiteAliases(this.getScaleOutGroups());
   }

   private Collection<SecondaryGroupEntity> getScaleOutGroups() {
      // Lists every secondary group and filters the scale-out ones in memory, so the cost grows
      // with the total number of groups.
      return (Collection)this.secondaryGroupRepository.list().stream().filter(GroupEntity::isScaleOut).collect(Collectors.toList());
   }

   private static String retrieveGuestInfoValueFromVm(VirtualMachine vm, String key, VcServerView adminView) {
      // The guest may not have published the value yet, so poll a few times
      for(int attempt = 0; attempt < 6; ++attempt) {
         VimGuestInfoChannel backDoor = new VimGuestInfoChannel(vm, adminView.getConnectionContext().getVmomiClient());
         String value = backDoor.receive(key);
         if (!StringUtil.isEmptyOrNull(value)) {
            return value;
         }

         try {
            Thread.sleep(5000L);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
         }
      }

      return null;
   }

   /**
    * Reads the server certificate PEM from guest key "hbr.hbrsrv-cert" and turns its absence into
    * an HmsRuntimeFault.
    */
   public static String retrieveCertificatePemFromVm(VirtualMachine hbrVm, VcServerView adminView) {
      String pem = retrieveGuestInfoValueFromVm(hbrVm, "hbr.hbrsrv-cert", adminView);
      if (pem != null) {
         return pem;
      } else {
         throw new HmsRuntimeFault("Unable to autodetect the VR Server's Certificate");
      }
   }

   /**
    * Collects candidate addresses, the primary guest IP first and then every NIC address, into an
    * insertion-ordered set that also drops duplicates. It returns the first one that parses and is
    * neither multicast nor link-local, or null when none is left.
    */
   private static String getFirstValidIpAddress(VirtualMachine vm, VcServerView adminView) {
      Set<String> availableAddresses = new LinkedHashSet<>();
      Set<String> validAddresses = new LinkedHashSet<>();
      GuestInfo guestInfo = vm.getGuest();
      if (!StringUtil.isEmptyOrNull(guestInfo.getIpAddress())) {
         availableAddresses.add(guestInfo.getIpAddress());
      }

      if (guestInfo.getNet() != null) {
         GuestInfo.NicInfo[] nics = guestInfo.getNet();
         int nicCount = nics.length;

         for(int nicIndex = 0; nicIndex < nicCount; ++nicIndex) {
            GuestInfo.NicInfo nicInfo = nics[nicIndex];
            IpConfigInfo ipConfig = nicInfo.getIpConfig();
            if (ipConfig != null) {
               IpConfigInfo.IpAddress[] ipAddresses = ipConfig.getIpAddress();
               if (ipAddresses != null) {
                  int addressCount = ipAddresses.length;

                  for(int addressIndex = 0; addressIndex < addressCount; ++addressIndex) {
                     IpConfigInfo.IpAddress ipAddress = ipAddresses[addressIndex];
                     availableAddresses.add(ipAddress.getIpAddress());
                  }
               }
            }
         }
      }

      Iterator<String> addressIterator = availableAddresses.iterator();

      while(addressIterator.hasNext()) {
         String availableAddress = addressIterator.next();

         try {
            // InetAddress.getByName parses IP literals directly; any other string is resolved as a
            // host name, and failures are only traced.
            InetAddress inetAddress = InetAddress.getByName(availableAddress);
            if (!inetAddress.isMulticastAddress() && !inetAddress.isLinkLocalAddress()) {
               validAddresses.add(InetUtil.stripBrackets(availableAddress));
            }
         } catch (UnknownHostException e) {
            log.trace("Failed to parse/resolve VR server address '" + availableAddress + "'.", e);
         }
      }

      if (validAddresses.isEmpty()) {
         return null;
      } else {
         return validAddresses.iterator().next();
      }
   }

   /**
    * Reads the management IP from guest key "hbr.ip-for-hms". A missing value is a fault, a
    * specific address is returned with brackets stripped, and "*" falls back to the first usable
    * guest address or a fault when there is none.
    */
   public static String retrieveManagementIpFromVm(VirtualMachine hbrVm, VcServerView adminView) {
      String managementIp = retrieveGuestInfoValueFromVm(hbrVm, "hbr.ip-for-hms", adminView);
      if (managementIp == null) {
         throw new HmsRuntimeFault("Unable to retrieve the VR Server's management IP address setting from guest info channel");
      } else if (!"*".equals(managementIp)) {
         return InetUtil.stripBrackets(managementIp);
      } else {
         managementIp = getFirstValidIpAddress(hbrVm, adminView);
         if (managementIp != null) {
            return managementIp;
         } else {
            throw new HmsRuntimeFault("Unable to retrieve the VR Server's management IP address");
         }
      }
   }

   public static String toHbrManagementUri(String managementIp) {
      // A colon means an IPv6 address, which needs brackets in the URI
      return managementIp.indexOf(58) != -1 ? MessageFormat.format("https://[{0}]:8123", managementIp) : MessageFormat.format("https://{0}:8123", managementIp);
   }

   @Transactional
   public void setName(String newName, Future<Void> f) {
      String lockToken = null;

      try {
         // Validation runs before locking, so an empty name fails without taking the lock, and the
         // finally block then passes a null token.
         if (StringUtil.isEmptyOrNull(newName)) {
            throw new InvalidArgument("newName");
         }

         lockToken = this.lock();
         // The entity is reloaded under the lock so the rename starts from the latest persisted
         // state.
         this.load(this.hbrServerRepository);
         this.entity.setHbrServerName(newName);
         this.persist(this.hbrServerRepository);
         f.set();
      } catch (Exception e) {
         f.setException(FaultFactory.unpackFault(e));
      } finally {
         this.lockManager.release(lockToken);
      }

   }

   /**
    * Lazily finds the lock key with double-checked locking on this instance: the first caller
    * loads the entity and stores the server's UUID, and later callers skip the load. It returns
    * the token that must later be passed to lockManager.release.
    */
   private String lock() {
      if (this.uuid == null) {
         synchronized(this) {
            if (this.uuid == null) {
               this.loadHbrServerTx();
               this.uuid = this.entity.getServer().getUuidAsString();
            }
         }
      }

      return this.lockManager.lock(this.uuid);
   }

   public com.vmware.hms.net.HbrServer getHbrServer() throws InterruptedException, ExecutionException {
      // Looks the server up in the registry by the entity's UUID, so the entity must already be
      // loaded.
      return this.serverRegistry.getHbrServer(this.entity.getUuid());
   }

   /**
    * Returns the server's VM moId, or null for servers without a VM. System sessions always pass,
    * while other sessions get InternallyManagedHbrFault for the embedded server, so users cannot
    * repair or unregister it.
    */
   public String checkInternallyManaged() throws InternallyManagedHbrFault {
      this.load();
      if (ThreadLocalStorage.getSession() instanceof SystemSession) {
         return this.entity.getVmMoId();
      } else if (this.embeddedHbrHelper.isEmbeddedHbr(this.entity.getUuid())) {
         InternallyManagedHbrFault fault = new InternallyManagedHbrFault();
         fault.setName(this.entity.getServerName());
         fault.setUuid(this.entity.getUuid().toString());
         fault.setAddress(this.entity.getServerAddress());
         fault.setPort(this.entity.getServerPort());
         fault.setMessage("An attempt to repair or unregister an internally managed VR Server");
         throw fault;
      } else {
         return this.entity.getVmMoId();
      }
   }

   public void unregister(int startProgress, int endProgress, Long hbrServerAggregateVersion, HmsTask task) throws ConnectionFault, HbrUnregistrationFault {
      try {
         // Issues recorded for this server are removed only after the registry unregisters it; if
         // unregistration throws, they remain.
         this.serverRegistry.unregisterHbrServer(this.entity.getUuid(), startProgress, endProgress, hbrServerAggregateVersion, task);
         this.removeAllIssues();
      } catch (ExecutionException | InterruptedException e) {
         ConnectionFault fault = new ConnectionFault();
         fault.setFaultCause(FaultFactory.unpackFault(e));
         fault.setAddress(this.entity.getServerAddress());
         fault.setPort(this.entity.getServerPort());
         fault.setMessage("Cannot unregister VR Server: " + e.getMessage());
         fault.setOriginalMessage(e.getMessage());
         throw fault;
      }
   }

   /**
    * Copies network counters field by field; the remote startCollect becomes collectionStartTime.
    */
   public static final NetworkStats adaptNetworkStats(com.vmware.vim.binding.hbr.replica.NetworkStats stats) {
      NetworkStats result = new NetworkStats();
      result.setErrors(stats.getErrors());
      result.setInbound(stats.getInbound());
      result.setInboundTp(stats.getInboundTp());
      result.setOutbound(stats.getOutbound());
      result.setOutboundTp(stats.getOutboundTp());
      result.setCollectionStartTime(stats.getStartCollect());
      return result;
   }

   /**
    * Converts the group counters, adapting both the completed and in-progress LWD and NFC network
    * stats through adaptNetworkStats.
    */
   public static final GroupStats adaptGroupStats(com.vmware.vim.binding.hbr.replica.GroupStats stats) {
      GroupStats result = new GroupStats();
      result.setCollectionStartTime(stats.getStartCounterCollect());
      result.setGroupErrorCount(stats.getGroupErrorCount());
      result.setImagesCreatedCount(stats.getImagesCreatedCount());
      result.setInstancesAbortedCount(stats.getInstancesAbortedCount());
      result.setInstancesCompletedCount(stats.getInstancesCompletedCount());
      result.setLwd(adaptNetworkStats(stats.getLwd()));
      result.setLwdInProgress(adaptNetworkStats(stats.getLwdInProgress()));
      result.setNfc(adaptNetworkStats(stats.getNfc()));
      result.setNfcInProgress(adaptNetworkStats(stats.getNfcInProgress()));
      result.setNumDisksConfigured(stats.getNumDisksConfigured());
      return result;
   }

   /**
    * Only VM-based servers take part. When the HMS thumbprint stored in the VM's guest info
    * differs from this service's, the new value is written and the server is asked over its
    * session manager to re-read its guest-info keys. If that request fails, the old value is
    * written back so the next repair sees the mismatch again and retries.
    */
   private void registerNewHmsThumbprintIfNeeded(String hbrThumbprint) throws NotInitializedException, InterruptedException, ExecutionException {
      if (this.entity.getVmMoId() != null) {
         VcServer localVcServer = this.serverRegistry.getLocalVcServer();
         VcServerView localVcView = localVcServer.getVcUserView();
         VirtualMachine hbrVm = (VirtualMachine)localVcView.createStub(VirtualMachine.class, new MoRef(VirtualMachine.class, this.entity.getVmMoId()));
         VimGuestInfoChannel backDoor = new VimGuestInfoChannel(hbrVm, localVcView.getConnectionContext().getVmomiClient());
         String knownHmsThumbprint = backDoor.receive("hbr.hms-thumbprint");
         if (!StringUtil.equalStrings(knownHmsThumbprint, this.hmsThumbprint)) {
            backDoor.send("hbr.hms-thumbprint", this.hmsThumbprint);

            try {
               HttpConfiguration httpConfig = HttpConfigurationFactory.Factory.createHttpConfiguration();
               httpConfig.setMaxConnections(2);
               // The client trusts only the thumbprint just installed for the server, so this step
               // also confirms the new certificate.
               httpConfig.setThumbprintVerifier(new SingleThumbprintVerifier(this.entity.getServerAddress(), hbrThumbprint));
               HbrSoapStubAdapterFactory stubFactory = new HbrSoapStubAdapterFactory(this.entity.getServerAddress(), this.entity.getServerPath(), this.entity.getServerPort(), true, this.vlsiClientExecutor, httpConfig, this.entity.getHostId());
               Client hbrClientNoLogin = stubFactory.createAdapter();

               try {
                  ManagedObjectReference sessionManagerMoRef = new MoRef(SessionManager.class, "HbrSessionManager");
                  SessionManager sessionManager = (SessionManager)hbrClientNoLogin.createStub(SessionManager.class, sessionManagerMoRef);
                  sessionManager.readGuestInfoKeys();
               } finally {
                  // The client is shut down whether or not the re-read succeeds.
                  hbrClientNoLogin.shutdown();
               }
            } catch (Exception readGuestInfoKeysError) {
               log.error("Failed to re-read guest info keys in VR server " + this.entity.getServerAddress() + " (VM " + this.entity.getVmMoId() + ") to pick up new VRMS thumbprint." + " Reverting guest info to enable further attempts.", readGuestInfoKeysError);

               try {
                  backDoor.send("hbr.hms-thumbprint", knownHmsThumbprint);
               } catch (Exception revertGuestInfoError) {
                  log.error("Failed to revert guest info to old VRMS thumbprint.", revertGuestInfoError);
               }

               // Wrapping in ExecutionException sends the failure to the repair task's generic
               // handler, failing the repair after the first persist.
               throw new ExecutionException(readGuestInfoKeysError);
            }
         }

      }
   }

   @Transactional(
      readOnly = true
   )
   public void getUserTags(Future<String[]> f) {
      try {
         this.load(this.hbrServerRepository);
         List<String> result = new ArrayList<>(this.entity.getServerTags());
         f.set(result.toArray(new String[0]));
      } catch (Exception e) {
         log.error("Cannot retrieve VR server " + this._getRef() + "'s tags", e);
         f.setException(e);
      }

   }

   /**
    * Blocking form built on a SynchronousFuture. Interruption and execution failures are both
    * logged and rethrown as SystemError naming the server.
    */
   public String[] getUserTags() {
      Future<String[]> result = new SynchronousFuture<>();

      try {
         this.getUserTags(result);
         return (String[])result.get();
      } catch (InterruptedException e) {
         log.error("Exception while processing getUserTags for hbr server " + this.entity.getHbrServerName(), e);
         throw new SystemError("Exception while processing getUserTags for hbr server " + this.entity.getHbrServerName() + ". See server logs for details.");
      } catch (ExecutionException e) {
         log.error("Exception while processing getUserTags for hbr server " + this.entity.getHbrServerName(), e);
         throw new SystemError("Exception while processing getUserTags for hbr server " + this.entity.getHbrServerName() + ". See server logs for details.");
      }
   }

   @Transactional
   public void enableOrDisableNewReplications(boolean enabled, Future<Void> f) {
      try {
         this.load(this.hbrServerRepository);
         this.entity.setUserDecommission(!enabled);
         this.hbrServerRepository.update(this.entity);
         f.set();
      } catch (Exception e) {
         log.error("Error while " + (enabled ? "enabling" : "disabling") + " HBR " + this._getRef(), e);
         f.setException(e);
      }

   }

   @Transactional
   private void removeAllIssues() {
      this.issueRepository.removeAllForObject(this._getRef().getValue());
   }
}
