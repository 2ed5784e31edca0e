/*
 * Exposes one paired remote site as a managed object whose state lives in the inherited entity
 * field, an HmsServerEntity persisted through HmsServerRepository. Reads and edits of that entity
 * are bracketed by lock() and lockManager.release, keyed on a site UUID that lock() loads once and
 * caches. Connection work goes through the server registry: start and stop drive the registry's VC
 * and HMS server objects, and breakPairing first asks the remote SiteManager to drop its side.
 * updateSite runs updateSiteWithTask as a managed task that re-points the entity at new
 * lookup-service parameters, reconnects and waits for the peer. Capability queries combine remote
 * capabilities, cached per site UUID, with per-VM capabilities from the VC gateway.
 */
package com.vmware.hms.remote;

import com.vmware.hms.HmsRuntimeException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.app.event.PeerSiteUpdatedEvent;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.eventlog.repository.OutgoingEventLogRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.capabilities.CapabilitiesCache;
import com.vmware.hms.replication.capabilities.CapabilityContext;
import com.vmware.hms.replication.capabilities.ReplicationCapabilitiesResolver;
import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.HmsPlatformService;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.jvsl.sessions.net.Protocol;
import com.vmware.jvsl.sessions.net.ServerNotRegistered;
import com.vmware.jvsl.sessions.net.ThumbprintCache;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.remote.fault.AlreadyPairedSiteNameFault;
import com.vmware.vim.binding.hms.remote.fault.HmsConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.hms.remote.fault.ModifySelfPairFault;
import com.vmware.vim.binding.hms.remote.fault.PeerTimedout;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.hms.remote.fault.WrongHmsServerFault;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;

@Configurable(preConstruction = true)
public class HmsServerImpl extends HmsServerInt implements HmsServer {
	/**
	 * The category ends with the managed object value from _getRef(), so log lines from different
	 * sites can be told apart.
	 */
	private final Logger log = LoggerFactory.getLogger("hms.remote.HmsServer."
			+ _getRef().getValue());

	private static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";

	@Autowired
	private ServerRegistryHms serverRegistry;

	@Autowired
	private LocksManager lockManager;

	@Autowired
	private HmsTaskManager taskManager;

	@Autowired
	private OutgoingEventLogRepository outgoingEventLogRepository;

	@Autowired
	private PrimaryGroupRepository primaryGroupRepository;

	@Autowired
	private SecondaryGroupRepository secondaryGroupRepository;

	// Replication capabilities
	@Autowired
	private VmodlCapabilitiesAdapter vmodlCapsAdapter;

	@Autowired
	private ReplicationCapabilitiesResolver capsResolver;

	@Autowired
	private CapabilitiesCache capsCache;
	
	@Autowired
	private ThumbprintCache thumbprintCache;

	@Autowired
	@Qualifier("hmsThumbprint")
	private String localThumbprint;

	@Autowired
	private HmsServerRepository hmsServerRepository;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
	
	/**
	 * Cached site UUID string used as the lock key; volatile so the double-checked load in lock()
	 * publishes it to other threads. The pairing constructor sets it directly; otherwise it stays
	 * null until the first lock() or VM capability query.
	 */
	private volatile String uuid;

	/**
	 * This server's own configured UUID, compared with a site UUID to tell CapabilityContext
	 * whether that site is the local one.
	 */
	@Value("${hms-server-uuid}")
	private String thisHmsUuid;

	/**
	 * Records the managed object id on the entity as its MoValue; uuid stays null until lock()
	 * loads it.
	 */
	public HmsServerImpl(String id) throws NotInitializedException {
		super(id);
		entity.setMoValue(id);
	}

	/**
	 * Wraps an existing entity without changing it; uuid is filled in lazily by lock().
	 */
	public HmsServerImpl(HmsServerEntity state) throws NotInitializedException {
		super(state);
	}

	/**
	 * Builds a new pairing from a located peer, copying the peer lookup service's address, port,
	 * path and thumbprint and its site name into the entity. peerHmsUuid must be non-null, since
	 * toString is called on it.
	 */
	public HmsServerImpl(String id, PeerLocator peer, String peerVcUuid,
			UUID peerHmsUuid) {
		super(id);

		// create the entity
		entity.setMoValue(id);
		entity.setProtocol(Protocol.HTTPS);
		entity.setServerAddress(peer.getLsAddress());
		entity.setServerPort(peer.getLsPort());
		entity.getServer().setPath(peer.getLsPath());
		entity.setCertificateThumbprint(peer.getLsThumbprint());
		entity.setServerName(peer.getSitename());

		// the site is identified by the peer's HMS UUID
		entity.setUuid(peerHmsUuid);
		uuid = peerHmsUuid.toString();
		// start right after the highest outgoing event log sequence number
		Long sn = this.outgoingEventLogRepository
				.findMaxEventLogSequenceNumber(true);
		entity.setInitialOutgoingEventLogSequenceNumber(sn == null ? null
				: (sn + 1));

		entity.setPairedVcUuid(peerVcUuid);
	}

	public String getSiteName() {
		// The read happens under the per-site lock, and release in finally runs even if the read
		// throws.
		String token = lock();
		try {
			return entity.getServerName();
		} finally {
			lockManager.release(token);
		}
	}

	/**
	 * Reads the entity directly, without taking the site lock that getSiteName takes.
	 */
	public UUID getSiteUuid() {
		return entity.getUuid();
	}

	/**
	 * Unless singleSided, asks the remote site to break its side of the
	 * pairing and waits for that task; then stops the local connection.
	 */
	public void breakPairing(boolean singleSided) throws Exception {
		// For a two-sided break the remote must be told which of its pairings to drop: this site's
		// id there is the HMS_SERVER prefix followed by this site's UUID.
		if (!singleSided) {
			String thisServerMoIdInRemoteHms = IdGenerator.ManagedObjectIdType.HMS_SERVER
					.getPrefix()
					+ serverRegistry.getThisServer().getSiteUuid().toString();
			ManagedObjectReference thisServerInRemoteHms = new MoRef(
					HmsServer.class, thisServerMoIdInRemoteHms);

			HmsServerView view = (HmsServerView) getHmsServer().getAdminView();
			SessionManager sessionManager = (SessionManager) view.createStub(
					SessionManager.class, ((HmsConnectionContext) view
							.getConnectionContext()).getSic()
							.getSessionManager());
			// Session health is checked before calling the remote SiteManager, through stubs bound
			// to the admin view's connection context.
			sessionManager.checkCurrentSessionHealth();

			SiteManager remoteSiteManager = (SiteManager) view.createStub(
					SiteManager.class, ((HmsConnectionContext) view
							.getConnectionContext()).getSic()
							.getSiteManager());
			ManagedObjectReference taskRef = remoteSiteManager.breakPairing(
					thisServerInRemoteHms, true);
			TaskInfo taskResult = null;
			// NotAuthenticated, whether thrown directly or as the fault cause of a MethodFault, is
			// only logged as a warning. taskResult then stays null, so the error check is skipped
			// and the local connection is still stopped. Any other failure is rethrown and stop()
			// is never reached.
			try {
				taskResult = VimTaskMonitor.waitForTask((Task) view.createStub(
						Task.class, taskRef));
			} catch (Exception e) {
				if (!(e instanceof NotAuthenticated)
						&& (!(e instanceof MethodFault) || !(((MethodFault) e)
								.getFaultCause() instanceof NotAuthenticated))) {
					log.error("Failed to wait for task '" + taskRef.getValue()
							+ "'", e);
					throw e;
				} else {
					log.warn("Connection to remote site is not authenticated.");
				}
			}

			// A remote task that ended in error becomes a SitePairingFault. The task's own fault
			// is rethrown if it already is one; otherwise a new fault carries the task's message,
			// or a default text, with this site's address, port, name and UUID.
			if (null != taskResult
					&& TaskInfo.State.error == taskResult.getState()) {
				Exception taskError = taskResult.getError();
				if (taskError != null && taskError instanceof SitePairingFault) {
					throw (SitePairingFault) taskError;
				}
				String msg = (taskError == null) ? "Remote break failure"
						: taskError.getMessage();
				throw new SitePairingFault(msg, entity.getServer()
						.getAddress(), entity.getServer().getPort().intValue(),
						entity.getServerName(), entity.getUuid().toString());
			}
		}
		// Reached for single-sided breaks and after a remote break that succeeded or was
		// unauthenticated.
		stop();
	}

	@Override
	public synchronized void start() throws Exception {
		try {
			com.vmware.hms.net.HmsServer hmsServer = getHmsServer();
			VcServer vcServer = getVcServer();
			vcServer.start();
			hmsServer.start();
		} catch (Exception e) {
			Exceptions.logAsErrorAndThrow(log,
					"Unable to start HMS server instance " + entity.getUuid(),
					e);
		}
	}

	@Override
	public synchronized void stop() throws Exception {
		try {
			com.vmware.hms.net.HmsServer hmsServer = null;
			try {
				hmsServer = getHmsServer();
			} catch (Exception e) {
				log.warn("Failed to load HMS server instance "
						+ entity.getUuid() + " from server registry", e);
			}
			if (hmsServer != null) {
				hmsServer.stop();
			}
		} catch (Exception e) {
			Exceptions.logAsErrorAndThrow(log,
					"Unable to stop HMS server instance " + entity.getUuid(), e);
		}
	}

	public void enable() {
		// Sets the flag on the in-memory entity under the site lock; this method does not merge it
		// into the repository.
		String token = lock();
		try {
			entity.setEnabled(true);
		} finally {
			lockManager.release(token);
		}
	}

	@Override
	public boolean isEnabled() {
		String token = lock();
		try {
			return entity.isEnabled();
		} finally {
			lockManager.release(token);
		}
	}

	@Override
	public boolean isPaired() {
		// Returns true for every instance, whatever the entity's enabled or connection state.
		return true;
	}

	public static String getConfigurationUrl(String hmsServerAddress) {
		try {
			return new URL("http", hmsServerAddress, "/").toString();
		} catch (MalformedURLException e) {
			throw FaultFactory
					.newHmsRuntimeFault(
							"Failed to prepare configuration url for VRMS at "
									+ hmsServerAddress, e);
		}
	}

	public void getInfo(final Future<HmsServer.Info> f) {
		try {
			// Reads a fresh row from the repository rather than using the in-memory entity; this
			// local variable shadows the field.
			HmsServerEntity entity = getServerEntity();
			HmsServer.Info result = new HmsServer.Info();

			result.name = entity.getServerName();
			result.uuid = entity.getUuid().toString();
			result.setPairedVcSiteName(entity.getPairedVcSiteName());
			result.setEnabled(entity.isEnabled());

			// Connection params are always ForeignSiteParams here, and a null thumbprint is passed
			// on as null rather than converted to a string.
			ConnectionParams params;
			ForeignSiteParams fparams = new ForeignSiteParams();
			fparams.setUri(entity.getUri().toString());
			fparams.setThumbprint(entity.getThumbprint() == null ? null
					: entity.getThumbprint().toString());
			fparams.setVcUuid(entity.getPairedVcUuid());
			params = fparams;

			result.setConfigurationUrl(null);

			result.setConnectionParams(params);

			UUID hmsUuid = entity.getUuid();
			// Connected reflects the registry's live state for the site UUID, not anything
			// persisted.
			result.setConnected(serverRegistry.isHmsConnected(hmsUuid));
			f.set(result);
		} catch (Exception e) {
			log.error(
					"Cannot obtain info for HMS server "
							+ _getRef().getValue(), e);
			InvalidState fault = new InvalidState();
			fault.setFaultCause(FaultFactory.unpackFault(e));
			f.setException(fault);
		}
	}

	@Transactional(readOnly = true)
	private HmsServerEntity getServerEntity() {
		// Looks up the row by this object's managed object value.
		return hmsServerRepository.find(_getRef().getValue());
	}

	protected void fixPairedVcUuid(String lsUri, String lsThumbprint) {
		// Acts only when the stored paired VC UUID is null or equals ZERO_UUID. It then asks the
		// lookup service at lsUri for the HMS registered under this site's UUID and stores that
		// service's VC UUID on the entity. A set value is left as it is.
		if (entity.getPairedVcUuid() == null
				|| entity.getPairedVcUuid().equals(ZERO_UUID)) {
			log
					.warn("The peer's VC UUID is unset, attempting to search for it in the foreign LS...");
			HmsLookupService ls = HmsLookupServiceFactory.getLookupService(
					lsUri, lsThumbprint);
			HmsPlatformService hmsSvc = ls.findHmsByUuid(entity.getUuid()
					.toString());
			entity.setPairedVcUuid(hmsSvc.getVcUuid());
		}
	}

	public void updateSiteWithTask(final ForeignSiteParams peerSite,
			HmsTask t) throws URISyntaxException, SitePairingFault,
			NumberFormatException, NotInitializedException,
			InterruptedException, ExecutionException,
			AlreadyPairedSiteNameFault, HmsConnectionFault {

		// The task moves to running first and to success only at the very end; an exception leaves
		// its final state to the caller's task handling.
		t.setStateRunning();

		String lockToken = lock();
		try {
			// Reloading first makes the self-pair, UUID and name checks see the persisted state.
			// Because those checks run before any field changes, a wrong or duplicate peer leaves
			// the entity untouched.
			reload();

			checkSelfPairOperation();
			fixPairedVcUuid(peerSite.getUri(), peerSite.getThumbprint()); // TODO:
			// rollback
			// in
			// case
			// of
			// a
			// HmsConnectionFault

			PeerLocator peer = new PeerLocator(peerSite.getUri(), peerSite
					.getThumbprint(), entity.getPairedVcUuid());

			// Progress is reported as 40 once the peer has been located.
			t.updateProgress(40);

			// The peer must report the same HMS UUID the entity already holds; a different one
			// means the parameters point at another site. UUID.fromString throws on a malformed
			// string.
			UUID peerHmsUuid = UUID.fromString(peer.getPeerHmsSvc()
					.getHmsUuid());
			checkRemoteUuid(peer.getExtUri(), peer.getSitename(), peerHmsUuid,
					entity.getUuid());
			checkRemoteName(peer.getSitename());
			entity.setProtocol(Protocol.HTTPS);
			entity.setServerAddress(peer.getLsAddress());
			entity.setServerPort(peer.getLsPort());
			entity.setServerName(peer.getSitename());
			// The thumbprint is taken from the caller's parameters, not from the PeerLocator.
			entity.setCertificateThumbprint(CertificateThumbprint
					.fromString(peerSite.getThumbprint()));
			entity.getServer().setPath(peer.getLsPath());

			entity.setProxyUrl(null);
			// merge returns the repository's updated entity, which replaces the field so later
			// edits apply to that copy.
			entity = merge();

			// The cached remote capabilities and the registry entry for this UUID are both
			// dropped, so neither outlives the change of address.
			capsCache.setRemoteCapabilities(entity.getUuid().toString(), null);
			serverRegistry.unregisterSite(entity.getUuid());

			com.vmware.hms.net.HmsServer server = serverRegistry.getHmsServer(entity.getUuid());
			// A null connection context means the new parameters gave no session;
			// HmsConnectionFault carries the registry server's address and port. By this point the
			// new parameters are already merged.
			if (((HmsServerView) server.getAdminView()).getConnectionContext() == null) {
				String msg1 = "Problem connecting to the remote HMS service with UUID: "
						+ entity.getUuid();
				log.error(msg1);
				throw new HmsConnectionFault(msg1, server.getAddress(), server
						.getPort());
			}

			// The remote VC site name comes from the new session and is merged as a second write.
			String remoteVcSiteName = ((HmsConnectionContext) ((HmsServerView) server
					.getAdminView()).getConnectionContext()).getSic()
					.getVcSiteName();
			entity.setPairedVcSiteName(remoteVcSiteName);
			entity = merge();
		} finally {
			lockManager.release(lockToken);
		}

        // The event is published only after the lock is released and both merges have succeeded.
        applicationEventPublisher.publishEvent(new PeerSiteUpdatedEvent(entity.getUuid().toString()));

		// If the registry reports that the peer did not connect in time, PeerTimedout is thrown
		// and the task is not marked successful.
		if (!serverRegistry.waitPeerConnect(entity.getUuid())) {
			throw new PeerTimedout(
					"Timeout while waiting for connection to peer", entity
							.getServerAddress(), entity.getServerPort(), entity
							.getServerName(), entity.getUuid().toString(), _getRef());
		}
		t.setStateSuccess();
	}

	@Transactional(readOnly = true)
	private void reload() {
		// Replaces the in-memory entity with the repository's copy through the inherited load.
		load(hmsServerRepository);
	}

	@Transactional(rollbackFor = { Exception.class })
	private HmsServerEntity merge() {
		// Callers must assign the result back to entity, as updateSiteWithTask does.
		return hmsServerRepository.update(entity);
	}

	private void checkSelfPairOperation() throws ModifySelfPairFault {
		// Rejects any change to a pairing whose server UUID equals this site's own UUID. The fault
		// reports the entity's name, UUID, address and port.
		if (serverRegistry.getThisServer().getSiteUuid().equals(
				entity.getServer().getUuid())) {
			String msg = "Modifying VRMS self-pairing is not allowed.";
			log.error(msg);
			ModifySelfPairFault fault = new ModifySelfPairFault();
			fault.setMessage(msg);
			fault.setName(entity.getServerName());
			fault.setUuid(entity.getServer().getUuid().toString());
			fault.setAddress(entity.getServerAddress());
			fault.setPort(entity.getServerPort());
			throw fault;
		}
	}

	private void checkRemoteUuid(ExtURI uri, String newName, UUID newUuid,
			UUID oldUuid) throws WrongHmsServerFault {
		// On a mismatch the message names the peer URI's host and port and the proxy's host and
		// port. The fault's name and UUID are the local site's, its address and port are the
		// proxy's, and it carries both the remote and expected UUIDs.
		if (!oldUuid.equals(newUuid)) {
			String msg1 = String
					.format(
							"Trying to repair connection to the wrong remote HMS '%1$s:%2$s' at VC proxy '%3$s:%4$s' ",
							uri.getUri().getHost(), uri.getUri().getPort(), uri
									.getProxy().getHost(), uri.getProxy()
									.getPort());
			String msg2 = String.format(
					"with name '%1$s' and uuid '%2$s'. Expected uuid is '%3$s'.",
					newName, newUuid, oldUuid);
			log.error(msg1 + msg2);
			LocalSite localSite = serverRegistry.getThisServer();
			WrongHmsServerFault fault = new WrongHmsServerFault();
			fault.setMessage(msg1 + msg2);
			fault.setName(localSite.getName());
			fault.setUuid(localSite.getSiteUuid().toString());
			fault.setAddress(uri.getProxy().getHost());
			fault.setPort(uri.getProxy().getPort());
			fault.setRemoteName(newName);
			fault.setRemoteUuid(newUuid.toString());
			fault.setExpectedRemoteUuid(oldUuid.toString());
			throw fault;
		}
	}

	@Transactional(readOnly = true)
	private HmsServerEntity findByName(final String name) {
		return hmsServerRepository.findByName(name);
	}

	private void checkRemoteName(String remoteName)
			throws InterruptedException, ExecutionException,
			AlreadyPairedSiteNameFault {
		// Keeping the current name skips the lookup. A new name fails if another row already has
		// it: renaming siteA to siteB throws AlreadyPairedSiteNameFault when a row named siteB
		// exists, and the fault points at that row's managed object.
		if (!remoteName.equals(entity.getServerName())) {
			HmsServerEntity site = findByName(remoteName);
			if (site != null) {
				String msg = String
						.format(
								"This vRMS is already paired with remote vRMS with name '%1$s'.",
								remoteName);
				log.error(msg);
				ManagedObjectReference siteRef = new MoRef(HmsServer.class,
						site.getMoValue());
				AlreadyPairedSiteNameFault fault = new AlreadyPairedSiteNameFault();
				fault.setMessage(msg);
				fault.setName(remoteName);
				fault.setSite(siteRef);
				throw fault;
			}
		}
	}

	private void resetConnection(com.vmware.hms.net.HmsServer newHmsServer) {
		serverRegistry.resetSite(getSiteUuid(), newHmsServer);
	}

	public VcServer getVcServer() throws HmsServerNotRegistered,
			NumberFormatException, NotInitializedException,
			InterruptedException, ExecutionException {
		// The registry's ServerNotRegistered becomes an HmsServerNotRegistered that keeps the
		// original stack trace and is logged and thrown through Exceptions.logAsErrorAndThrow.
		UUID uuid = entity.getUuid();
		VcServer result = null;
		try {
			result = serverRegistry.getVcServer(uuid);
		} catch (ServerNotRegistered e) {
			String msg = "VC server with UUID=" + uuid + " not registered";
			HmsServerNotRegistered notRegistered = new HmsServerNotRegistered();
			notRegistered.setMessage(msg);
			notRegistered.setAddress("unknown");
			notRegistered.setPort(-2);
			notRegistered.setStackTrace(e.getStackTrace());
			Exceptions.logAsErrorAndThrow(log, msg, notRegistered);
		}
		return result;
	}

	public com.vmware.hms.net.HmsServer getHmsServer() throws HmsServerNotRegistered,
			NumberFormatException, NotInitializedException,
			InterruptedException, ExecutionException {
		// Unlike getVcServer, registry exceptions propagate unchanged.
		return serverRegistry.getHmsServer(entity.getUuid());
	}

	public boolean hasLiveGroups() {
		// Asks the primary and secondary group repositories whether live groups refer to this
		// site's managed object value.
		return Util.siteContainsLiveGroups(primaryGroupRepository,
				secondaryGroupRepository, entity.getMoValue());
	}

	protected String lock() {
		// Double-checked initialization: the first callers synchronize on this so the entity is
		// loaded once and its server UUID cached in the volatile field; later calls go straight to
		// locking. The returned token must be passed to lockManager.release, which every caller
		// does in finally.
		if (uuid == null) {
			synchronized (this) { // Load uuid from DB once
				if (uuid == null) {
					load(); // Load entity, hence uuid
					uuid = entity.getServer().getUuidAsString();
				}
			}
		}
		return lockManager.lock(uuid);
	}

	@Override
	public void getInfoInternal(Future<Info> f) {
		getInfo(f);
	}

	public void getServerInfo(final Future<RemoteServerInfo> serverInfoFuture) {
		// getInfo reports failures only through its future, so f.get() rethrows them here. They
		// escape as HmsRuntimeException instead of being set on serverInfoFuture.
		Future<Info> f = new SynchronousFuture<Info>();
		getInfo(f);
		try {
			Info info = f.get();
			serverInfoFuture.set(info);
		} catch (Exception e) {
			throw new HmsRuntimeException(e);
		}
	}

	public void getReplicationCapabilities(
			Future<ReplicationCapabilities> future) {
		// Any failure is set on the future rather than thrown.
		try {
			ReplicationCapabilities caps = getReplicationCapabilities();
			future.set(caps);
		} catch (Exception ex) {
			future.setException(ex);
		}
	}

	@Override
	public ReplicationCapabilities getReplicationCapabilities() {
		com.vmware.hms.replication.capabilities.ReplicationCapabilities pairingCaps = getPairingCapabilities();
		// Converts the computed pairing capabilities into the vmodl form.
		return vmodlCapsAdapter.adaptLocalCapabilities(pairingCaps);
	}

	@Override
	public com.vmware.hms.replication.capabilities.ReplicationCapabilities getPairingCapabilities() {
		try {
			// Reads the site UUID from a fresh row and marks the context local when it equals this
			// server's configured UUID, then lets the resolver combine the remote site's
			// capabilities with it. Any failure is logged and rethrown as HmsRuntimeFault with the
			// unpacked cause.
			String siteUuid = getServerEntity().getUuid().toString();
			CapabilityContext ctx = new CapabilityContext(siteUuid, thisHmsUuid.equals(siteUuid));
			com.vmware.hms.replication.capabilities.ReplicationCapabilities remoteCaps = getRemoteSiteCapabilities();
			return capsResolver.getPairCapabilities(remoteCaps, ctx);
		} catch (Exception e) {
			String message = "Failed to compute capabilities of pairing with UUID '"
					+ entity.getUuid() + "'.";
			log.error(message, e);
			HmsRuntimeFault fault = new HmsRuntimeFault();
			fault.setFaultCause(FaultFactory.unpackFault(e));
			fault.setMessage(message);
			throw fault;
		}
	}

	public void getVmReplicationCapabilities(ManagedObjectReference vms[],
			Future<ReplicationCapabilitiesKeyedValue[]> future) {
		try {
			ReplicationCapabilitiesKeyedValue[] result = getVmReplicationCapabilities(vms);
			future.set(result);
		} catch (Exception e) {
			// The unpacked fault, not the raw exception, is set on the future.
			log.error("Failed to retrieve replication capabilities: " + e, e);
			future.setException(FaultFactory.unpackFault(e));
		}
	}

	public VmReplicationCapabilitiesOrFault getVmReplicationCapabilities(ManagedObjectReference vm) {
		// Wraps the single VM in an array and picks its entry by the VM's managed object value.
		return getVmsReplicationCapabilities(new ManagedObjectReference[]{vm}).get(vm.getValue());
	}

	public Map<String, VmReplicationCapabilitiesOrFault> getVmsReplicationCapabilities(ManagedObjectReference[] vms) {

		// Get HBR capabilities
		VcGateway vcGateway = serverRegistry.getAdminVcGateway();
		Map<String, VmReplicationCapabilitiesOrFault> hbrVmsCapabilities = vcGateway.queryReplicationCapabilities(vms);

		// Get site pairing capabilities
		com.vmware.hms.replication.capabilities.ReplicationCapabilities pairingCapabilities = getPairingCapabilities();

        // Merge HBR and pairing capabilities
        if (uuid == null) {
            load();
            uuid = entity.getServer().getUuidAsString();
        }
        CapabilityContext ctx = new CapabilityContext(uuid, thisHmsUuid.equals(uuid));
        return capsResolver.mergeHbrVmsCapabilities(hbrVmsCapabilities, pairingCapabilities, ctx);
	}

	public ReplicationCapabilitiesKeyedValue[] getVmReplicationCapabilities(ManagedObjectReference[] vms) {

		// The merged per-VM map is adapted into keyed values ordered by the given VMs and logged
		// with the site UUID.
		ReplicationCapabilitiesKeyedValue[] result = vmodlCapsAdapter.adaptLocalCapabilities(vms, getVmsReplicationCapabilities(vms));
		log.info("Capabilities for site {} are the following: {}", getSiteUuid(), Arrays.toString(result));
		return result;
	}

	/* Helper methods */

	protected com.vmware.hms.replication.capabilities.ReplicationCapabilities getRemoteSiteCapabilities()
			throws HmsServerNotRegistered, NumberFormatException,
			NotInitializedException, InterruptedException, ExecutionException {
		// Reloads the entity, then serves remote capabilities from the cache keyed by site UUID.
		// On a miss it asks the remote ReplicaManager through the admin view, adapts the answer
		// and caches it. updateSiteWithTask clears this entry, so the first call after a parameter
		// change goes to the remote again.
		String siteUuid;
		String token = lock();
		try {
			load(); // refresh the site entity from DB
			siteUuid = entity.getServer().getUuid().toString();
		} finally {
			lockManager.release(token);
		}
		com.vmware.hms.replication.capabilities.ReplicationCapabilities caps = capsCache.getRemoteCapabilities(siteUuid);
		if (caps != null) {
			return caps;
		}
		HmsServerView view = (HmsServerView) getHmsServer().getAdminView();
		ReplicaManager rm = view.getReplicaManager();
		ReplicationCapabilities remoteCaps = rm.getReplicationCapabilities();
		caps = vmodlCapsAdapter.adaptForeignCapabilities(remoteCaps);
		capsCache.setRemoteCapabilities(siteUuid, caps);
		return caps;
	}

	public void updateSite(final ForeignSiteParams siteParams,
			Future<ManagedObjectReference> f) {
		// Wraps updateSiteWithTask in a TaskRunnable submitted to the task manager on the
		// hms-management executor, with f handed to the task builder. Any exception from the work
		// is converted through ExceptionHandler.getSitePairingFault.
		TaskRunnable updateSiteTask = new TaskRunnable() {
			@Override
			public void go() throws SitePairingFault {
				try {
					updateSiteWithTask(siteParams, task);
				} catch (Exception e) {
					throw ExceptionHandler.getSitePairingFault(e,
							serverRegistry);
				}
			}

			@Override
			protected String getTaskInfo() {
				// Extends the base task description with the requested URI, thumbprint and VC
				// UUID.
				return new StringBuilder(super.getTaskInfo()).append(
						"; uri: ").append(siteParams.getUri()).append(
						"; thumbprint: ").append(siteParams.getThumbprint())
						.append("; vcUuid: ").append(siteParams.getVcUuid())
						.toString();
			}
		};

		taskManager.runTaskBuilder(updateSiteTask).name("Set Connection Params")
				.typeId("RepairHmsTask").future(f).executorId(
						"hms-management").run();
	}
}
