/*
 * Authenticates HMS client sessions and keeps them alive until they are closed. A caller proves an
 * active session on the local VC or presents an SSO SAML token, and the resulting HmsUserSession
 * is registered in the shared sessions map. A session can then be extended to peer HMS servers, so
 * one client session carries remote sessions keyed by peer site UUID. Every login path first
 * submits an asynchronous sweep that closes idle sessions, using the idle timeout and TTL
 * configured in minutes. A one-minute request cache carries peer authentication specs from
 * remoteSetPeerAuthRequest to a single getAuthRequest call. Closing a session always stops its
 * cached server views before unregistering it.
 */
package com.vmware.hms.security.authentication;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.HmsServerInt;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.security.authorization.UserLoginEvent;
import com.vmware.hms.util.IdGenerator;
import com.vmware.jvsl.security.authentication.ServerViewLookup;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.vc.ServerViewImpl;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.Slf4jUtil;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.remote.fault.AdminConnectionNotAuthenticatedFault;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.RemoteException;
import com.vmware.vim.vmomi.client.exception.SslException;

import java.net.URI;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Lazy;

/**
 * This class is internal implementation of the client SessionManager.
 */
public class SessionManagerInternal
        implements  HmsUserSessionLookup,
                    ServerViewLookup,
                    ServerViewRegistry,
                    ApplicationEventPublisherAware,
                    ApplicationListener<RemoteSessionsCleanupEvent> {

    public final static String SPRING_IDENTIFIER = "hmsSessionManager";
    /**
     * With the default of 10, the eleventh concurrently active session makes login log the count
     * at WARN; up to ten sessions log it at TRACE.
     */
    public final static int DEFAULT_SESSION_COUNT_WARNING_THRESHOLD = 10;
    public static final Logger log = LoggerFactory.getLogger("jvsl.security.authentication.sm");

    /**
     * Runs the expired-session sweeps and the delayed peer cleanups, so logins and peer
     * notifications never wait for that work.
     */
    private final ExecutorService executor;

    final Locales locales;

    /**
     * Shared session store: its map holds the HmsUserSession objects and the server views cached
     * per session, and every registration, lookup and cleanup in this class goes through it.
     */
    @Autowired
    SessionManagerUtils.Sessions sessions;

    /**
     * Idle timeout in milliseconds, derived from minutes by setSessionTimeout; it stays 0 until
     * that setter runs, and with 0 any session whose last activity lies in the past counts as
     * expired.
     */
    private int sessionTimeoutMillis;
    /**
     * Hard limit in milliseconds, derived from minutes by setSessionTTLMins; it only matters for
     * expired sessions that still report running tasks.
     */
    private int sessionTTLMillis;
    private int sessionCountWarningThreshold = DEFAULT_SESSION_COUNT_WARNING_THRESHOLD;

    private final String serverGuid;

    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    protected SsoConfigFactory ssoFactory;

    /**
     * Both collaborators are injected lazily, so Spring hands in a proxy and resolves the real
     * bean on first use rather than when this bean is built.
     */
    @Lazy
    @Autowired
    private ServerRegistryHms serverRegistry;

    @Lazy
    @Autowired
    private SiteManagerInt siteManager;

    /**
     * Holds peer auth request specs under the Base64 SHA-256 of a session id;
     * remoteSetPeerAuthRequest writes entries and getAuthRequest removes them. An entry not
     * consumed within one minute of its last write is dropped, so a late getAuthRequest gets
     * NotFound.
     */
    private final Cache<String, SessionManager.PeerAuthRequestSpec> remoteLoginReqCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * Selects how login(PeerType, ...) extends a fresh SSO session; VC is the only case the switch
     * there handles.
     */
    public enum PeerType {
        VC
    }

    public SessionManagerInternal(String serverGuid, ExecutorService executor, Locales locales) throws NotInitializedException {
        // The constructor only stores its arguments; the injected fields are filled by Spring
        // after it returns, so nothing here may touch sessions or the registry.
        LogUtil.entering(log, serverGuid);

        this.serverGuid = serverGuid;
        this.executor = executor;
        this.locales = locales;

        log.debug("Initializing HMS SessionManager");

        LogUtil.exiting(log);
    }

    public String getServerGuid() {
        return serverGuid;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        // Called by Spring; login paths publish UserLoginEvent through this publisher and catch
        // any failure, so a missing publisher only produces a warning.
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public String getDefaultLocale() {
        LogUtil.entering(log);
        String res = locales.getDefaultLocale();
        LogUtil.exiting(log, res);
        return res;
    }

    /**
     * @return client hms sessions
     */
    public Collection<HmsUserSession> getSessions() {
        LogUtil.entering(log);

        // Returns whatever the sessions map hands back, expired sessions included, since no
        // sanitizing happens on this path.
        final Collection<HmsUserSession> result = sessions.map.getSessions();

        LogUtil.exiting(log, result);
        return result;
    }

    public Set<String> getSupportedLocaleList() {
        LogUtil.entering(log);
        Set<String> res = locales.getSupported();
        LogUtil.exiting(log, res);
        return res;
    }

    private String getVcSessionFullName(String vcSessionId) {
        // Asks the local VC for the session's user full name. Any failure, including a null admin
        // view or an unknown session id, is logged and yields the text N/A, so login never fails
        // on this lookup.
        String fullName;
        try {
            UserSession vcSession = sessions.getVcSession(getLocalVcAdminView(), vcSessionId);
            fullName = vcSession.fullName;
        } catch (Throwable e) {
            fullName = "N/A";
            log.warn("Could not get full name of the user logged in with VC Session "
                    + StringUtil.obfuscate(vcSessionId));
        }
        return fullName;
    }

    /**
     * Checks that the given VC session is active for the user on the local VC.
     * @param sessionId
     * @param userName
     * @throws InvalidLogin if the session is not active
     */
    public void remoteCheckSession(String sessionId, String userName) throws InvalidLogin {
        // Unlike login, this check does not call ensureConnected first and throws InvalidLogin
        // directly instead of wrapping it in CannotVerifyCredentialsFault.
        if (! sessions.isVcSessionActive(getLocalVcAdminView(), sessionId, userName)) {
            throw getInvalidLoginFault(userName, sessionId, getLocalVcUri());
        }
    }

    /**
     * Log in using site's hms privileged connection to VC
     * @param optionalLocale may be null; in that case default locale will be used
     * @return a authenticated user session.
     */
    public HmsUserSession loginSite(String optionalLocale, String peerHmsUuid) {

        // The sweep is only submitted to the executor, so it runs in parallel with this login and
        // may not have finished when the new session is registered.
        scheduleSessionsCleanup();

        final VcServerView adminView = getLocalVcAdminView();
        try {
            // A failed admin connection is converted to a runtime fault here, before any session
            // object is created.
            adminView.ensureConnected();
        } catch (Exception exception) {
            log.warn("Local Vc admin connection failed: ", exception);
            throw FaultFactory.convertToRuntimeFault(exception);
        }

        // The session is built for the VC admin account itself: the full name comes from the admin
        // connection's own session id, and the admin flag is fixed to true regardless of caller.
        HmsUserSession userSession = new UserSessionCreator().createHmsUserSession(
                getVcSessionFullName(adminView.getSessionId()), adminView.getUsername(), true,
                locales.convertToSupported(optionalLocale));
        // Recording the peer UUID is what lets schedulePeerSessionCleanup later find and close
        // this session when that peer's cleanup is requested.
        userSession.setPeerHmsUuid(peerHmsUuid);

        sessions.map.registerSession(userSession);

        return userSession;
    }

    /**
     * @param optionalLocale may be null; in that case default locale will be used
     */
    public HmsUserSession login(String vcSessionId, String userName, boolean isAdminLogin, String optionalLocale) throws CannotVerifyCredentialsFault {
        LogUtil.entering(log, StringUtil.obfuscate(vcSessionId), userName, optionalLocale);

        // Queued before the credential check, so even a rejected login triggers an expiry sweep.
        scheduleSessionsCleanup();

        try {
            try {

                final VcServerView adminView = getLocalVcAdminView();
                // getLocalVcAdminView returns null instead of throwing when the registry lookup
                // fails, so the null is turned into an exception here and then reported through
                // the catch below.
                if (adminView == null) {
                    log.error("Cannot get administrative view to local VC to check whether " + userName +
                            " is logged in with vcSessionId=" + StringUtil.obfuscate(vcSessionId));
                    throw new RuntimeException("Administrative connection is null");
                }
                ((ServerViewImpl)adminView).ensureConnected();

                // Any exception in this block, including this InvalidLogin for an inactive
                // session, is caught below and rethrown as CannotVerifyCredentialsFault with the
                // original as its cause.
                if (! sessions.isVcSessionActive(adminView, vcSessionId, userName)) {
                    log.debug("VC session " + StringUtil.obfuscate(vcSessionId) + " is not active for user " + userName);
                    throw getInvalidLoginFault(userName, vcSessionId, getLocalVcUri());
                }

                log.debug("vcSessionId '" + StringUtil.obfuscate(vcSessionId) +
                        "' recognized as an active VC session of user " + userName);

                // The full name is looked up again through the admin view; if that lookup fails
                // the session is still created with the name N/A.
                HmsUserSession userSession = new UserSessionCreator()
                        .createHmsUserSession(getVcSessionFullName(vcSessionId), userName, isAdminLogin, locales.convertToSupported(optionalLocale));

                // The session becomes visible in the map before the count is read, so the logged
                // count includes it.
                sessions.map.registerSession(userSession);

                try {
                    int sessionCount = sessions.map.getSessions().size();
                    // For example, with the threshold at 10, a count of 11 is logged at WARN and a
                    // count of 10 at TRACE.
                    Level logLevel = sessionCount > sessionCountWarningThreshold ? Level.WARN : Level.TRACE;
                    Slf4jUtil.log(log, logLevel, "Active HMS session count reached " + sessionCount);
                    // Publishing sits in its own try so a failing listener cannot undo a login
                    // that already registered the session.
                    applicationEventPublisher.publishEvent(new UserLoginEvent(this, userName));
                } catch (Exception e) {
                    log.warn("Could not publish UserLoginEvent", e);
                }

                return userSession;
            } catch (Exception e) {
                // Callers of this method therefore see one fault type for both an inactive VC
                // session and an unreachable VC, and must read the cause to tell them apart.
                CannotVerifyCredentialsFault fault = new CannotVerifyCredentialsFault();
                fault.setFaultCause(e);
                String message = "VC session '" + userName + "' / '" + StringUtil.obfuscate(vcSessionId) + "' could not be authenticated against " + getLocalVcUri();
                fault.setMessage(message);
                log.error(message, fault);
                throw fault;
            }
        } finally {
            LogUtil.exiting(log);
        }
    }

    private String getLocalVcUri() {
        // Used only for log and fault messages. Every step of the chain may fail (null admin view,
        // non-VC context, missing client), and each failure leaves the text N/A.
        String res = "N/A";
        try {
            VcConnectionContext connectionContext = (VcConnectionContext)getLocalVcAdminView().getConnectionContext();
            Client vmomiClient = connectionContext.getVmomiClient();
            ProtocolBinding binding = vmomiClient.getBinding();
            URI endpointUri = binding.getEndpointUri();
            res = endpointUri.toString();
        } catch (Exception e) {
            // [ignore]
        }
        return res;
    }

    InvalidLogin getInvalidLoginFault(String userName, String vcSessionId) {
        return getInvalidLoginFault(userName, vcSessionId, getLocalVcUri());
    }

    private InvalidLogin getInvalidLoginFault(String userName, String vcSessionId, String target) {
        InvalidLogin fault = new InvalidLogin();
        String message = "VC session  '" + StringUtil.obfuscate(vcSessionId) + "' was not recognized as active for user " + userName;
        fault.setMessage(message);
        log.info("Authentication failed against " + target + ". " + message, fault);
        return fault;
    }

    AlreadyLoggedIn getAlreadyLoggedInFault(HmsUserSession currentSessionObj) {
        return getAlreadyLoggedInFault(currentSessionObj, getLocalVcUri());
    }

    private AlreadyLoggedIn getAlreadyLoggedInFault(HmsUserSession currentSessionObj, String target) {
        String message = "Cannot login because the current session is already authenticated.";
        // The current session object travels inside the fault, and its toString is also written to
        // the log line.
        AlreadyLoggedIn fault = new AlreadyLoggedIn(null, currentSessionObj);
        fault.setMessage(message);
        log.info("Authentication failed against " + target + ". " + message + " The current active session is "
                + currentSessionObj, fault);
        return fault;
    }

    /**
     * @return administrative connection to local VC
     */
    VcServerView getLocalVcAdminView() {
        try {
            // Any failure to reach the registry or the local VC server is logged and turned into
            // null, so every caller must handle a null view.
            return (VcServerView)getServerRegistry().getLocalVcServer().getAdminView();
        } catch (Exception exc) {
            log.error("Failed to get local VC admin view.", exc);
            return null;
        }
    }

    private HmsServer getHmsServer(UUID hmsUuid)
            throws HmsServerNotRegistered, com.vmware.hms.NotInitializedException, InterruptedException, ExecutionException {
        ServerRegistryHms servers = getServerRegistry();
        // Throws HmsServerNotRegistered when the UUID is unknown; callers map that and the
        // concurrency exceptions to their own faults.
        return servers.getHmsServer(hmsUuid);
    }

    private HmsServerInt getHmsServerInternal(String hmsId) {
        // Returns null for an unknown site id, and every caller checks for null before using the
        // result.
        return siteManager.findHmsServerById(hmsId);
    }

    ServerRegistryHms getServerRegistry() {
        return serverRegistry;
    }

    /**
     * Extending existing client hms session
     */
    public HmsUserSession loginHmsServerByVcSessionId(String siteId, String userName, String currentSessionId,
                                                      String vcSessionId, String optionalLocale)
            throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault {

        LogUtil.entering(log, siteId, userName, StringUtil.obfuscate(vcSessionId), optionalLocale);
        // The locale is normalized first so that an unsupported or null locale is replaced before
        // it is stored in the remote session.
        String supportedLocale = locales.convertToSupported(optionalLocale);
        HmsUserSession currentSessionObj = sessions.map.findHmsUserSession(currentSessionId);

        assert currentSessionId != null;
        assert currentSessionObj != null;

        // siteId is the site manager's identifier for the peer, while the remote sessions map is
        // keyed by the peer's site UUID string, so both forms are used below.
        HmsServerInt hmsServer = getHmsServerInternal(siteId);

        if (hmsServer == null) {
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage("Specified HMS server was not found");
            fault.setInvalidProperty("site");
            throw fault;
        }

        String siteUuid = hmsServer.getSiteUuid().toString();
        final Map<String, RemoteUserSession> hmsServerToUserSession = currentSessionObj.getRemoteSessionsMap();
        final RemoteUserSession remoteUserSession = hmsServerToUserSession.get(siteUuid);

        // Only a repeat login with the same VC session id is refused; a different VC session id
        // for the same peer replaces the old remote session further down.
        if (remoteUserSession != null && remoteUserSession.vcSessionId.equals(vcSessionId)) {
            throw getAlreadyLoggedInFault(currentSessionObj, toUserFriendlyTarget(siteUuid));
        }

        try {
            // Asks the peer's side to confirm that vcSessionId is active for userName; only
            // CannotVerifyCredentialsFault is intercepted here for logging, while other faults
            // from the check propagate unchanged.
            sessions.checkRemoteVcSession(getServerRegistry(), hmsServer.getSiteUuid(), vcSessionId, userName);
        } catch (CannotVerifyCredentialsFault fault) {
            String message = "Can not check vcSessionId '" + StringUtil.obfuscate(vcSessionId) + "' of user " +
                    userName + " - authentication services infrastructure failed.";
            log.warn(message, fault);
            throw fault;
        }

        log.debug("vcSessionId '" + StringUtil.obfuscate(vcSessionId) +
                "' recognized as an active VC session of user " + userName);

        try {
            // The old remote session is removed before the new one is added, so the current
            // session holds at most one remote session per peer UUID.
            if (remoteUserSession != null) {
                log.debug("Removing existing remote session for HMS: " + siteUuid);
                sessions.removeHmsFromSession(siteId, hmsServer.getSiteUuid(), getHmsServer(hmsServer.getSiteUuid()),
                        currentSessionObj);
            }

            sessions.addHmsToSession(hmsServer, userName,
                                     vcSessionId, supportedLocale,
                                     currentSessionObj);

            return currentSessionObj;
        } catch (Exception e) {
            // Any failure while replacing the remote session, including a registry lookup failure,
            // reaches the caller as InvalidLogin naming the peer; the original exception is not
            // attached.
            throw getInvalidLoginRemoteFault(siteId, userName, vcSessionId);
        } finally {
            LogUtil.exiting(log);
        }
    }

    private InvalidLogin getInvalidLoginRemoteFault(String siteId, String userName, String vcSessionId) {
        String target = toUserFriendlyTarget(siteId);
        return getInvalidLoginFault(userName, vcSessionId, target);
    }

    private String toUserFriendlyTarget(String siteId) {
        // Starts from the raw site id (the text null when it is null) and upgrades to address plus
        // UUID only if every lookup succeeds.
        String target = "" + siteId;
        try {
            HmsServerInt hmsServer = siteManager.findHmsServerById(siteId);
            String hmsUuid = hmsServer.getSiteUuid().toString();
            String hmsAddress = hmsServer.getHmsServer().getAddress();
            target = hmsAddress + " : " + hmsUuid;
        } catch (Exception e) {
            // [ignore]
        }
        return target;
    }

    /**
     * Logout: cleans up the session and stops its cached server views.
     * @param hmsSessionId
     */
    public void logout(String hmsSessionId) {
        LogUtil.entering(log);
        // Cleanup runs synchronously on the caller's thread and does not check task state or
        // expiry, unlike the sweep.
        cleanupSession(hmsSessionId);
        LogUtil.exiting(log);
    }

    /**
     * logout hms site
     * @param siteId
     */
    public void logoutHmsServer(String siteId, final String hmsUserSessionId) {
        LogUtil.entering(log, siteId);
        // An unknown site and a site missing from the server registry both yield the same
        // InvalidArgument on the site property.
        HmsServerInt hmsServer = getHmsServerInternal(siteId);
        if (hmsServer == null) {
            String message = "Specified HMS server was not found";
            log.error(message);
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage(message);
            fault.setInvalidProperty("site");
            throw fault;
        }

        // The session is looked up without sanitizing and may be null; it is passed on as found.
        HmsUserSession currentSession = sessions.map.findHmsUserSession(hmsUserSessionId);
        try {
            HmsServer server = getHmsServer(hmsServer.getSiteUuid());
            sessions.removeHmsFromSession(siteId, hmsServer.getSiteUuid(), server, currentSession);
        } catch (HmsServerNotRegistered | com.vmware.hms.NotInitializedException | InterruptedException | ExecutionException e) {
            String message = "Specified HMS server was not found";
            log.error(message);
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage(message);
            fault.setInvalidProperty("site");
            throw fault;
        }

        LogUtil.exiting(log);
    }

    @Override
    public void onApplicationEvent(RemoteSessionsCleanupEvent remoteSessionsCleanupEvent) {
        // The event names one peer site, and that site is removed from every registered session,
        // not only from sessions that hold a remote session for it.
        Collection<HmsUserSession> allSessions = sessions.map.getSessions();
        for (HmsUserSession session : allSessions) {

            HmsServer hmsServer = null;

            try {
                // The registry lookup is repeated for each session; when it fails, null is passed
                // as the server and removeHmsFromSession still runs for this session.
                hmsServer = getHmsServer(remoteSessionsCleanupEvent.getSiteUuid());
            } catch (Exception e) {
                log.warn("HMS server not found in server registry. HMS UUID: " + remoteSessionsCleanupEvent.getSiteUuid(), e);
            }

            sessions.removeHmsFromSession(remoteSessionsCleanupEvent.getSite().getValue(),
                    remoteSessionsCleanupEvent.getSiteUuid(), hmsServer, session);
        }
    }

    /**
     * @param optionalLocale specified locale
     */
    public void setLocale(String hmsUserSessionId, String optionalLocale) {
        LogUtil.entering(log, optionalLocale);
        // The session is fetched with getSession rather than findHmsUserSession, so no expiry
        // check happens before the locale is stored.
        String supportedLocale = locales.convertToSupported(optionalLocale);

        com.vmware.vim.binding.hms.UserSession userSession = this.sessions.map.getSession(hmsUserSessionId);
        userSession.setLocale(supportedLocale);
        LogUtil.exiting(log);
    }

    public void terminate(String[] sessionId) {
        LogUtil.entering(log, sessionId);
        try {
            // Sessions are closed in array order; the first failure stops the loop and leaves the
            // remaining ids untouched.
            for (String hmsUserSessionId : sessionId) {
                cleanupSession(hmsUserSessionId);
            }
        } catch(Exception e) {
            String message = "Failed cleaning-up sessions";
            log.error(message, e);
            HmsRuntimeFault fault = new HmsRuntimeFault();
            fault.setMessage(message);
            // The fault carries the unpacked cause of the failure rather than the raw exception.
            fault.setFaultCause(FaultFactory.unpackFault(e));
            throw fault;
        } finally {
            LogUtil.exiting(log);
        }
    }

    /**
     * Authenticate by SAML signing token.
     *
     * @param peerToken Delegated to peer token.
     * @param locale Optional locale for the new session, may be null.
     * @return A new authenticated session.
     * @throws InvalidLogin if the token is not delegable or cannot be delegated.
     */
    public HmsUserSession login(PeerType peerType, String peerId, final SamlToken signToken,
                                final String peerToken, String locale)
            throws InvalidLogin, CannotVerifyCredentialsFault, AlreadyLoggedIn {

        // Describes the token only for the log line; a null token is logged as null here, but it
        // then fails at isDelegable below and is reported as InvalidLogin.
        String signTokenInfo = signToken != null ? ("id: " + signToken.getId() +
                                               ", renewable: " + signToken.isRenewable() +
                                               ", expirationTime: " + signToken.getExpirationTime()) :
                                               "null";
        log.info("Enter login. Peer: " + (peerId != null ? peerId : "N/A") +
                ". SignToken " + signTokenInfo);

        scheduleSessionsCleanup();

        // is the local VC reachable?
        try {
            // The local VC must be reachable before any STS call; otherwise the caller gets
            // CannotVerifyCredentialsFault.
            final VcServerView adminView = getLocalVcAdminView();
            if (adminView == null) {
                throw new RuntimeException("Administrative connection is not initialized.");
            }
            adminView.ensureConnected();
        } catch (Exception exc) {
            throw SessionManagerUtils.Sessions.newCannotVerifyCredentialsFault(exc);
        }

        // SSO logins have no VC session; this text is what the InvalidLogin message and the
        // full-name lookup receive.
        String vcSessionId = "N/A"; // don't have vcSessionId yet.

        final HokStsService sts = ssoFactory.getStsService();
        final SamlToken delegatedToken;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Signing token id: " + signToken.getId());
            }
            // The InvalidArgument thrown here is caught by the catch below, so a non-delegable
            // token reaches the caller as InvalidLogin.
            if (!signToken.isDelegable()) {
                log.error("The signing token must be delegable!");
                throw new InvalidArgument("token");
            }
            // Requests a renewable token valid for 10 minutes (600 seconds), delegated from the
            // signing token; that delegated token is what the new session holds.
            final TokenSpec ts = new TokenSpec.Builder(TimeUnit.MINUTES.toSeconds(10))
                                              .delegationSpec(new TokenSpec.DelegationSpec(signToken, false))
                                              .renewable(true)
                                              .createTokenSpec();
            delegatedToken = sts.getTokenByToken(ts);

            if (log.isDebugEnabled()) {
                log.debug("Delegated token id: " + delegatedToken.getId());
            }

            log.info("Obtained delegatedToken id: " + delegatedToken.getId() +
                                ", renewable: " + delegatedToken.isRenewable() +
                                ", expirationTime: " + delegatedToken.getExpirationTime());
        } catch (Exception e) {
            log.error("Invalid token", e);
            // The signing token is non-null at this point unless it was null on entry, in which
            // case the user name in the fault is null.
            String userName = signToken == null ? null : signToken.getSubject().getName();
            throw getInvalidLoginFault(userName, vcSessionId, getLocalVcUri());
        }
        // The session needs both the delegated token and the STS private key that goes with it, so
        // both are read from the same STS service instance.
        final PrivateKey solutionKey = sts.getPrivateKey();

        HmsUserSession userSession =
                new UserSessionCreator().createSsoUserSession(
                        solutionKey, delegatedToken,
                        getVcSessionFullName(vcSessionId),
                        locales.convertToSupported(locale));

        // Registered before any peer extension, so a failure while extending to the peer still
        // leaves this local session in the map.
        sessions.map.registerSession(userSession);

        // Peer extension happens only when both a peer type and a peer id are given; otherwise
        // peerToken is ignored.
        if ((peerType != null) && (peerId != null)) {

            // Binds the new session to the calling thread before extension; the extension and the
            // calls it makes run on this same thread.
            ThreadLocalStorage.setSession(userSession);
            switch (peerType) {
            case VC:
                // For the VC peer type the peer id is still resolved through the site manager as
                // an HMS server id inside extendSessionToPeer.
                extendSessionToPeer(peerId, peerToken, locale, userSession);
                break;
            }
        }

        try {
            String userName = userSession.getUserName();
            applicationEventPublisher.publishEvent(new UserLoginEvent(this, userName));
        } catch (Exception e) {
            log.warn("Could not publish UserLoginEvent", e);
        }

        return userSession;
    }

    public java.lang.String createPeerAuthRequest(final ManagedObjectReference peer,
                                                  final SessionManager.PeerAuthRequestSpec authSpec,
                                                  final String currentSessionId)
                                                         throws Exception {
        // The endpoint must be present and parseable by URI.create; both failures are reported as
        // InvalidArgument on authResponseEndpoint before anything remote happens.
        if (authSpec.getAuthResponseEndpoint() == null) {
            throw new InvalidArgument("authResponseEndpoint");
        }
        try {
            URI.create(authSpec.getAuthResponseEndpoint());
        } catch (Exception e) {
            throw new InvalidArgument("authResponseEndpoint");
        }

        // The peer reference's value is the site manager's id for the remote HMS; an unknown id
        // becomes ManagedObjectNotFound with the same reference.
        final HmsServerInt hmsServerMO = getHmsServerInternal(peer.getValue());
        if (hmsServerMO == null) {
            throw new ManagedObjectNotFound(peer);
        }

        final UUID remoteUuid = hmsServerMO.getSiteUuid();

        final HmsServer hms;
        try {
            hms = getServerRegistry().getHmsServer(remoteUuid);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is converted, so code further up
            // the thread can still see it.
            Thread.currentThread().interrupt();
            throw FaultFactory.convertToRuntimeFault(e);
        } catch (ExecutionException e) {
            log.warn("Failed to get HmsServer with UUID {}.", remoteUuid, e.getCause());
            throw FaultFactory.convertToRuntimeFault(e);
        }

        final HmsServerView adminView = (HmsServerView) hms.getAdminView();

        boolean connected = false;
        Exception connectedExc = null;
        try {
            // Both a false result and an exception count as not connected; the exception's
            // message, or an empty string, goes into the ConnectionFault with the peer's address
            // and port.
            connected = adminView.ensureConnected();
        } catch (Exception e) {
            connectedExc = e;
        }
        if (!connected) {
            throw new ConnectionFault(connectedExc != null ? connectedExc.getMessage() : "",
                    hmsServerMO.getEntity().getServerAddress(),
                    hmsServerMO.getEntity().getServerPort());
        }

        // The peer's SessionManager reference comes from its service instance content, so the stub
        // below targets the peer rather than this server.
        final ManagedObjectReference peerSmRef = ((HmsConnectionContext) adminView.getConnectionContext()).getSic().getSessionManager();
        final SessionManager peerSm = (SessionManager) adminView.createStub(SessionManager.class, peerSmRef);

        // This server identifies itself to the peer by the HMS server id prefix followed by its
        // own site UUID; the peer resolves that value through its site manager in
        // remoteSetPeerAuthRequest.
        final UUID thisUUID = getServerRegistry().getThisServer().getSiteUuid();
        final ManagedObjectReference remotePeerRef = new ManagedObjectReference("HmsRemoteHmsServer",
                IdGenerator.ManagedObjectIdType.HMS_SERVER.getPrefix() + thisUUID);

        try {
            // The peer returns the cache key under which it stored the spec, and that key is
            // passed through unchanged to the caller.
            return peerSm.remoteSetPeerAuthRequest(remotePeerRef, authSpec, currentSessionId);
        } catch (InvalidRequest irExc) {
            // A peer that rejects the call as an invalid request is reported as NotSupported with
            // the peer's message.
            log.warn("Peer does not support 'remoteSetPeerAuthRequest'", irExc);
            final RuntimeFault rf = new NotSupported();
            rf.setMessage(irExc.getMessage());
            throw rf;
        } catch (SslException | ConnectionException e) {
            throw new ConnectionFault(e.getLocalizedMessage(),
                    hmsServerMO.getEntity().getServerAddress(),
                    hmsServerMO.getEntity().getServerPort());
        }
    }

    public java.lang.String remoteSetPeerAuthRequest(final ManagedObjectReference peer,
                                                   final SessionManager.PeerAuthRequestSpec authSpec,
                                                   final String sessionId) {
        // Only registered peers may store requests; the check uses the reference's value as the
        // site manager id.
        final HmsServerInt hmsServerMO = getHmsServerInternal(peer.getValue());
        if (hmsServerMO == null) {
            throw new ManagedObjectNotFound(peer);
        }

        // Key derivation: the session id's bytes are hashed with SHA-256 and the 32-byte digest is
        // Base64 encoded, giving a 44-character key, so the raw session id is never used as the
        // key.
        final byte encoded[] = Base64.getEncoder()
                .encode(DigestUtils.sha256(sessionId.getBytes()));

        final String key = new String(encoded);

        // A null spec removes any stored request for this session id instead of storing null,
        // which the cache cannot hold.
        if (authSpec == null) {
            remoteLoginReqCache.asMap().remove(key);
        } else {
            remoteLoginReqCache.put(key, authSpec);
        }

        return key;
    }

    public SessionManager.PeerAuthRequestSpec getAuthRequest(SamlToken token, String authRequestId)
            throws ConnectionFault, InvalidLogin, NotFound {
        final VcServerView adminView;

        boolean connected = false;
        Exception connectedExc = null;
        try {
            // A failure to obtain the admin view is reported with the local VC's address and port
            // taken from the local VC entity.
            adminView = (VcServerView) getServerRegistry().getLocalVcServer().getAdminView();
            connected = false;
            connectedExc = null;
        } catch (Exception exc) {
            final LocalVcEntity vcEntity = getServerRegistry().getLocalVcTx();
            throw new AdminConnectionNotAuthenticatedFault(exc.getMessage(), vcEntity.getAddress(), vcEntity.getPort());
        }
        try {
            // As in createPeerAuthRequest, both a false result and an exception count as not
            // connected.
            connected = adminView.ensureConnected();
        } catch (Exception exc) {
            connectedExc = exc;
        }
        if (!connected) {
            final LocalVcEntity vcEntity = getServerRegistry().getLocalVcTx();
            throw new AdminConnectionNotAuthenticatedFault(connectedExc != null ? connectedExc.getMessage() : "",
                    vcEntity.getAddress(), vcEntity.getPort());
        }

        final PrincipalId pId = token.getSubject();
        // The caller is identified by the token subject in user-at-domain form, checked against
        // the local VC before the cache is touched.
        checkGetAuthRequestIsAuthorized(adminView, pId.getName() + '@' + pId.getDomain());

        // Removing the entry makes each request id usable once; because authorization is checked
        // first, a rejected caller never consumes it.
        final SessionManager.PeerAuthRequestSpec reqSpec = remoteLoginReqCache
                .asMap()
                .remove(authRequestId);
        if (reqSpec == null) {
            throw new NotFound();
        }

        return reqSpec;
    }

    private void checkGetAuthRequestIsAuthorized(final VcServerView adminView, final String upnUsername)
            throws ConnectionFault, InvalidLogin {
        // The authorization manager is reached through the admin connection's service instance
        // content, so the question is asked with admin rights on behalf of the given user.
        final ManagedObjectReference amRef = ((VcConnectionContext) adminView.getConnectionContext())
                .getSic().getAuthorizationManager();
        final AuthorizationManager am = (AuthorizationManager) adminView.createStub(AuthorizationManager.class, amRef);

        final AuthorizationManager.EntityPrivilege[] privs;
        try {
            // Only the root folder is queried, so the first result in the array is the one that
            // matters below.
            privs = am.hasUserPrivilegeOnEntities(
                    new ManagedObjectReference[] { ((VcConnectionContext) adminView.getConnectionContext())
                            .getSic().rootFolder },
                    upnUsername,
                    new String[] {"System.Read"});
        } catch (SslException | ConnectionException e) {
            log.warn("Failed to check privileges for user {}.", upnUsername, e);
            final LocalVcEntity vcEntity = getServerRegistry().getLocalVcTx();
            throw new ConnectionFault(e.getLocalizedMessage(), vcEntity.getAddress(), vcEntity.getPort());
        }
        // An empty answer, a missing System.Read entry and an entry that is not granted all
        // produce InvalidLogin without a message.
        if (privs == null || privs.length == 0) {
            throw new InvalidLogin();
        }

        AuthorizationManager.PrivilegeAvailability privAvail =
                Arrays.stream(privs[0].privAvailability)
                        .filter(pa -> "System.Read".equals(pa.privId))
                        .findFirst()
                        .orElseThrow(InvalidLogin::new);

        if (!privAvail.isGranted) {
            throw new InvalidLogin();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerView<?> findView(String sessionId, Server<?> server) {
        LogUtil.entering(log);

        final ArgumentChecker ac = new ArgumentChecker();
        // ArgumentChecker gathers both checks and throws once, so a bad sessionId and a null
        // server are reported together.
        ac.addCheck(sessionId != null && !sessionId.isEmpty(), "sessionId cannot be empty or null");
        ac.addCheck(server != null, "server cannot be null");
        ac.checkAndThrow();

        // Lookup goes straight to the map without expiry checks; callers are expected to have
        // sanitized the session already.
        final ServerView<?> res = sessions.map.findView(sessionId, server);

        LogUtil.exiting(log, res);
        return res;
    }

    /* (non-Javadoc)
     * @see com.vmware.jvsl.security.authentication.ServerViewRegistry#registerView(java.lang.String, com.vmware.jvsl.sessions.net.Server, com.vmware.jvsl.sessions.net.ServerView)
     */
    @Override
    public <V extends ServerView<?>> void registerView(String hmsUserSessionId, Server<V> server, V view) {
        // The view is stored under the session id, and cleanupSession stops every view registered
        // this way.
        sessions.map.registerView(hmsUserSessionId, server, view);
    }

    public <V extends ServerView<?>> V unregisterView(String hmsUserSessionId, Server<V> server) {
        return sessions.map.unregisterView(hmsUserSessionId, server);
    }

    /**
     * Update the last active time of a session (only if found)
     */
    public void updateLastActiveTime(String sessionId) {
        // findHmsUserSession applies the expiry check first, so an expired session is cleaned up
        // here and its time is not refreshed.
        com.vmware.vim.binding.hms.UserSession userSession = findHmsUserSession(sessionId);

        if (userSession != null) {
            userSession.setLastActiveTime(Calendar.getInstance());
        }
    }

    /**
     * Find session by its ID
     */
    @Override
    public HmsUserSession findHmsUserSession(String sessionId) {
        // Every lookup through this method can close the session: an expired session without
        // running tasks, or one past its TTL, is cleaned up and null is returned.
        return sanitizeHmsUserSession(sessions.findHmsUserSession(sessionId));
    }

    /**
     * Cleans up the user sessions of a certain peer.
     *
     * @param peerUuid the UUID of the peer session which will be invalidated.
     * @param delay milliseconds to wait before the cleanup
     */
    public void schedulePeerSessionCleanup(String peerUuid, final long delay) {
        // Only sessions whose recorded peer UUID equals peerUuid are scheduled, so sessions
        // created by plain login, which have no peer UUID, are never matched.
        for (final HmsUserSession session : sessions.map.getSessions()) {
            if (peerUuid.equals(session.getPeerHmsUuid())) {
                // Each matching session gets its own task, and the method returns without waiting
                // for any of them.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // delay the session invalidation
                        if (delay > 0) {
                            try {
                                // An interrupt cuts the wait short and the cleanup then runs
                                // immediately.
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                // no worries
                            }
                        }
                        log.debug("Cleaning up peer '" + peerUuid + "' session '" + session.getKey() +
                                "'");
                        cleanupSession(session.getKey());
                    }
                });
            }
        }
    }

    /**
     * Check if a session is expired, perform cleanup if needed
     * @return hmsSession if not cleaned up, null if session was cleaned up
     */
    public HmsUserSession sanitizeHmsUserSession(HmsUserSession hmsSession) {
        // Kept as the public entry point; it performs exactly the expiry decision made by
        // cleanupSessionIfRequired.
        return cleanupSessionIfRequired(hmsSession);
    }

    /**
     * Set session timeout in minutes
     * @param sessionTimeout
     */
    public void setSessionTimeout(int sessionTimeout) {
        // Converts minutes to milliseconds: 30 minutes becomes 30 × 60 × 1000 = 1,800,000 ms.
        this.sessionTimeoutMillis = sessionTimeout * 60 * 1000;
    }

    /**
     * @param value session ttl passed as minutes
     */
    public void setSessionTTLMins(int value) {
        // Same conversion as the timeout: 120 minutes becomes 7,200,000 ms.
        this.sessionTTLMillis = value * 60 * 1000;
    }

    public int getSessionCountWarningThreshold() {
        return sessionCountWarningThreshold;
    }

    public void setSessionCountWarningThreshold(int sessionCountWarningThreshold) {
        this.sessionCountWarningThreshold = sessionCountWarningThreshold;
    }

    private boolean isSessionExpired(com.vmware.vim.binding.hms.UserSession userSession) {
        // Expired means idle for longer than the timeout. For example, last activity at 1,000,000
        // ms with a 1,800,000 ms timeout is expired once the clock passes 2,800,000 ms; exactly
        // equal is not expired.
        if (((System.currentTimeMillis()) >
                (userSession.getLastActiveTime().getTimeInMillis() + this.sessionTimeoutMillis))) {
            String s = userSession.getKey();
            if (userSession instanceof HmsUserSession) {
                // The hash of the client session id is appended so the log line can be matched
                // with other hashed-id log entries.
                s += " (" + ((HmsUserSession)userSession).getClientSessionIdHash() + ")";
            }
            log.info("session " + s + " expired");
            return true;
        }
        return false;
    }

    private boolean isSessionTTLPassed(com.vmware.vim.binding.hms.UserSession userSession) {
        // The TTL is measured from the same last-active time as the idle timeout, so a TTL larger
        // than the timeout gives a session with running tasks extra time beyond expiry.
        if (((System.currentTimeMillis()) >
                (userSession.getLastActiveTime().getTimeInMillis() + this.sessionTTLMillis))) {
            return true;
        }
        return false;
    }

    private void scheduleSessionsCleanup() {
        // The sweep runs on the shared executor; several logins in quick succession can queue
        // several sweeps at once.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                cleanupSessions();
            }
        });
    }

    private void cleanupSessions() {
        log.debug("Clean-up expired sessions. Session timeout is: " + this.sessionTimeoutMillis + " ms.");

        // Each session goes through the same decision as a lookup, so the sweep and
        // findHmsUserSession close exactly the same sessions.
        for(HmsUserSession hmsSession : sessions.map.getSessions()) {
            cleanupSessionIfRequired(hmsSession);
        }
    }

    /**
     * Cleans up an expired session unless it still has running tasks and its TTL has not passed
     *
     * @param hmsUserSession user session to validate
     * @return the session if it was not cleaned up, otherwise null
     */
    private HmsUserSession cleanupSessionIfRequired(HmsUserSession hmsUserSession) {

        // Decision order: null or still-active sessions are returned unchanged; expired sessions
        // that can be closed are removed; expired sessions with running tasks survive until the
        // TTL has also passed. With a 30-minute timeout and a 120-minute TTL, a busy session idle
        // for 60 minutes survives and at 121 minutes is removed.
        if (hmsUserSession != null && isSessionExpired(hmsUserSession)) {
            if (!hmsUserSession.canBeClosed()) {
                if (isSessionTTLPassed(hmsUserSession)) {
                    log.info("Session with ID: " + hmsUserSession.getClientSessionIdHash() +
                            " has running tasks but will be cleaned because the TTL time has passed.");
                    cleanupSession(hmsUserSession.getKey());
                    return null;
                }

                log.info("Session with ID: " + hmsUserSession.getClientSessionIdHash()
                        + " is expired but it has running tasks and it's cleanup will be postponed.");
                return hmsUserSession;
            }

            cleanupSession(hmsUserSession.getKey());
            return null;

        }

        return hmsUserSession;
    }

    /**
     * Stops the session's cached server views and unregisters the session.
     * @param hmsSessionId HMS session ID
     */
    public void cleanupSession(String hmsSessionId) {
        // The session is looked up only for its hashed id in the log; cleanup continues even when
        // the id is unknown.
        final HmsUserSession hmsUserSession = sessions.findHmsUserSession(hmsSessionId);
        final String hashedId = hmsUserSession != null ? hmsUserSession.getClientSessionIdHash() : "null";
        // The attached exception is never thrown; it records the caller's stack trace in the log.
        log.info("Cleaning up session with ID " + StringUtil.obfuscate(hmsSessionId) +
                ", hashed ID: " + hashedId, new Exception("stack info"));

        // Views are stopped before the session is unregistered, so none of them stays running once
        // the session is gone.
        List<ServerView<?>> sessionViews = sessions.map.getAllViews(hmsSessionId);
        for (ServerView<?> serverView : sessionViews) {
            try {
                try {
                    final ConnectionContext ctx = serverView.getConnectionContext();
                    final Client client = ctx == null ? null : ctx.getVmomiClient();
                    final ProtocolBinding binding = client == null ? null : client.getBinding();
                    // The endpoint is read only for the debug line; every step tolerates a missing
                    // context, client or binding.
                    final String endpointUri = binding == null ? null : binding.getEndpointUri() + "";
                    log.debug("Stopping session view with destination " + endpointUri);
                } catch (Exception e) {
                    log.warn("Failed to get connection context.", e);
                } finally {
                    // Stopping sits in finally, so a view is stopped even when reading its
                    // endpoint fails.
                    serverView.stop();
                }
            } catch (InterruptedException e) {
                log.warn("Failed stopping session-cached server view", e);
                // The interrupt flag is restored, but the loop still goes on to stop the remaining
                // views.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.warn("Failed stopping session-cached server view", e.getCause());
            }
        }

        // Unregistering returns null when the id was not registered, for example when two cleanups
        // race, so sessionClosed runs at most once per registered session.
        final HmsUserSession session = sessions.map.unregisterSession(hmsSessionId);
        if (session != null) {
            session.sessionClosed();
            log.info("sessionID=" + session.getClientSessionIdHash() + " cleaned up");
        }
    }

    /**
     * Authenticate a client HMS session to a peer HMS using sso.
     *
     * @param delegatedToken token delegated to peer.
     * @param locale optional peer locale, may be null
     * @return peer user session
     */
    public com.vmware.vim.binding.hms.UserSession loginHmsServerByToken(String siteId, String delegatedToken, String currentSessionId, String locale)
                                             throws InvalidLogin, AlreadyLoggedIn {

        // The current session is bound to the thread before extension, as in the SSO login path;
        // it is not sanitized, so an expired session may still be extended.
        HmsUserSession currentSessionObj = sessions.map.findHmsUserSession(currentSessionId);
        ThreadLocalStorage.setSession(currentSessionObj);

        return extendSessionToPeer(siteId, delegatedToken, locale, currentSessionObj);
    }

    protected com.vmware.vim.binding.hms.UserSession extendSessionToPeer(final String peerId, String peerToken, String locale,
                                              final HmsUserSession currentSessionObj)
                                              throws AlreadyLoggedIn, InvalidLogin {
        log.info("Extend session to peer: " + peerId);
        String supportedLocale = locales.convertToSupported(locale);

        // The token is checked before the peer lookup, so a missing token is reported even when
        // the site id is also wrong.
        if (peerToken == null) {
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage("Delegated-to-peer token is missing");
            fault.setInvalidProperty("peerToken");
            throw fault;
        }

        final HmsServerInt hmsServer = getHmsServerInternal(peerId);
        if (hmsServer == null) {
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage("Specified peer site was not found");
            fault.setInvalidProperty("site");
            throw fault;
        }

        String peerUuid = hmsServer.getSiteUuid().toString();
        final Map<String, RemoteUserSession> hmsServerToUserSession = currentSessionObj.getRemoteSessionsMap();
        final RemoteUserSession remoteUserSession = hmsServerToUserSession.get(peerUuid);

        // Unlike the VC-session path, any existing remote session for the peer blocks the login,
        // even one created with another token.
        if (remoteUserSession != null) {
            throw getAlreadyLoggedInFault(currentSessionObj, toUserFriendlyTarget(peerUuid));
        }

        // The remote session is added first and only verified afterwards by asking the registry
        // for the peer's user view.
        sessions.addSsoHmsToSession(hmsServer, peerToken, supportedLocale, currentSessionObj);

        try {
            // If the user view cannot be obtained, the just-added remote session is removed
            // through logoutHmsServer before InvalidLogin is thrown; a failed rollback is only
            // logged.
            getServerRegistry().getHmsServer(hmsServer.getSiteUuid()).getUserView();
        } catch (Exception e) {
            try {
                logoutHmsServer(peerId, currentSessionObj.getKey());
            } catch (Exception e1) {
                log.warn("Session not cleaned up successfully.", e1);
            }

            throw getInvalidLoginRemoteFault(peerId, "N/A", peerToken);
        }
        return currentSessionObj;
    }

    /**
     * Authenticate an administrative connection to a peer HMS using sso.
     *
     * @param remoteTokenXml the sso signed token of the HMS client session on the peer.
     * @param locale optional locale of the remote session
     * @return a remote peer hms session
     * @throws InvalidArgument if the remoteTokenXml is not delegable.
     */
    public HmsUserSession remoteLoginPeerByToken(String remoteTokenXml, String locale)
            throws InvalidLogin, CannotVerifyCredentialsFault {

        // Called by a peer for its own client; the local VC must still be reachable before the
        // token is parsed.
        scheduleSessionsCleanup();

        // is the local VC reachable?
        String vcSessionId;
        SamlToken remoteToken;
        try {
            final VcServerView adminView = getLocalVcAdminView();
            if (adminView == null) {
                throw new RuntimeException("Administrative connection is not initialized.");
            }
            adminView.ensureConnected();

            vcSessionId = "N/A"; // don't have vcSessionId yet.
            remoteToken = null;
        } catch (Exception exc) {
            throw SessionManagerUtils.Sessions.newCannotVerifyCredentialsFault(exc);
        }

        try {
            // The token is parsed and checked against the SSO signing certificates; remoteToken
            // stays null when parsing itself fails, so the user name in the fault is then null.
            remoteToken = new DefaultTokenFactory().parseToken(remoteTokenXml, ssoFactory.getSigningCerts());
            log.debug("Remote token id: " + remoteToken.getId());
        } catch (Exception e) {
            log.error("Bad token(s)", e);
            String userName = remoteToken == null ? null : remoteToken.getSubject().getName();
            throw getInvalidLoginFault(userName, vcSessionId, getLocalVcUri());
        }
        // Thrown directly, so unlike the SSO login path a non-delegable token reaches the caller
        // as InvalidArgument rather than InvalidLogin.
        if (!remoteToken.isDelegable()) {
            log.error("The remote login token must be delegable!");
            throw new InvalidArgument("remote login token");
        }


        final HokStsService sts = ssoFactory.getStsService();
        final SamlToken delegatedActAsToken;

        try {
            // Requests a renewable token valid for 24 hours (86,400 seconds); the delegation spec
            // passes true where the client login passes false.
            final TokenSpec ts = new TokenSpec.Builder(TimeUnit.HOURS.toSeconds(24))
                    .delegationSpec(new TokenSpec.DelegationSpec(remoteToken, true))
                    .renewable(true)
                    .createTokenSpec();
            delegatedActAsToken = sts.getTokenByToken(ts);
        } catch (Exception e) {
            throw getInvalidLoginFault(remoteToken.getSubject().getName(), vcSessionId, getLocalVcUri());
        }

        // The session pairs the delegated token with the STS private key; peerHmsUuid is not set
        // here, so schedulePeerSessionCleanup never selects these sessions.
        HmsUserSession userSession =
                new UserSessionCreator().createSsoUserSession(
                        sts.getPrivateKey(), delegatedActAsToken,
                        getVcSessionFullName(vcSessionId),
                        locales.convertToSupported(locale));

        // Registration is the last step, so a failure in any earlier step leaves no session
        // behind.
        sessions.map.registerSession(userSession);

        return userSession;
    }
}
