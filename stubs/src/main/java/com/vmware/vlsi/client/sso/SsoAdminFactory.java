/* Stand-in for the helper library's factory of SSO administration connections. */
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.client.VlsiSettings;

public class SsoAdminFactory {
   public SsoAdminConnection acquire(VlsiSettings settings) throws Exception {
      return new SsoAdminConnection(settings);
   }
}
