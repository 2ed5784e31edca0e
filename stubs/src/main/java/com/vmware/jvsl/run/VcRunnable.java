/* Stand-in for the helper library's session with the virtualization manager: withVc connects to
 * the manager's API endpoint (uri, by default https://host:port/sdk, plain http on port 80), reads
 * the service content, logs in through the VcLogin, runs the body with client, content and
 * session, then logs out and shuts the client down. Failures reach the caller unchecked. */
package com.vmware.jvsl.run;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.Executor;

public abstract class VcRunnable extends VlsiRunnable {

   static final String DEFAULT_PATH = "sdk";
   static final int DEFAULT_PORT = 443;

   protected VcLogin login;
   protected ServiceInstanceContent content;
   protected UserSession session;

   /** Login from the arguments host, port (default 443), user and pass. */
   public VcRunnable(Map<String, String> args) {
      this(new VcLogin(args.get("host"), args.get("port") == null ? DEFAULT_PORT : Integer.parseInt(args.get("port")),
            args.get("user"), args.get("pass")));
   }

   public VcRunnable(String host, int port, String user, String password) {
      this(new VcLogin(host, port, user, password));
   }

   public VcRunnable(VcLogin login) {
      super(null);
      this.login = login;
      if (login != null && login.getHost() != null) {
         try {
            this.uri = makeUri(DEFAULT_PATH);
         } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid host " + login.getHost(), e);
         }
      }
   }

   public ServiceInstanceContent getContent() {
      return content;
   }

   /** The endpoint URI with the given path on the login's host and port. */
   protected URI makeUri(String path) throws URISyntaxException {
      final int port = login.getPort();
      final String scheme = port == 80 ? "http" : "https";
      String host = login.getHost();
      if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
         host = "[" + host + "]";
      }
      return new URI(scheme + "://" + host + ":" + port + "/" + path);
   }

   @Override
   protected void connect(HttpConfiguration config, Executor executor) throws Exception {
      super.connect(config, executor);
      final ServiceInstance si = client.createStub(ServiceInstance.class, new MoRef<>(ServiceInstance.class, "ServiceInstance"));
      content = si.getContent();
      if (content != null && content.getSessionManager() != null) {
         session = login.authenticate(client.createStub(SessionManager.class, content.getSessionManager()));
      }
   }

   @Override
   protected void cleanup() throws Exception {
      try {
         if (session != null && client != null && content != null && content.getSessionManager() != null) {
            client.createStub(SessionManager.class, content.getSessionManager()).logout();
         }
      } finally {
         session = null;
         super.cleanup();
      }
   }

   public static void withVc(VcRunnable runnable) {
      execute(runnable);
   }
}
