/*
 * An HMS user session authenticated through SSO. Its login is driven by an SsoLoginHandler built
 * from the solution key, delegated SAML token, STS service, scheduler and locale. The handler is
 * exposed through LoginHandlerSupplier and cleaned up when the session closes. The safe string
 * form adds the token id, renewability and expiration.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.sessions.net.impl.vc.LoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.LoginHandlerSupplier;
import com.vmware.jvsl.sessions.net.impl.vc.SsoLoginHandler;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HMS user session authenticated through SSO with a delegated token.
 */
public class SsoUserSession extends HmsUserSession implements LoginHandlerSupplier {

    /**
     * Serialization UID
     */
    private static final long
        serialVersionUID = 6087460788000009546L;

    /**
     * The logger for this class.
     */
    private static final Logger log =
        LoggerFactory.getLogger("jvsl.security.authentication.sm");

    /**
     * Login handler of this session.
     */
    protected final LoginHandler loginHandler;

    /**
     * Creates new HMS user session.
     */
    public SsoUserSession(PrivateKey solutionKey,
                          SamlToken delegatedToken,
                          HokStsService stsService,
                          ScheduledExecutorService scheduledExecutor,
                          String locale) {

        // The base session is set up first, and the login handler is then created once and never
        // replaced.
        super();

        // All five arguments go straight to the handler. This class keeps no separate copy of the
        // token or key.
        loginHandler = new SsoLoginHandler(solutionKey,
            delegatedToken,
            stsService,
            scheduledExecutor,
            locale);

    }

    @Override
    public LoginHandler getLoginHandler() {
        return this.loginHandler;
    }

    @Override
    public void sessionClosed() {

        log.debug("Closing user session: " + this.getClientSessionIdHash());

        // When the session cannot be closed yet, neither the handler cleanup nor the base close
        // runs.
        if (!this.canBeClosed()) {
            return;
        }

        try {
            // Cleanup failures are only logged, so the base close below still runs.
            this.loginHandler.doCleanup();
        } catch (InterruptedException | ExecutionException e) {
            log.warn("Failed to cleanup login handler on session close.",
                e);
        }

        // The base close runs after the handler cleanup, so the handler is released before the
        // session itself is closed.
        super.sessionClosed();

    }

    @Override
    protected StringBuilder toSafeString() {

        StringBuilder objString = super.toSafeString();

        // The field is always assigned an SsoLoginHandler in the constructor, so the token details
        // are appended after the base fields.
        if (this.loginHandler instanceof SsoLoginHandler) {

            objString.append(",\n");
            objString.append("tokenId = ");
            objString.append(((SsoLoginHandler)this.loginHandler).getTokenId());
            objString.append(",\n");
            objString.append("tokenRenewable = ");
            objString.append(((SsoLoginHandler)this.loginHandler).getTokenRenewable());
            objString.append(",\n");
            objString.append("tokenExpirationTime = ");
            objString.append(((SsoLoginHandler)this.loginHandler).getTokenExpirationTime());

        }

        return objString;

    }

}
