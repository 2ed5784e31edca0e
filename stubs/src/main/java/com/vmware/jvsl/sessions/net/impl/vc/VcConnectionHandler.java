/* Stand-in for the session library's connection handler of the virtualization manager: reads the service
 * content, logs in through a login handler, pings by asking whether its session is still active and
 * logs out on cleanup. */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.impl.AbstractConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.Client;

import java.util.concurrent.ExecutionException;

public class VcConnectionHandler extends AbstractConnectionHandler<VcConnectionContext> {
   private final LoginHandler loginHandler;

   public VcConnectionHandler(LoginHandler loginHandler) {
      if (loginHandler == null) {
         throw new IllegalArgumentException("loginHandler");
      }
      this.loginHandler = loginHandler;
   }

   public LoginHandler getLoginHandler() {
      return loginHandler;
   }

   @Override
   protected VcConnectionContext createContext(SoapStubAdapterFactory factory) {
      Client client = factory.createAdapter();
      VcConnectionContext ctx = null;
      try {
         ServiceInstance si = client.createStub(ServiceInstance.class, new MoRef(ServiceInstance.class, "ServiceInstance"));
         ServiceInstanceContent sic = si.getContent();
         ctx = new VcConnectionContext(client, factory.getVersion(), si, sic);
      } finally {
         if (ctx == null) {
            client.shutdown();
         }
      }
      return ctx;
   }

   @Override
   public void doLogin(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      loginHandler.doLogin(ctx);
   }

   /** Fails when the VC no longer knows the connection's session. */
   @Override
   public void pingSession(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      UserSession session = ctx.getUserSession();
      if (session == null) {
         return;
      }
      SessionManager sm = ctx.getVmomiClient().createStub(SessionManager.class, ctx.getSic().getSessionManager());
      if (!sm.sessionIsActive(session.getKey(), session.getUserName())) {
         throw new ExecutionException(new IllegalStateException("The VC session of " + session.getUserName()
               + " is no longer active"));
      }
   }

   @Override
   public void doCleanup(VcConnectionContext ctx) throws InterruptedException, ExecutionException {
      if (ctx.getUserSession() != null) {
         try {
            ctx.getVmomiClient().createStub(SessionManager.class, ctx.getSic().getSessionManager()).logout();
         } finally {
            ctx.setUserSession(null);
         }
      }
   }
}
