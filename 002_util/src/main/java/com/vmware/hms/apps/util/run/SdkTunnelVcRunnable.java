package com.vmware.hms.apps.util.run;

import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.jvsl.sessions.net.SingleThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A VcRunnable that connects to SDK Tunnel.
 */
public abstract class SdkTunnelVcRunnable extends VcRunnable {
   /**
    * The sdkTunnel path.
    */
   public static final String SDK_TUNNEL = "sdkTunnel";

   /**
    * If supplied, the proxy thumbprint.
    */
   private String thumbprint;

   /**
    * Username and password to login to VC.
    *
    * @param args
    *            arguments map
    *
    *        <pre>
    *            user					The admin username												- REQUIRED
    *            pass					The admin password												- REQUIRED
    *            host					The host to connect												- REQUIRED
    *            port					The port number													- OPTIONAL - The port number defaults to 443.
    *         </pre>
    */
   public SdkTunnelVcRunnable(Map<String, String> args) {
      super(args);
      this.thumbprint = args.get("thumbprint");
   }

   /**
    * Use a VC session sessionKey. Useful when a VC session was created by external systems (such as SSO).
    *
    * @param args
    *            arguments map
    *
    * @param vcLogin
    *            the VcLogin instance
    *
    *        <pre>
    *            host					The host to connect											- REQUIRED
    *            port					The port number												- OPTIONAL - The port number defaults to 443.
    *         </pre>
    */
   public SdkTunnelVcRunnable(Map<String, String> args, VcLogin vcLogin) {
      super(vcLogin);
      this.thumbprint = args.get("thumbprint");
   }

   /**
    * Username and password to login to VC.
    */
   public SdkTunnelVcRunnable(String host, int port, String user, String pass, String thumbprint) {
      super(host, port, user, pass);
      this.thumbprint = thumbprint;
   }

   /**
    * Connect through the SDK tunnel path.
    *
    * @param config
    * @param executor
    * @throws Exception
    */
   @Override
   protected void connect(HttpConfiguration config, Executor executor) throws Exception {
      uri = makeUri(SDK_TUNNEL);
      super.connect(config, executor);
   }

   @Override
   protected HttpConfiguration createHttpConfiguration() {
      HttpConfiguration config = new HttpConfigurationImpl();
      if (null != thumbprint) {
         config.setThumbprintVerifier(new SingleThumbprintVerifier(uri.getHost(), thumbprint));
      }
      return config;
   }
}
