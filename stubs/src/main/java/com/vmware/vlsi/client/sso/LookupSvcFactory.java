/* Stand-in for the helper library's factory of lookup service connections. */
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.client.VlsiSettings;

public class LookupSvcFactory {
   public LookupSvcConnection acquire(VlsiSettings settings) throws Exception {
      return new LookupSvcConnection(settings);
   }
}
