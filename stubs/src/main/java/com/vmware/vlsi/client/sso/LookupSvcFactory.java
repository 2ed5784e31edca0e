/* Stand-in for the helper library's factory of lookup service connections. */
package com.vmware.vlsi.client.sso;

import com.vmware.vlsi.client.VlsiSettings;

public class LookupSvcFactory {
   /** Failures to connect or log in come as unchecked exceptions (callers declare none). */
   public LookupSvcConnection acquire(VlsiSettings settings) {
      try {
         return new LookupSvcConnection(settings);
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new IllegalStateException("Unable to connect to " + settings.getHttpSettings().getUri() + ": " + e, e);
      }
   }
}
