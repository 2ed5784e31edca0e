/* Stand-in for the lookup-service library's client factory. */
package com.vmware.jvsl.lookupsvc;

import com.vmware.jvsl.lookupsvc.adapter.LookupServiceAdapter;

import java.net.URI;
import java.net.URISyntaxException;

public final class JvslLookupServiceFactory {
   private JvslLookupServiceFactory() {
   }

   public static JvslLookupService getLookupService(String lsUrl, String lsThumbprint) {
      try {
         return new LookupServiceAdapter(new URI(lsUrl), lsThumbprint);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid lookup service URL " + lsUrl, e);
      }
   }
}
