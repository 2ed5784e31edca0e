/*
 * Schedules renewal of an SSO client's token shortly before it expires and reports each outcome to
 * a listener. start schedules the first renewal from the client's current token. Each RenewTask
 * refreshes the token, schedules the next renewal from the new token and then passes the result
 * on, so renewals chain until reset cancels the pending task. All managers share one static
 * single-thread scheduler, so their renewals run one after another.
 */
package com.vmware.hms.o11n.connection.impl.cis;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenLifecycleManager {
   private static final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(1);
   private static final Logger _logger = LoggerFactory.getLogger(TokenLifecycleManager.class);

   /**
    * Renewal fires 300,000 ms, i.e. five minutes, before expiry.
    */
   private final static int RENEWAL_LEEWAY = 5 * 60 * 1000;

   interface ITokenLifecycleListener {
      void onTokenUpdated(SamlToken token, PrivateKey privateKey);

      void onTokenReset();
   }

   private final ITokenLifecycleListener _listener;

   private SSOClient _ssoClient;

   private AtomicReference<ScheduledFuture<?>> _nextTask = new AtomicReference<ScheduledFuture<?>>();

   public TokenLifecycleManager(ITokenLifecycleListener listener, SSOClient ssoClient) {
      _listener = listener;
      _ssoClient = ssoClient;
   }

   public void start() {
      // Needs a logged-in client, since the delay is computed from lastToken.
      _nextTask.set(scheduleRenewal(_ssoClient.lastToken()));
   }

   protected void reset() {
      ScheduledFuture<?> nextTask = _nextTask.get();
      if (nextTask != null) {
         // The listener is told only when cancel succeeds; a future that has already completed or
         // was cancelled before yields false, so a repeated reset does nothing.
         if (nextTask.cancel(false)) {
            _listener.onTokenReset();
         }
      }
   }

   private ScheduledFuture<?> scheduleRenewal(SamlToken token) {
      // E.g. expiry 600,000 ms from now gives 600,000 - 300,000 = 300,000 ms; a token with under
      // five minutes left gives a negative delay, which the executor treats as run immediately.
      long delay = token.getExpirationTime().getTime() - new Date().getTime() - RENEWAL_LEEWAY;

      return _executor.schedule(new RenewTask(token), delay, TimeUnit.MILLISECONDS);
   }

   private class RenewTask implements Runnable {

      private SamlToken _token;

      RenewTask(SamlToken token) {
         _token = token;
      }

      @Override
      public void run() {
         SamlToken token = null;
         PrivateKey privateKey = null;
         try {
            Date startDate = _token.getStartTime();
            Date expirationDate = _token.getExpirationTime();
            // Measured in milliseconds, e.g. start 12:00 and expiry 12:10 give 600,000.
            long tokenLifetime = expirationDate.getTime() - startDate.getTime();

            // The measured lifetime, in seconds, becomes the duration requested for the renewed
            // token.
            _ssoClient.setTokenDuration(TimeUnit.MILLISECONDS.toSeconds(tokenLifetime));
            /* Renew the token */
            token = _ssoClient.refresh();
            privateKey = _ssoClient.lastPrivateKey();

            // Stores the next future so a later reset cancels the pending renewal, not the
            // finished one.
            _nextTask.set(scheduleRenewal(token));
            _logger.trace("SAML token is scheduled for renewal.");
         } catch (Exception e) {
            _logger.error("Failed to renew SAML token.", e);
            // After a failure no further renewal is scheduled, so the chain ends here.
            _listener.onTokenReset();
            return;
         }
         // Runs only after a successful renewal.
         _listener.onTokenUpdated(token, privateKey);
      }
   }
}
