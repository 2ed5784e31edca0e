/* Stand-in for the session library's login to the virtualization manager with a user's SSO token that
 * is held by the solution's key: the session manager call is signed with that key and token. A
 * renewable token is renewed through the token service before it runs out. */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.PrivateKey;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoLoginHandler implements LoginHandler {
   private static final Logger log = LoggerFactory.getLogger(SsoLoginHandler.class);
   /** A token closer than this to its expiry is renewed before it is used. */
   static final long RENEW_MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(1);

   private final PrivateKey solutionKey;
   private final HokStsService stsService;
   private final ScheduledExecutorService scheduledExecutor;
   private final String locale;
   private volatile SamlToken token;
   private ScheduledFuture<?> renewal;

   public SsoLoginHandler(PrivateKey solutionKey, SamlToken delegatedToken, HokStsService stsService,
         ScheduledExecutorService scheduledExecutor, String locale) {
      this.solutionKey = solutionKey;
      this.token = delegatedToken;
      this.stsService = stsService;
      this.scheduledExecutor = scheduledExecutor;
      this.locale = locale;
      scheduleRenewal();
   }

   /** Logs in on the connection's session manager with the token signed by the key. */
   static UserSession loginByToken(VcConnectionContext ctx, PrivateKey key, SamlToken token, String locale) {
      SessionManager sm = ctx.getVmomiClient().createStub(SessionManager.class, ctx.getSic().getSessionManager());
      RequestContextImpl requestContext = new RequestContextImpl();
      requestContext.setSignInfo(new SignInfoImpl(key, token));
      ((Stub) sm)._setRequestContext(requestContext);
      UserSession session = sm.loginByToken(locale);
      ctx.setUserSession(session);
      return session;
   }

   @Override
   public void doLogin(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      SamlToken current = currentToken();
      try {
         loginByToken(ctx, solutionKey, current, locale);
      } catch (RuntimeException e) {
         throw new ExecutionException(e);
      }
   }

   private synchronized SamlToken currentToken() throws ExecutionException {
      if (token.isRenewable() && token.getExpirationTime().getTime() - System.currentTimeMillis() < RENEW_MARGIN_MILLIS) {
         renew();
      }
      return token;
   }

   private synchronized void renew() throws ExecutionException {
      try {
         long lifetime = (token.getExpirationTime().getTime() - token.getStartTime().getTime()) / 1000;
         token = stsService.renewToken(token, Math.max(lifetime, 60));
      } catch (Exception e) {
         throw new ExecutionException("Cannot renew the token of " + token.getSubject(), e);
      }
   }

   private synchronized void scheduleRenewal() {
      if (scheduledExecutor == null || token == null || !token.isRenewable()) {
         return;
      }
      long delay = Math.max(0, token.getExpirationTime().getTime() - System.currentTimeMillis() - RENEW_MARGIN_MILLIS);
      renewal = scheduledExecutor.schedule(() -> {
         try {
            renew();
            scheduleRenewal();
         } catch (ExecutionException e) {
            log.warn("Token renewal failed", e);
         }
      }, delay, TimeUnit.MILLISECONDS);
   }

   @Override
   public synchronized void doCleanup() throws InterruptedException, ExecutionException {
      if (renewal != null) {
         renewal.cancel(false);
         renewal = null;
      }
   }

   public String getTokenId() {
      return token.getId();
   }

   public boolean getTokenRenewable() {
      return token.isRenewable();
   }

   public Date getTokenExpirationTime() {
      return token.getExpirationTime();
   }
}
