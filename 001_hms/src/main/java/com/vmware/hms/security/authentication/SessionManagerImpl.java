/*
 * Exposes the HMS session manager as a VMODL managed object and also answers session lookups for
 * the JVSL security layer. Each call receives a Future, casts it to a ServerFuture to reach the
 * request's Activation and the HmsUserSession bound to that connection, hands the real work to the
 * SessionManagerInternal in sm, and reports the result by completing the Future with a value or an
 * exception. The login paths share one sequence: refuse if a live session is already bound,
 * authenticate the caller, record the request info on the new session, then bind it to the
 * connection, undoing the login in sm when binding fails. Logout detaches the session, postpones
 * cleanup while it has running tasks, and always closes the transport session.
 */
package com.vmware.hms.security.authentication;

import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.util.HmsCertificateVerifier;
import com.vmware.hms.vmomifacade.adapters.SessionManagerBase;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.jvsl.security.authorization.RequestInfo;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.hms.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * SessionManager implementation, also serving as the JVSL user session lookup
 */
public class SessionManagerImpl extends
                                SessionManagerBase implements
                                                   SessionManager,
                                                   UserSessionLookup {

   /**
    * The type name and the fixed id, together with the server GUID from the internal manager, are
    * passed to the base constructor to identify this managed object.
    */
   public static final String MO_TYPE =
      getVmodlTypeName(SessionManager.class);
   public static final String MO_ID   = "session-manager";

   private static final Logger log =
                                 LoggerFactory.getLogger("jvsl.security.authentication.sm");

   /**
    * Injected fields are set by Spring after construction, so the constructor and anything it
    * calls cannot use them.
    */
   @Autowired
   private ClientCertificateHelper certHelper;

   @Autowired
   private HmsCertificateVerifier certVerifier;

   @Autowired
   protected SsoConfigFactory ssoFactory;

   @Lazy
   @Autowired
   protected SiteManagerInt siteManager;

   /**
    * Reported as the failing server in NotAuthenticated when the local VC connection check fails.
    */
   @Resource(name = "localVcServerGuid")
   private String localVcServerGuid;

   /**
    * Holds all session state and the actual login, logout and lookup logic; this class only adapts
    * requests and futures to it.
    */
   private final SessionManagerInternal sm;

   /**
    * NotInitializedException can escape from building the base object with the GUID taken from s.
    */
   public SessionManagerImpl(SessionManagerInternal s)
                                                      throws NotInitializedException
   {
      super(MO_TYPE, MO_ID, s.getServerGuid());
      this.sm = s;
   }

   /*
    * METHOD IMPLEMENTATIONS
    */

   @Override
   public void getCurrentSession(Future<UserSession> responseFuture)
   {
      LogUtil.entering(log, responseFuture);
      // The session comes from the connection of the request, not from a lookup in sm.
      final UserSession session =
                                VlsiSessionUtil
                                               .getSessionOfServerFuture((ServerFuture) responseFuture);
      responseFuture.set(session);
   }

   @Override
   public void getCurrentSessionInternal(Future<UserSession> f_)
   {
      // The Internal variants behave exactly like their public counterparts.
      getCurrentSession(f_);
   }

   /**
    * Checks the local VC user connection first, then one connection per remote HMS session; the
    * first failure logs the whole session out and throws NotAuthenticated naming the failing
    * server GUID, while success completes the future with no value.
    */
   @Override
   public void checkCurrentSessionHealth(Future<Void> _f)
   {
      try {
         VcServerView view =
                           sm.getServerRegistry().getLocalVcServer()
                             .getVcUserView();
         view.ensureConnected();
      } catch (Exception e) {
         log.error("Failed to get local VC user view, closing session...",
                   e);
         // Logout happens before the throw so a session whose connections are broken is not left
         // bound to the client.
         logoutInternal((ServerFuture) _f);
         throw new NotAuthenticated(e.getMessage(), localVcServerGuid);
      }

      HmsUserSession currentSession =
                                    VlsiSessionUtil
                                                   .getSessionOfServerFuture((ServerFuture) _f);

      Map<String, RemoteUserSession> remoteSessionsMap =
                                                       currentSession
                                                                     .getRemoteSessionsMap();

      for (Map.Entry<String, RemoteUserSession> remoteSessionsEntry : remoteSessionsMap
                                                                                   .entrySet())
      {
         String remoteServerGuid = remoteSessionsEntry.getKey();
         try {
            // A map key that is not a valid UUID makes UUID.fromString throw, which is caught
            // below and handled like any other connection failure.
            HmsServerView view =
                               sm.getServerRegistry()
                                 .getHmsServer(UUID
                                                   .fromString(remoteServerGuid))
                                 .getUserView();
            view.ensureConnected();

         } catch (Exception e) {
            log.error("Failed to get user view to remote site, closing session...",
                      e);
            logoutInternal((ServerFuture) _f);
            throw new NotAuthenticated(e.getMessage(), remoteServerGuid);
         }
      }
      // Reached only when every remote connection answered, since each failure throws out of the
      // loop.
      _f.set();
   }

   @Override
   public void getDefaultLocale(Future<String> f_)
   {
      f_.set(sm.getDefaultLocale());
   }

   @Override
   public void getDefaultLocaleInternal(Future<String> f_)
   {
      getDefaultLocale(f_);
   }

   @Override
   public void getSessions(Future<UserSession[]> f_)
   {
      // Passing an empty array lets toArray allocate one of the right size.
      f_.set(sm.getSessions().toArray(new UserSession[0]));
   }

   @Override
   public void getSessionsInternal(Future<UserSession[]> f_)
   {
      getSessions(f_);
   }

   @Override
   public void getSupportedLocaleList(Future<String[]> f_)
   {
      f_.set(sm.getSupportedLocaleList().toArray(new String[0]));
   }

   @Override
   public void getSupportedLocaleListInternal(Future<String[]> f_)
   {
      getSupportedLocaleList(f_);
   }

   /**
    * Returns a window of the session list; negative start or count fail the future with
    * InvalidArgument naming the bad parameter.
    */
   @Override
   public void getUserSessionPage(final int start_,
                                  final int count_,
                                  final Future<UserSessionPage> f_)
   {
      if (start_ < 0) {
         log.warn("getUserSessionPage("
                  + start_
                  + ","
                  + count_
                  + ") : invalid start");
         f_.setException(new InvalidArgument("start"));
         return;
      }
      if (count_ < 0) {
         log.warn("getUserSessionPage("
                  + start_
                  + ","
                  + count_
                  + ") : invalid count");
         f_.setException(new InvalidArgument("count"));
         return;
      }

      LogUtil.entering(log);

      // The page starts empty so its fields have defined values before any session is copied in.
      UserSessionPage page = new UserSessionPage();

      int count = count_;
      page.requestedCount = count_;
      page.startPosition = start_;
      page.setSessions(new UserSession[0]);
      page.totalCount = 0;

      UserSession[] allSessions =
                                sm.getSessions().toArray(new UserSession[0]);

      // Clamps the window to the list. With 5 sessions, start 3 and count 10, count becomes 2 and
      // sessions 3 and 4 are returned; with start 7, count becomes 0 and the page is empty.
      if (start_ + count > allSessions.length) {
         count = allSessions.length > start_
                                             ? (allSessions.length - start_)
                                             : 0;
      }
      final UserSession[] ret = new UserSession[count];

      for (int i = 0; i < count; ++i) {
         ret[i] = allSessions[start_ + i];
      }

      // totalCount is the size of the whole list, not the number of sessions on this page.
      page.totalCount = allSessions.length;
      page.setSessions(ret);
      f_.set(page);
      LogUtil.exiting(log, page);
   }

   /**
    * Only InvalidLogin is turned into a failed future; any other exception from sm leaves this
    * method and the future unset.
    */
   @Override
   public void remoteCheckSession(final String clientSessionIdHash,
                                  final String userName,
                                  final Future<Void> _f)
   {
      try {
         this.sm.remoteCheckSession(clientSessionIdHash, userName);
      } catch (InvalidLogin e) {
         _f.setException(e);
         return;
      }
      _f.set();
      return;
   }

   /**
    * Reads the client certificate of the request's connection and accepts it only when the
    * verifier recognises it as a peer certificate; otherwise it throws InvalidLogin.
    */
   private void verifyClientCert(final ServerFuture<?> future)
                                                              throws Exception
   {
      final X509Certificate cert = this.certHelper.getCertificate(future);
      log.debug("Authenticating client site certificate: "
                + cert.toString());

      if (!this.certVerifier.isPeerCertificate(cert)) {
         final InvalidLogin ilogin = new InvalidLogin();
         ilogin.setMessage("Unknown client certificate ");
         throw ilogin;
      }
   }

   /**
    * Site-to-site login, authenticated only by the caller's client certificate.
    */
   @Override
   public void loginSite(final String optionalLocale,
                         final String peerHmsUuid,
                         final Future<UserSession> f_)
   {
      if (isAlreadyLogged(f_)) {
         return;
      }

      try {
         verifyClientCert((ServerFuture<?>) f_);
      } catch (Exception ex) {
         // unpackRuntimeFault turns whatever verifyClientCert threw into the fault sent back to
         // the client.
         f_.setException(FaultFactory.unpackRuntimeFault(ex));
         return;
      }

      // This call is outside any try, so an exception from sm.loginSite leaves the method instead
      // of failing f_.
      final HmsUserSession session =
                                   this.sm.loginSite(optionalLocale,
                                                     peerHmsUuid);
      // Stores the request details taken from the activation on the new session.
      session.setSessionInfo(RequestInfo.get(((ServerFuture<?>) f_).getActivation()));

      // false means bind the session to the connection, as opposed to detaching it on logout.
      if (setSessionObject((ServerFuture<?>) f_, session, false)) {
         f_.set(session);
      } else {
         // The login already succeeded in sm, so it is undone there before the fault is reported.
         cleanupInvalidSession(session);
         f_.setException(this.sm.getInvalidLoginFault(session.getUserName(),
                                                      session.getKey()));
      }
   }

   /**
    * Best-effort logout of a session that could not be bound; a failure is only logged so the
    * caller still receives the original login fault.
    */
   private void cleanupInvalidSession(final HmsUserSession session)
   {
      try {
         this.sm.logout(session.getKey());
      } catch (final Exception e) {
         log.debug("Cleaning up invalid session failed.", e);
      }
   }

   /**
    * Returns true, having already failed the future, when a session that is not closed is bound to
    * the connection; a closed session does not block a new login.
    */
   private boolean isAlreadyLogged(Future<UserSession> future)
   {
      final HmsUserSession oldSession =
                                      VlsiSessionUtil
                                                     .getSessionOfServerFuture((ServerFuture<?>) future);
      if (oldSession != null && !oldSession.isClosed()) {
         future.setException(sm.getAlreadyLoggedInFault(oldSession));
         return true;
      }
      return false;
   }

   /**
    * Adds a login to another HMS server under the session already bound to this connection; no new
    * session is bound here.
    */
   @Override
   public void loginHmsServerByVcSessionId(final ManagedObjectReference site,
                                           final String userName,
                                           final String vcSessionId,
                                           final String optionalLocale,
                                           final Future<UserSession> f_)
   {
      // Needs a session already bound to the connection; this lookup is outside the try, so a
      // failure here is not reported through f_.
      final String currentSessionId =
                                    VlsiSessionUtil
                                                   .getSessionOfServerFuture((ServerFuture<?>) f_)
                                                   .getKey();

      try {
         final HmsUserSession currentSessionObj =
                                                sm.loginHmsServerByVcSessionId(site
                                                                                   .getValue(),
                                                                               userName,
                                                                               currentSessionId,
                                                                               vcSessionId,
                                                                               optionalLocale);
         f_.set(currentSessionObj);
      } catch (Exception e) {
         f_.setException(e);
      }
   }

   @Override
   public void logout(final Future<Void> f_)
   {
      // The cast is needed because logoutInternal uses the activation of the ServerFuture.
      final ServerFuture<Void> serverFuture = ((ServerFuture<Void>) f_);
      logoutInternal(serverFuture);
      f_.set();
   }

   /**
    * Ends the login to one remote HMS server held under the caller's session; failures from sm are
    * reported through the future.
    */
   @Override
   public void logoutHmsServer(final ManagedObjectReference site,
                               final Future<Void> f_)
   {
      final HmsUserSession hmsUserSession =
                                    VlsiSessionUtil
                                                   .getSessionOfServerFuture((ServerFuture<?>) f_);
      if (hmsUserSession == null) {
         f_.setException(new InvalidLogin());
         return;
      }
      final String hmsUserSessionId = hmsUserSession.getKey();
      try {
         sm.logoutHmsServer(site.getValue(), hmsUserSessionId);
         f_.set();
      } catch (Exception e) {
         f_.setException(e);
      }
   }

   @Override
   public void setLocale(final String optionalLocale,
                         final Future<Void> f_)
   {
      // The locale change is applied in sm under the key of the session bound to this connection.
      final String hmsUserSessionId =
                                    VlsiSessionUtil
                                                   .getSessionOfServerFuture((ServerFuture<?>) f_)
                                                   .getKey();
      sm.setLocale(hmsUserSessionId, optionalLocale);
      f_.set();
   }

   /**
    * Ends the sessions with the given keys; any exception from sm fails the future.
    */
   @Override
   public void terminate(final String[] sessionKey, Future<Void> future)
   {
      try {
         sm.terminate(sessionKey);
      } catch (Exception ex) {
         future.setException(ex);
         return;
      }
      future.set();
   }

   /*
    * LOGIN METHOD IMPLEMENTATIONS
    */

   @Override
   public void login(final ManagedObjectReference peer,
                     final String peerItemId,
                     final String locale,
                     final Future<UserSession> f_)
   {
      // Login of a VC user with a SAML token; all failures after the already-logged-in check are
      // reported through the future.
      if (isAlreadyLogged(f_)) {
         return;
      }

      // A missing peer reference is passed on as a null peer id.
      final String peerId = peer != null ? peer.getValue() : null;

      try {
         // SAML token from the request body, or from the request context
         // when there is no body
         final Activation activation = ((ServerFuture<?>) f_).getActivation();
         SamlToken signToken;
         if (activation.getRequest() != null
             && activation.getRequest().getRequestBody() != null)
         {
            // Only tokens signed by one of the configured SSO signing certificates are accepted.
            signToken =
                      activation.findSamlToken(Arrays.asList(this.ssoFactory
                                                                            .getSigningCerts()));
         } else {
            signToken =
                      ThreadLocalStorage.getRequestContext().getSignInfo()
                                        .getSamlToken();
         }

         // The peer type is always VC on this path.
         final HmsUserSession session =
                                      this.sm.login(SessionManagerInternal.PeerType.VC,
                                                    peerId,
                                                    signToken,
                                                    peerItemId,
                                                    locale);
         session.setSessionInfo(RequestInfo.get(activation));

         if (setSessionObject((ServerFuture<?>) f_, session, false)) {
            f_.set(session);
         } else {
            cleanupInvalidSession(session);
            f_.setException(this.sm
                                   .getInvalidLoginFault(session.getUserName(),
                                                         session.getKey()));
         }

      } catch (final Exception e) {
         f_.setException(e);
      }
   }

   /**
    * Login with an existing VC session id; unlike the other logins, a failed binding is reported
    * as a plain RuntimeException.
    */
   @Override
   public void loginByVcSessionId(final String vcSessionId,
                                  final String userName,
                                  final String optionalLocale,
                                  final Future<UserSession> responseFuture)
   {
      if (isAlreadyLogged(responseFuture)) {
         return;
      }

      try {
         final HmsUserSession currentSessionObject =
                                                   this.sm.login(vcSessionId,
                                                                 userName,
                                                                 false,
                                                                 optionalLocale);

         currentSessionObject.setSessionInfo(RequestInfo.get(((ServerFuture<?>) responseFuture)
                                                                                               .getActivation()));

         if (!setSessionObject((ServerFuture<?>) responseFuture,
                               currentSessionObject,
                               false))
         {
            log.debug("Could not assign current session ID and Ticket to user connection.");
            cleanupInvalidSession(currentSessionObject);
            // Thrown inside the try, so it is caught below and set on the future after the session
            // has been cleaned up.
            throw new RuntimeException("Session assignment failed");
         }
         log.debug("Session assignment succeeded");

         responseFuture.set(currentSessionObject);
      } catch (Exception e) {
         responseFuture.setException(e);
      }

   }

   /**
    * Looks the session up in sm by key and converts it to the JVSL session type.
    */
   public com.vmware.jvsl.security.authentication.UserSession findUserSession(String hmsUserSessionKey)
   {
      return SessionAdapter.toJvslSession(sm.findHmsUserSession(hmsUserSessionKey));
   }

   /**
    * Uses the session bound to the activation only for its key and re-reads it from sm, so a
    * session that sm no longer knows is not returned; returns null when nothing is bound.
    */
   @Override
   public com.vmware.jvsl.security.authentication.UserSession findUserSession(Activation activation)
   {
      final HmsUserSession activationHmsSession =
                                                VlsiSessionUtil.getSessionOfActivation(activation);

      if (activationHmsSession != null) {
         return SessionAdapter.toJvslSession(sm.findHmsUserSession(activationHmsSession
                                                                          .getKey()));
      }
      return null;
   }

   /**
    * Refreshes the activity time on both the bound session object and the record held by sm.
    */
   public void updateLastActiveTime(Activation activation)
   {
      final UserSession hmsSession =
                                   VlsiSessionUtil
                                                  .getSessionOfActivation(activation);
      if (hmsSession != null) {
         hmsSession.setLastActiveTime(Calendar.getInstance());
         sm.updateLastActiveTime(hmsSession.getKey());
      }
   }

   @Override
   public void debug(final String[] query,
                     final Object[] params,
                     final Future<String[]> _f)
   {
      // Ignores its arguments and always answers with the single string "working".
      _f.set(new String[] { "working" });
   }

   /*
    * PEER AND TOKEN METHODS
    */

   @Override
   public void loginHmsServerByToken(final ManagedObjectReference site,
                                     final String ticket,
                                     final String locale,
                                     final Future<UserSession> f_)
   {
      // Requires a session already bound to the connection; the remote login by ticket is recorded
      // under its key.
      final String hmsUserSessionId =
                                    VlsiSessionUtil
                                                   .getSessionOfServerFuture((ServerFuture<?>) f_)
                                                   .getKey();

      final UserSession session;
      try {
         session =
                 sm.loginHmsServerByToken(site.getValue(),
                                          ticket,
                                          hmsUserSessionId,
                                          locale);
      } catch (final Exception e) {
         f_.setException(e);
         return;
      }
      f_.set(session);
   }

   @Override
   public void remoteLoginPeerByToken(final String ticket,
                                      final String locale,
                                      final Future<UserSession> f_)
   {

      // Peer login by ticket, requiring a verified client certificate before the ticket is
      // checked.
      if (isAlreadyLogged(f_)) {
         return;
      }

      try {
         // The certificate is checked before sm sees the ticket, so an unknown peer never reaches
         // the ticket check.
         verifyClientCert((ServerFuture<?>) f_);
      } catch (Exception ex) {
         f_.setException(FaultFactory.unpackRuntimeFault(ex));
         return;
      }

      try {
         final HmsUserSession session =
                                      this.sm.remoteLoginPeerByToken(ticket,
                                                                     locale);
         session.setSessionInfo(RequestInfo.get(((ServerFuture<?>) f_).getActivation()));

         if (setSessionObject((ServerFuture<?>) f_, session, false)) {
            f_.set(session);
         } else {
            cleanupInvalidSession(session);
            f_.setException(this.sm.getInvalidLoginFault(session.getUserName(),
                                                         session.getKey()));
         }
      } catch (final Exception e) {
         f_.setException(e);
      }

   }

   @Override
   public void createPeerAuthRequest(final ManagedObjectReference site,
                                     PeerAuthRequestSpec spec,
                                     final Future<String> f_)
   {
      // The session lookup is inside the try, so a failure there is also reported through the
      // future.
      try {
         final String hmsUserSessionId =
                                       VlsiSessionUtil
                                                      .getSessionOfServerFuture((ServerFuture<?>) f_)
                                                      .getKey();
         f_.set(sm.createPeerAuthRequest(site, spec, hmsUserSessionId));
      } catch (final Exception exc) {
         f_.setException(exc);
      }
   }

   @Override
   public void remoteSetPeerAuthRequest(final ManagedObjectReference site,
                                        PeerAuthRequestSpec spec,
                                        String authRequestId,
                                        final Future<String> f_)
   {
      try {
         // No session or certificate check is made here; the arguments go straight to sm.
         f_.set(sm.remoteSetPeerAuthRequest(site,
                                            spec,
                                            authRequestId));
      } catch (final Exception exc) {
         f_.setException(exc);
      }
   }

   @Override
   public void getAuthRequest(String authRequestId,
                              Future<PeerAuthRequestSpec> f_)
   {
      // Requires a holder-of-key SAML token signed by an SSO signing certificate; every token
      // problem is reported as a bare InvalidLogin.
      final Activation activation = ((ServerFuture<?>) f_).getActivation();
      final X509Certificate[] ssoSignCerts =
                                           this.ssoFactory.getSigningCerts();
      SamlToken token;

      try {
         token = activation.findSamlToken(Arrays.asList(ssoSignCerts));
      } catch (final Exception exc) {
         log.warn("Unable to find valid HOK token." , exc);
         f_.setException(new InvalidLogin());
         return;
      }

      // A missing token and a token with any other confirmation type, such as bearer, are both
      // rejected.
      if (token == null
          || token.getConfirmationType() != ConfirmationType.HOLDER_OF_KEY)
      {
         f_.setException(new InvalidLogin());
         return;
      }

      try {
         f_.set(this.sm.getAuthRequest(token, authRequestId));
      } catch (final Exception exc) {
         f_.setException(exc);
      }
   }

   /*
    * HELPER METHODS
    */

   private boolean setSessionObject(ServerFuture<?> serverFuture,
                                    HmsUserSession session,
                                    boolean isLogout)
   {
      // Delegates binding or detaching to the shared helper with this class's logger; isLogout
      // selects which.
      return VlsiSessionUtil.setSessionObject(serverFuture,
                                              session,
                                              log,
                                              isLogout);
   }

   /**
    * Detaches and cleans up the bound session, then closes the transport session in every case.
    */
   private void logoutInternal(final ServerFuture<Void> f_)
   {
      try {
         final HmsUserSession hmsUserSession =
                                             VlsiSessionUtil
                                                            .getSessionOfServerFuture(f_);
         // With no bound session there is nothing to clean up, but the finally block still closes
         // the transport session.
         if (hmsUserSession == null) {
            return;
         }
         // Detaching comes first so the connection no longer carries the session even when cleanup
         // is postponed.
         setSessionObject(f_, hmsUserSession, true);

         // A session with running tasks is only marked as logged out and its cleanup in sm is
         // skipped here.
         if (!hmsUserSession.canBeClosed()) {
            log.info("Trying to log out for session with ID: "
                     + hmsUserSession.getClientSessionIdHash()
                     + " which has running tasks."
                     + " Session cleanup will be postponed.");
            hmsUserSession.setLoggedOut(true);
            return;
         }

         sm.cleanupSession(hmsUserSession.getKey());
      } finally {
         // The finally block runs on every path, including the early returns and any exception
         // from sm.
         final Session session = f_.getActivation().getSession();
         if (session != null) {
            session.closeSession();
         }
      }
   }
}
