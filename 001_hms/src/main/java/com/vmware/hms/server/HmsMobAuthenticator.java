/*
 * Authenticates managed object browser users by trading their username and password for a
 * delegated SAML token from the SSO token service, then logging in to the local HMS session
 * manager with that token over the caller's vmomi session. authenticate first puts a placeholder
 * auth record on the future, replaces it with a session-bound record once login succeeds, and
 * clears it on any failure. The session-bound record later logs that same session out through
 * sessionClosed.
 */
package com.vmware.hms.server;

import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.jvsl.sso.BearerStsService;
import com.vmware.jvsl.sso.StsService;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vim.vmomi.server.LocalClient;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of basic authentication for MOB.
 */
public class HmsMobAuthenticator implements Authenticator {
   /**
    * Injected by Spring after construction; both factories are read only inside authenticate, so
    * they must be wired before the first login attempt.
    */
   @Autowired
   protected SsoConfigFactory ssoConfigFactory;
   @Autowired
   protected LookupServiceFactory lookupServiceFactory;

   // Local client for communicating with vmomi
   private final LocalClient localClient;

   private final Logger log = LoggerFactory.getLogger("hms.mob");

   // Information about the user authenticated for the
   // corresponding session
   private class HmsSessionAuthData implements SessionAuthData {
      /**
       * The session stays null in the placeholder created at the start of authenticate and is set
       * only after login has succeeded.
       */
      private final String username;
      private final Session session;

      private HmsSessionAuthData(final String username, final Session session) {
         super();
         this.username = username;
         this.session = session;
      }

      @Override
      public String getUser() {
         return this.username;
      }

      /**
       * Called by the vmomi implementation when a session is closed.
       */
      @Override
      public void sessionClosed() {
         // Create the stub
         ManagedObjectReference moRef = new MoRef(
            SessionManager.class, "session-manager");
         // The stub is bound to this record's session so that the logout applies to that session
         // only.
         VmodlVersion hmsVersion = VmodlVersionMap.Factory
            .getVmodlVersionMap().getVersion(versions.HMS_VERSION_NEWEST);
         SessionManager hmsSessionManager = (SessionManager) localClient
            .createStub(SessionManager.class, moRef, hmsVersion, this.session);

         // Logout
         try {
            hmsSessionManager.logout();
         } catch (final Throwable e) {
            // The user is about to leave, so just ignore the error.
         }
      }
   }

   public HmsMobAuthenticator(final LocalClient localClient) {
      super();
      this.localClient = localClient;
   }

   // Authenticating user by first login into vmomi and then passing
   // the info to the caller
   @Override
   public void authenticate(final String username, final String password, final Future future) {
      // Create a unpopulated placeholder for the user auth data, so that
      // we can get the username, if needed, during the login() call.
      future.setSessionAuthData(new HmsSessionAuthData(username, null));

      try {
         // Create stub
         ManagedObjectReference moRef = new MoRef(SessionManager.class,
            "session-manager");
         VmodlVersion hmsVersion = VmodlVersionMap.Factory
            .getVmodlVersionMap().getVersion(versions.HMS_VERSION_NEWEST);
         // Binding the stub to the future's session makes the login below establish that browser
         // session.
         SessionManager hmsSessionManager = (SessionManager) localClient
            .createStub(SessionManager.class, moRef, hmsVersion, future.getSession());

         // Login
         StsService sts = new BearerStsService(lookupServiceFactory.getSsoStsEndpoint(), ssoConfigFactory.getSigningCerts());
         // Requests a renewable token with delegation allowed; 600 is the lifetime value handed to
         // the builder. Any failure from the token service lands in the catch below.
         SamlToken delegatedToken = sts.getToken(username, password,
             new TokenSpec.Builder(600L)
                   .delegationSpec(new TokenSpec.DelegationSpec(true))
                   .renewable(true)
                   .createTokenSpec());

         // Log in to vmomi with the delegated token attached to the request
         RequestContextImpl reqCtx = new RequestContextImpl();
         reqCtx.setSignInfo(new SignInfoImpl(null, delegatedToken));
         ((Stub)hmsSessionManager)._setRequestContext(reqCtx);
         // Username and password are null here because the caller's identity travels in the token
         // attached to the request context above.
         hmsSessionManager.login(null, null, "en");

         // Now that logged in, populate the session data for the supplied
         // session
         future.setSessionAuthData(new HmsSessionAuthData(username, future
            .getSession()));
      } catch (final Exception e) {
         log.error("Cannot log in user " + username, e);
         // Clearing the auth data means a failed login leaves the future with nothing, not the
         // placeholder set at the start.
         future.setSessionAuthData(null);
      }
   }
}
