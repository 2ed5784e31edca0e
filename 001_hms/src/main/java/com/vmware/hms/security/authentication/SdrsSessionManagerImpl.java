/*
 * Serves the sdrs-session-manager managed object. It logs a VC peer in from the SAML token on the
 * current call, binds the new session to that call, and logs it out again. Session state lives in
 * SessionManagerInternal, and VlsiSessionUtil attaches or clears the session on the ServerFuture.
 * When binding fails, the just-created session is logged out so it does not remain open.
 * loginByToken reports every outcome through its Future rather than throwing.
 */
package com.vmware.hms.security.authentication;

import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.vmomifacade.adapters.SdrsSessionManagerBase;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.vim.binding.hmsdrs.SdrsSessionManager;
import com.vmware.vim.binding.hmsdrs.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hmsdrs.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SdrsSessionManagerImpl extends SdrsSessionManagerBase implements SdrsSessionManager {

    public static final Logger log = LoggerFactory
          .getLogger("jvsl.security.authentication.sdrssm");

    /**
     * Field injection means this is null until Spring populates it, and loginByToken needs it for
     * the signing certificates.
     */
    @Autowired
    protected SsoConfigFactory ssoFactory;

    private final SessionManagerInternal sm;

    /**
     * The server guid comes from the session manager, which throws NotInitializedException if it
     * is not ready yet.
     */
    public SdrsSessionManagerImpl(SessionManagerInternal sessionManagerInternal) throws NotInitializedException {
        super(getVmodlTypeName(SdrsSessionManager.class), "sdrs-session-manager",
              sessionManagerInternal.getServerGuid());
        this.sm = sessionManagerInternal;
    }

    @Override
    public void logout(Future<Void> f) {
        // The session is cleared from the call before it is ended; if clearing fails,
        // setSessionObject has already logged it out, and sm.logout then runs again with the same
        // key.
        HmsUserSession userSession = VlsiSessionUtil
              .getSessionOfServerFuture((ServerFuture<Void>) f);
        if (userSession == null) {
            f.setException(new InvalidLogin());
            return;
        }
        setSessionObject((ServerFuture<Void>) f, userSession, true);
        sm.logout(userSession.getKey());
        f.set();
    }

    @Override
    public void loginByToken(String unused, String locale,
          Future<Void> f) {
        try {
            // Rejecting a call that already carries a session keeps one call from holding two
            // logins.
            checkNotAlreadyLoggedIn(((ServerFuture<Void>) f));
            // The token is looked up in the call's activation and checked against the signing
            // certificates from the SSO configuration.
            SamlToken signToken = ((ServerFuture<Void>) f).getActivation()
                  .findSamlToken(Arrays.asList(ssoFactory.getSigningCerts()));
            HmsUserSession userSession = sm.login(SessionManagerInternal.PeerType.VC, null, signToken, null, locale);
            // If binding fails the session has already been logged out, and the fault from
            // getInvalidLoginFault is thrown so the catch blocks below report it.
            if (!setSessionObject((ServerFuture<Void>) f, userSession, false)) {
                throw sm.getInvalidLoginFault(
                      userSession.getUserName(),
                      userSession.getKey());
            }
            f.set();
        } catch (AlreadyLoggedIn | InvalidLogin e) {
            f.setException(e);
        } catch (Exception e) {
            log.error("Failed to verify credenatials", e);
            f.setException(new CannotVerifyCredentialsFault(e
                  .getMessage()));
        }
    }

    /**
     * Verifies that future does not contain session
     * @param f the future of the current call
     * @throws AlreadyLoggedIn when a session is already attached
     */
    private void checkNotAlreadyLoggedIn(ServerFuture<Void> f)
        throws AlreadyLoggedIn {
        if (VlsiSessionUtil.getSessionOfServerFuture(f) != null) {
            throw new AlreadyLoggedIn();
        }
    }

    /**
     * Errors are swallowed and logged at debug level so cleanup never hides the failure that
     * triggered it.
     */
    private void cleanupInvalidSession(HmsUserSession session) {
        try {
            sm.logout(session.getKey());
        } catch (Exception e) {
            log.debug("Cleaning up invalid session failed.", e);
        }
    }

    /**
     * With clear set the session is detached from the call, otherwise it is attached; either way a
     * failure triggers cleanup and returns false.
     */
    private boolean setSessionObject(ServerFuture<?> future, HmsUserSession usersession, boolean clear) {
        if (!VlsiSessionUtil.setSessionObject(future, usersession, log, clear)) {
            cleanupInvalidSession(usersession);
            return false;
        }
        return true;
    }
}
