/* Stand-in for the session library's local virtualization manager: an administrative view logged in as
 * the solution user, and per-user views for SSO user sessions (logged in with the user's delegated
 * token), cached per session in the view registry. Calls without a user session, system sessions
 * and sessions without a token of their own use the administrative view. */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.AbstractServer;
import com.vmware.jvsl.sessions.net.impl.PersistentConnection;
import com.vmware.jvsl.util.VmodlVersions;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.LoggerFactory;

public class VcServerImpl extends AbstractServer<VcServerView> implements VcServer {
   private final ServerViewRegistry viewRegistry;
   private final ScheduledExecutorService pcmPollerExecutor;
   private final Executor pcmUpdateHandlerExecutor;
   private final ServerViewImpl adminView;
   private final Object userViewLock = new Object();

   public VcServerImpl(String address, int port, boolean useSsl, Executor executor, HttpConfiguration httpConfiguration,
         LoginHandler adminLoginHandler, ServerViewRegistry viewRegistry, ScheduledExecutorService pcmPollerExecutor,
         Executor pcmUpdateHandlerExecutor, ScheduledExecutorService scheduledExecutor) {
      super(new VcSoapStubAdapterFactory(address, port, vcVersion(), useSsl, false, false, executor,
            httpConfiguration, null), LoggerFactory.getLogger("jvsl.sessions.vc." + address));
      this.viewRegistry = viewRegistry;
      this.pcmPollerExecutor = pcmPollerExecutor;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
      this.adminView = new ServerViewImpl(
            new PersistentConnection(adapterFactory, new VcConnectionHandler(adminLoginHandler), log),
            pcmPollerExecutor, pcmUpdateHandlerExecutor, "jvsl.monitor.vc.admin." + address);
   }

   static VmodlVersion vcVersion() {
      return VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(VmodlVersions.getVcVmodlVersion());
   }

   @Override
   public VcServerView getAdminView() {
      return adminView;
   }

   @Override
   public VcServerView getVcUserView() throws InterruptedException, ExecutionException {
      UserSession session = ThreadLocalStorage.getSession();
      if (session == null || session instanceof SystemSession || !(session instanceof LoginHandlerSupplier)) {
         return adminView;
      }
      synchronized (userViewLock) {
         ServerView<?> cached = viewRegistry.findView(session.getKey(), this);
         if (cached != null) {
            return (VcServerView) cached;
         }
         ServerViewImpl userView = new ServerViewImpl(
               new PersistentConnection(adapterFactory,
                     new VcConnectionHandler(((LoginHandlerSupplier) session).getLoginHandler()), log),
               pcmPollerExecutor, pcmUpdateHandlerExecutor, "jvsl.monitor.vc.user." + session.getUserName());
         try {
            userView.start();
         } catch (InterruptedException | ExecutionException | RuntimeException e) {
            try {
               userView.stop();
            } catch (Exception cleanup) {
               log.warn("Cannot clean up a failed user view", cleanup);
            }
            throw e;
         }
         viewRegistry.registerView(session.getKey(), this, userView);
         return userView;
      }
   }

   @Override
   public void start() throws InterruptedException, ExecutionException {
      adminView.start();
   }

   @Override
   public void stop() throws InterruptedException, ExecutionException {
      adminView.stop();
   }

   @Override
   public String toString() {
      return "VC " + getAddress() + ":" + getPort();
   }
}
