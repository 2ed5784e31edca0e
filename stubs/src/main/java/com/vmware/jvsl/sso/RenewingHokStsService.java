/* Stand-in for the SSO library's holder-of-key client that keeps its token fresh in the background:
 * it serves the tokens of the wrapped client and refreshes them on a schedule, before they expire. */
package com.vmware.jvsl.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenewingHokStsService extends HokStsService {
   private static final Logger log = LoggerFactory.getLogger(RenewingHokStsService.class);
   private static final long RETRY_MILLIS = TimeUnit.SECONDS.toMillis(30);

   private final HokStsService delegate;
   private final ScheduledExecutorService scheduler;

   public RenewingHokStsService(HokStsService delegate, ScheduledExecutorService scheduler) {
      super(delegate.stsEndpoint, delegate.signingCerts);
      this.delegate = delegate;
      this.scheduler = scheduler;
      schedule(0);
   }

   private void schedule(long delayMillis) {
      if (scheduler == null) {
         return;
      }
      scheduler.schedule(this::refresh, delayMillis, TimeUnit.MILLISECONDS);
   }

   private void refresh() {
      try {
         SamlToken t = delegate.getToken();
         long lifetime = t.getExpirationTime().getTime() - System.currentTimeMillis();
         schedule(Math.max(RETRY_MILLIS, lifetime - REFRESH_MARGIN_MILLIS));
      } catch (Exception e) {
         log.warn("Cannot refresh the solution token, will retry", e);
         schedule(RETRY_MILLIS);
      }
   }

   @Override
   public PrivateKey getPrivateKey() {
      return delegate.getPrivateKey();
   }

   @Override
   public X509Certificate getCertificate() {
      return delegate.getCertificate();
   }

   @Override
   public SamlToken getToken() {
      return delegate.getToken();
   }

   @Override
   public SamlToken acquireSolutionToken() {
      return delegate.acquireSolutionToken();
   }

   @Override
   public SamlToken getTokenByToken(TokenSpec spec) {
      return delegate.getTokenByToken(spec);
   }

   @Override
   public SamlToken renewToken(SamlToken token, long lifetimeSeconds) {
      return delegate.renewToken(token, lifetimeSeconds);
   }
}
