package com.vmware.hms.apps.util.run;

/**
 * A anonymous VcRunnable wrapped for convenience.
 */
public abstract class SafeAnonymousVcRunnable extends SdkTunnelVcRunnable {

   public SafeAnonymousVcRunnable(String host, int port, String thumbprint) {
      super(host, port, null, null, thumbprint);
      this.login = new AnonymousVcRunnable.AnonymousLogin(host, port);
   }

   /**
    * Do nothing since we didn't authenticate in run()
    */
   @Override
   protected void cleanup() throws Exception {
   }
}
