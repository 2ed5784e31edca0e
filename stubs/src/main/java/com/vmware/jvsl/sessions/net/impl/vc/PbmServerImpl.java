/* Stand-in for the session library's storage-policy service, served next to the local VC under the
 * path /pbm/sdk: one persistent connection that reads the service content, logs in with the
 * holder-of-key token of the administrative VC login's token service and is pinged by reading the
 * content again. */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.PbmConnectionContext;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.impl.AbstractConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.AbstractServer;
import com.vmware.jvsl.sessions.net.impl.PersistentConnection;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.sessions.net.impl.VmomiPingConnectionHandler;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.auth.SessionManager;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.version.version2;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public class PbmServerImpl extends AbstractServer<PbmServerView> implements PbmServer {
   public static final String PBM_PATH = "/pbm/sdk";
   static final int PING_INTERVAL_MILLIS = 20000;

   private final PbmViewImpl adminView;

   public PbmServerImpl(String address, int port, boolean useSsl, Executor executor,
         HttpConfiguration httpConfiguration, Supplier<HokStsService> stsService) {
      super(new SoapStubAdapterFactory(address, port, PBM_PATH,
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version2.class), useSsl, executor,
            httpConfiguration), LoggerFactory.getLogger("jvsl.sessions.pbm." + address));
      this.adminView = new PbmViewImpl(new PersistentConnection(adapterFactory, new PbmConnectionHandler(stsService),
            log));
   }

   @Override
   public PbmServerView getAdminView() {
      return adminView;
   }

   @Override
   public void start() throws InterruptedException, ExecutionException {
      adminView.start();
   }

   @Override
   public void stop() throws InterruptedException, ExecutionException {
      adminView.stop();
   }

   static final class PbmConnectionHandler extends AbstractConnectionHandler<PbmConnectionContext> {
      private final Supplier<HokStsService> stsService;

      PbmConnectionHandler(Supplier<HokStsService> stsService) {
         this.stsService = stsService;
      }

      @Override
      protected PbmConnectionContext createContext(SoapStubAdapterFactory factory) {
         Client client = factory.createAdapter();
         PbmConnectionContext ctx = null;
         try {
            ServiceInstance si = client.createStub(ServiceInstance.class, new MoRef(ServiceInstance.class, "ServiceInstance"));
            ctx = new PbmConnectionContext(client, factory.getVersion(), si.retrieveContent());
         } finally {
            if (ctx == null) {
               client.shutdown();
            }
         }
         return ctx;
      }

      @Override
      public void doLogin(PbmConnectionContext ctx) {
         HokStsService sts = stsService.get();
         if (sts != null) {
            ctx.getVmomiClient().createStub(SessionManager.class, ctx.getSic().getSessionManager())
                  .loginByToken(sts.getToken().toXml());
         }
      }

      @Override
      public void pingSession(PbmConnectionContext ctx) throws ExecutionException {
         try {
            ctx.getVmomiClient().createStub(ServiceInstance.class, new MoRef(ServiceInstance.class, "ServiceInstance"))
                  .retrieveContent();
         } catch (RuntimeException e) {
            throw new ExecutionException(e);
         }
      }
   }

   static final class PbmViewImpl implements PbmServerView {
      private final PersistentConnection connection;

      PbmViewImpl(PersistentConnection connection) {
         this.connection = connection;
      }

      @Override
      @SuppressWarnings("unchecked")
      public PbmConnectionContext getConnectionContext() {
         PbmConnectionContext ctx = ((VmomiPingConnectionHandler<PbmConnectionContext>) connection
               .getPingConnectionHandler()).getConnectionContext();
         if (ctx == null) {
            throw new IllegalStateException("Not connected");
         }
         return ctx;
      }

      @Override
      public ProfileManager getPbmProfileManager() {
         ServiceInstanceContent sic = getConnectionContext().getSic();
         return createStub(ProfileManager.class, sic.getProfileManager());
      }

      @Override
      public void start() throws InterruptedException, ExecutionException {
         connection.start(PING_INTERVAL_MILLIS, true);
      }

      @Override
      public void stop() throws InterruptedException, ExecutionException {
         connection.stop();
      }
   }
}
