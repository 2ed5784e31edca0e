/*
 * Tracks which HMS servers and remote sessions belong to an HMS user session, and checks vCenter
 * and remote HMS sessions on behalf of the authentication code. The static helpers read the client
 * session from a VMODL activation, hash it, and put the hash into the request context. The nested
 * Sessions class owns a SessionMap of per-session server views. It adds or removes servers in a
 * session's remote-session map and authenticated-server array, and stops the view cached for a
 * removed server. vCenter checks go through a SessionManager stub built from the view's service
 * instance content. A failed remote HMS check is wrapped in a CannotVerifyCredentialsFault.
 */
package com.vmware.hms.security.authentication;

import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.HmsServerInt;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.util.HashGenerator;
import com.vmware.vim.vmomi.server.Activation;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Session management utility.
 */
public class SessionManagerUtils {

    public static final Logger log;

    static {
        // The logger name extends the SessionManagerInternal logger name with a ".sessions"
        // suffix, so it sits under that logger's name hierarchy.
        String
                name =
                SessionManagerInternal.log.getName() +
                        ".sessions";
        log = LoggerFactory.getLogger(name);
    }

    /**
     * Provides a hashed value of the current session.
     * If session is unavailable, null is returned.
     */
    public static String getClientSessionIdHash(Activation activation) {

        // Any Throwable is caught, including a NullPointerException from a null activation, so
        // callers only ever see a hash or null.
        try {

            String
                    sessionId =
                    activation.getSession() != null ? activation.getSession().getId()
                                                    : null;
            // The raw id is returned only in hashed form. A session without an id yields null
            // rather than a hash.
            return sessionId != null ? HashGenerator.generateTruncated(sessionId)
                                     : null;

        } catch (Throwable e) {

            // Any error here is swallowed and no hash is returned.
            log.warn("");
            return null;

        }

    }

    /**
     * Puts the hashed client session id into the request context of the activation.
     */
    public static void populateSessionInfoIntoRequestContext(Activation activation) {

        // Only a null request context is handled here. The activation and its request are
        // dereferenced without a check.
        RequestContext requestContext = activation.getRequest().getRequestContext();

        if (requestContext == null) {
            return;
        }

        String sessionIdHash = getClientSessionIdHash(activation);

        // When no hash is available, nothing is written, so the "sessionID" entry stays absent
        // rather than being set to null.
        if (sessionIdHash != null) {
            requestContext.put("sessionID", sessionIdHash);
        }

    }

    /**
     * Class that implements user session management helper methods.
     */
    public static class Sessions {

        /**
         * One SessionMap is created per Sessions instance. removeServerFromSession unregisters
         * server views through it, and findHmsUserSession reads sessions from it.
         */
        final SessionMap map;

        /**
         * Injected by Spring. Of the shown methods, only removeHmsFromSession uses it, to build
         * the local HMS reference.
         */
        @Autowired
        private MoRefFactory moRefFactory;

        /**
         * Injected by name. It is the only per-server part of the ids built by
         * generateHmsUserSessionId, and it is null until injection has happened.
         */
        @Resource(
                name = "localHmsServerGuid"
        )
        private String localHmsServerGuid;

        public Sessions() {
            map = new SessionMap();
        }

        /**
         * Adds an HMS server to an HMS session.
         */
        void addHmsToSession(HmsServerInt hmsServer,
                             String remoteVcUser,
                             String remoteVcSessionId,
                             String remoteVcLocale,
                             HmsUserSession session) {

            // This is a user, session id and locale entry, unlike the SSO variant, which keeps a
            // delegated token instead.
            RemoteUserSession
                    remoteUserSession =
                    new RemoteUserSession(remoteVcUser,
                            remoteVcSessionId,
                            remoteVcLocale);

            // The site UUID string becomes the key in the session's remote-session map, and the
            // server reference is appended to the authenticated servers.
            addServerToSessionImpl(hmsServer._getRef(),
                    hmsServer.getSiteUuid().toString(),
                    remoteUserSession,
                    session);

        }

        /**
         * Adds an HMS server to an existing HMS session using SSO
         * authentication.
         */
        void addSsoHmsToSession(HmsServerInt hmsServer,
                                String delegatedToken,
                                String remoteVcLocale,
                                HmsUserSession session) {

            // The user name and session id are not known here. SsoRemoteUserSession passes nulls
            // for them and keeps only the token and locale.
            RemoteUserSession
                    remoteUserSession =
                    new SsoRemoteUserSession(delegatedToken,
                            remoteVcLocale);

            addServerToSessionImpl(hmsServer._getRef(),
                    hmsServer.getSiteUuid().toString(),
                    remoteUserSession,
                    session);

        }

        /**
         * Stores the remote user session under the given uuid and appends
         * the server to the authenticated servers of the session.
         *
         * @param newServer the server to be added to the session, may be null
         */
        private void addServerToSessionImpl(ManagedObjectReference newServer,
                                            String uuid,
                                            RemoteUserSession remoteSession,
                                            HmsUserSession session) {

            // Update session map with remote user session entry.
            Map<String, RemoteUserSession> sessionsMap = session.getRemoteSessionsMap();
            // put replaces any earlier remote session stored for the same UUID, so re-adding a
            // site overwrites its credentials instead of keeping two entries.
            sessionsMap.put(uuid, remoteSession);

            ManagedObjectReference[] authenticatedServers = session.getHmsServers();

            // A null server still updates the map above but leaves the authenticated-server array
            // untouched.
            if (newServer != null) {

                // The array grows by exactly one. For example, [A] becomes a copy of length 2, and
                // the new server goes into index 1. No duplicate check is made, so adding the same
                // server twice lists it twice.
                if (authenticatedServers == null) {
                    authenticatedServers = new ManagedObjectReference[1];
                } else {
                    authenticatedServers =
                            Arrays.copyOf(authenticatedServers,
                                    authenticatedServers.length + 1);
                }

                authenticatedServers[authenticatedServers.length - 1] = newServer;

                // A new array is always set back on the session, because copyOf returns a fresh
                // array rather than resizing the old one.
                session.setHmsServers(authenticatedServers);
            }

        }

        /**
         * Removes an HMS server from an HMS session.
         */
        void removeHmsFromSession(String hmsId,
                                  UUID hmsServerUuid,
                                  HmsServer hmsServer,
                                  HmsUserSession session) {
            // The string id is turned into a local HMS reference of the remote HmsServer binding
            // type. removeServerFromSession compares it with the session's stored references by
            // value and type.
            ManagedObjectReference
                    hmsMoRef =
                    moRefFactory.toLocalHms(
                            com.vmware.vim.binding.hms.remote.HmsServer.class,
                            hmsId);
            // hmsServerUuid must be non-null because toString is called on it. It becomes the same
            // key that addServerToSessionImpl used.
            removeServerFromSession(hmsMoRef, hmsServerUuid.toString(), hmsServer, session);
        }

        /**
         * Removes a server from an HMS session.
         */
        private void removeServerFromSession(ManagedObjectReference moRef,
                                             String uuid,
                                             HmsServer hmsServer,
                                             HmsUserSession session) {

            // Remove the remote user session entry from the session map.
            Map<String, RemoteUserSession> sessionsMap = session.getRemoteSessionsMap();
            // The remote-session entry is removed first and unconditionally. This happens even
            // when no view or server reference matches.
            sessionsMap.remove(uuid);

            if (hmsServer != null) {
                // The view is looked up by the session key and this server object. SessionMap keys
                // compare servers by identity, so a different but equal HmsServer object will not
                // find the view.
                HmsServerView serverView = map.unregisterView(session.getKey(), hmsServer);
                if (serverView != null) {
                    try {
                        // Stopping failures are only logged. The method continues and still
                        // removes the server reference below.
                        serverView.stop();
                    } catch (InterruptedException | ExecutionException e) {
                        String
                                errorMessage =
                                "Cannot stop view to remote HMS server with uuid " +
                                        uuid;
                        log.error(errorMessage, e);
                    }
                }
            }

            ManagedObjectReference[] authenticatedHmses = session.getHmsServers();

            // Without a reference or a stored array, only the map entry and view cleanup above
            // take effect.
            if (moRef != null && authenticatedHmses != null) {

                // The filter keeps every reference whose value or type differs, so every entry
                // matching both value and type is dropped, including duplicates.
                ManagedObjectReference[]
                        newAuthHmses =
                        Arrays.stream(authenticatedHmses)
                                .filter(authHmsRef -> !authHmsRef
                                        .getValue()
                                        .equals(moRef.getValue())
                                        ||
                                        !authHmsRef
                                                .getType()
                                                .equals(moRef.getType())
                                )
                                .toArray(ManagedObjectReference[]::new);

                // The session is updated only when something was actually removed. An unmatched
                // reference leaves the original array in place.
                if (authenticatedHmses.length != newAuthHmses.length) {
                    session.setHmsServers(newAuthHmses);
                }

            }

        }

        /**
         * Checks if a VC session id is active.
         */
        boolean isVcSessionActive(VcServerView vcView, String vcSessionId, String userName) {
            boolean isSessionActive = false;
            // A fresh stub is built on every call. The check itself is delegated to the
            // SessionManager overload below.
            SessionManager vcSessionManager = this.getVcSessionManager(vcView);
            isSessionActive = isVcSessionActive(vcSessionManager, vcSessionId, userName);
            return isSessionActive;
        }

        /**
         * Retrieve the VC user session with the given Id.
         */
        UserSession getVcSession(VcServerView vcView, String vcSessionId) {

            UserSession res = null;
            // Every session in the vCenter list is fetched and scanned linearly.
            UserSession[] sessions = this.getVcUserSessions(vcView);
            for (UserSession userSession : sessions) {
                // vcSessionId must be non-null because equals is called on it. The first session
                // with a matching key is returned, and null is returned when none match.
                if (vcSessionId.equals(userSession.key)) {
                    res = userSession;
                    break;
                }
            }
            return res;

        }

        /**
         * Get the VC session manager.
         */
        private SessionManager getVcSessionManager(VcServerView vcView) {
            // Get session manager
            VcConnectionContext context = (VcConnectionContext) vcView.getConnectionContext();
            // The connection context is cast to VcConnectionContext, so a view with another
            // context type fails here with a ClassCastException.
            ServiceInstanceContent sic = context.getSic();

            ManagedObjectReference morSessionManager = sic.getSessionManager();
            // The stub targets the session manager reference taken from the service instance
            // content of that same connection.
            SessionManager
                    vcSessionManager =
                    (SessionManager) vcView.createStub(SessionManager.class,
                            morSessionManager);
            return vcSessionManager;
        }

        /**
         * Get a list of the VC user sessions.
         */
        UserSession[] getVcUserSessions(VcServerView vcView) {

            // Get session manager from VC
            SessionManager sm = this.getVcSessionManager(vcView);
            // Return session list.
            return sm.getSessionList();

        }

        /**
         * Detect if the VC session id (vcSessionId) is still active in the SessionManager
         * vcSessionManager.
         */
        public boolean isVcSessionActive(SessionManager vcSessionManager, String vcSessionId,
                                         String userName) {

            LogUtil.entering(log);

            boolean isActive = false;

            try {

                // A false result for a domain-qualified user name, one containing a backslash, is
                // only logged and not retried with another name form.
                isActive = vcSessionManager.sessionIsActive(vcSessionId, userName);
                // If userName is null and the session is reported inactive, indexOf throws inside
                // the try, and the catch below turns that into false.
                if (!isActive && userName.indexOf('\\') != -1) {

                    // Normalized (domain-qualified) user names are not checked.
                    log.warn("Check for normalized user names (used in MultiVC" +
                            " environments) not implemented.");
                }

            } catch (Exception e) {
                // Any failure, including a remote fault, is reported as an inactive session rather
                // than propagated.
                log.error("Could not check if session " + StringUtil.obfuscate(vcSessionId) +
                        " is active.", e);

                // Session can be treated as inactive.
                isActive = false;
            }

            LogUtil.exiting(log, isActive);
            return isActive;

        }

        /**
         * This method generates valid session id in HMS
         *
         * @return value of unique session id
         */
        String generateHmsUserSessionId() {

            // Ids take the form "site_" plus the local server GUID, then "_", then a random UUID.
            // The random part keeps ids from the same server distinct.
            String sessionId = "site_" + localHmsServerGuid + "_" + UUID.randomUUID();

            log.trace("New session generated: " + StringUtil.obfuscate(sessionId));

            return sessionId;

        }

        /**
         * Creates CannotVerifyCredentialsFault fault
         *
         * @param cause exception to be wrapped
         *
         * @return fault object containing exception and appropriate human-readable messages
         */
        static CannotVerifyCredentialsFault newCannotVerifyCredentialsFault(Exception cause) {

            CannotVerifyCredentialsFault fault = new CannotVerifyCredentialsFault();
            // The original exception is kept as the fault cause, so callers can still inspect the
            // underlying failure.
            fault.setFaultCause(cause);
            String
                    message =
                    "Can not perform check of login credentials - authentication services " +
                            "infrastructure failed.";
            LocalizableMessageImpl lm = new LocalizableMessageImpl();
            lm.setMessage(message);
            // The same English text is set as the plain message and as the localizable message
            // under this key.
            lm.setKey("com.vmware.vcHms.hms.fault.CannotVerifyCredentialsFault.summary");
            fault.setMessage(message);
            // There is exactly one localizable message.
            fault.setFaultMessage(new LocalizableMessage[] {
                    lm
            });

            return fault;

        }

        /**
         * Verifies remote VC session id
         *
         * @param serverRegistry server registry as source of HMS references
         * @param siteUuid remote HMS UUID
         * @param vcSessionId remote VC session id
         * @param userName remote VC user name
         */
        public void checkRemoteVcSession(
                ServerRegistryHms serverRegistry,
                UUID siteUuid,
                String vcSessionId,
                String userName)
                throws CannotVerifyCredentialsFault {
            try {

                // The remote HMS is looked up by site UUID. A null result makes the next statement
                // throw, and that is wrapped like any other error.
                HmsServer remoteHms = serverRegistry.getHmsServer(siteUuid);

                // The remote session manager reference comes from the service instance content of
                // the remote server's admin view connection.
                ManagedObjectReference
                        remoteSmRef =
                        ((HmsConnectionContext) remoteHms
                                .getAdminView()
                                .getConnectionContext())
                                .getSic()
                                .getSessionManager();

                // The stub is created on the same admin view, so the check runs with that view's
                // credentials.
                com.vmware.vim.binding.hms.SessionManager
                        remoteSessionManager =
                        remoteHms
                                .getAdminView()
                                .createStub(
                                        com.vmware.vim.binding.hms.SessionManager.class,
                                        remoteSmRef);
                // Any exception this call throws is treated as failure, including one meaning the
                // session is invalid. Returning normally means the check passed.
                remoteSessionManager.remoteCheckSession(vcSessionId, userName);
            } catch (Exception e) {
                // Every exception becomes a CannotVerifyCredentialsFault, so callers see a single
                // checked fault type.
                throw newCannotVerifyCredentialsFault(e);
            }

        }

        /**
         * Finds an hms session with given id
         *
         * @return found hms session or null if session does not exist.
         */
        HmsUserSession findHmsUserSession(String sessionId) {
            // Delegates to the SessionMap lookup, which returns null when no session is registered
            // under the id.
            return map.findHmsUserSession(sessionId);
        }

        /**
         * Creates empty (unauthenticated) user session
         */
        com.vmware.vim.binding.hms.UserSession createEmptyUserSesson(String locale) {

            Date now = new Date();

            com.vmware.vim.binding.hms.UserSession
                    userSession =
                    new com.vmware.vim.binding.hms.UserSession();
            // The key is built from the current time in milliseconds, with no random part.
            userSession.setKey("userSession" + now.getTime());
            userSession.setUserName(null);
            userSession.setFullName(null);
            // Login and last-active times are set from the same Date, so a new empty session
            // starts with equal timestamps.
            Calendar loginTime = new GregorianCalendar();
            loginTime.setTime(now);
            userSession.setLoginTime(loginTime);
            Calendar lastActiveTime = new GregorianCalendar();
            lastActiveTime.setTime(now);
            userSession.setLastActiveTime(lastActiveTime);
            // The same locale is used for both the session locale and the message locale.
            userSession.setLocale(locale);
            userSession.setMessageLocale(locale);

            return userSession;

        }

    }

}
