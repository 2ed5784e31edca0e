/* Stand-in for the helper library's connection to the SSO administration service. */
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;

public class SsoAdminConnection extends VlsiConnection {
   public SsoAdminConnection(VlsiSettings settings) throws Exception {
      super(settings);
   }
}
