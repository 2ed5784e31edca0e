package com.vmware.hms.apps.util.run;

import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.run.VlsiRunnable;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.hms.version.internal.versions;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs a closure in an authenticated sessions with HMS. This is a peer usage
 * of the SDK (as opposed to Proxy).
 */
public abstract class HmsRunnable {

   /**
    * The VC login (if used).
    */
   protected VcLogin vcLogin;

   /**
    * The client.
    */
   protected Client client;

   /**
    * The session.
    */
   protected UserSession session;

   /**
    * The VC side session.
    */
   protected com.vmware.vim.binding.vim.UserSession vcSession;

   /**
    * The input arguments.
    */
   private Map<String, String> args;

   /**
    * Creates a new HmsRunnable that uses username and password to login to VC,
    * obtain an SDK Tunnel, and then create a session with HMS by using the
    * sessionkey of the VC session which gives the HMS session permissions to
    * perform things like extension manager operations.
    *
    * @param args
    *         arguments map
    *
    *              * <pre>
    *         		user					                The admin username												- REQUIRED
    *         		pass						            The admin password												- REQUIRED
    *         		host						            The host to connect												- REQUIRED
    *         		port						            The port number													- OPTIONAL - The port number defaults to 443.
    *         	</pre>
    */
   public HmsRunnable(Map<String, String> args) {
      this.args = args;
   }

   /**
    * Creates a new HmsRunnable that uses a VC session sessionKey to create a
    * session with HMS. This allows extenal systems (such as SSO) to participate
    * in the login process.
    *
    * @param args
    *           arguments map
    *
    * @param vcLogin
    *           the VcLogin instance
    *
    * <pre>
    *            host					The host to connect												- REQUIRED
    *            port					The port number													- OPTIONAL - The port number defaults to 443.
    *         </pre>
    */
   public HmsRunnable(Map<String, String> args, VcLogin vcLogin) {
      this(args);
      this.vcLogin = vcLogin;
   }

   /**
    * Run the closure.
    */
   public abstract void run() throws Exception;

   /**
    * Creates a new HMS runnable
    *
    * @param closure
    */
   public static void withHms(final HmsRunnable closure) {
      VcRunnable.withVc(new SdkTunnelVcRunnable(closure.args, closure.vcLogin) {
         @Override
         public void run() throws Exception {
            // VC SDK sessionKey
            com.vmware.vim.binding.vim.UserSession vcUserSession = this.session;

            ExtensionManager extensionManager = this.client.createStub(ExtensionManager.class,
               this.getContent().getExtensionManager());

            Future<Extension> fExtension = new BlockingFuture<>();
            extensionManager.findExtension(closure.args.get("extkey"), fExtension);
            Extension extension = fExtension.get();
            final String serverUrl = extension.getServer()[0].getUrl();
            final String serverThumbprint = extension.getServer()[0].getServerThumbprint();

            final ExtURI extUri = new ExtURI(serverUrl);

            VlsiRunnable.withClient(new VlsiRunnable(extUri.getUri()) {
               @Override
               protected HttpConfiguration createHttpConfiguration() {
                  HttpConfigurationImpl result = new HttpConfigurationImpl();
                  result.setThumbprintVerifier(new SingleThumbprintVerifier(extUri.getUri().getHost(), serverThumbprint));
                  return result;
               }

               @Override
               protected Class<?> getVersion() {
                  return versions.HMS_VERSION_NEWEST;
               }

               @Override
               protected void connect(HttpConfiguration config, Executor executor) throws Exception {
                  if (extUri.getProxy() != null) {
                     int port = extUri.getProxy().getPort();
                     if (port == -1) {
                        port = 80;
                     }
                     config.setDefaultProxy(extUri.getProxy().getHost(), port, "http");
                  }

                  super.connect(config, executor);

                  SessionManager sessionManager = this.client.createStub(SessionManager.class,
                     new MoRef(SessionManager.class, "session-manager"));

                  // Login to HMS via the SDK Tunnel using the VC sessionKey
                  Future<UserSession> fUserSession = new BlockingFuture<>();
                  sessionManager.loginByVcSessionId(vcUserSession.getKey(), vcUserSession.getUserName(), vcUserSession.getLocale(), fUserSession);
                  UserSession userSession = fUserSession.get();

                  // Shove the stub factory/client/session into an instance variable
                  closure.client = this.client;
                  closure.session = userSession;
                  closure.vcSession = vcUserSession;
               }

               @Override
               protected void cleanup() throws Exception {
                  closure.client = null;
                  closure.session = null;
                  closure.vcSession = null;

                  try {
                     SessionManager sessionManager = this.client.createStub(SessionManager.class,
                        new MoRef(SessionManager.class, "session-manager"));

                     Future<Void> fLogout = new BlockingFuture<>();
                     sessionManager.logout(fLogout);
                     fLogout.get();
                  } finally {
                     // ensure super is called with the finally blocks
                     super.cleanup();
                  }
               }

               @Override
               protected void run() throws Exception {
                  // Run the predefined closure
                  closure.run();
               }
            });
         }
      });
   }
}
