/* Stand-in for the session library's login of the administrative VC connection: the solution user's
 * holder-of-key token, signed with the solution's key. */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sso.HokStsService;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

public class SolutionLoginHandler implements LoginHandler {
   private final Supplier<HokStsService> stsService;
   private final String locale;

   /** @param stsService asked for the solution's token service at each login */
   public SolutionLoginHandler(Supplier<HokStsService> stsService, String locale) {
      this.stsService = stsService;
      this.locale = locale;
   }

   @Override
   public void doLogin(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      try {
         HokStsService sts = stsService.get();
         SsoLoginHandler.loginByToken(ctx, sts.getPrivateKey(), sts.getToken(), locale);
      } catch (RuntimeException e) {
         throw new ExecutionException(e);
      }
   }

   @Override
   public void doCleanup() {
   }
}
