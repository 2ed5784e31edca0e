/* Stand-in for the lookup-service library's client factory with the replication server's lookups. */
package com.vmware.jvsl.lookupsvc;

import com.vmware.jvsl.lookupsvc.adapter.LookupServiceAdapter;

import java.net.URI;
import java.net.URISyntaxException;

public final class HmsLookupServiceFactory {
   private HmsLookupServiceFactory() {
   }

   public static HmsLookupService getLookupService(String lsUrl, String lsThumbprint) {
      try {
         return new LookupServiceAdapter(new URI(lsUrl), lsThumbprint);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid lookup service URL " + lsUrl, e);
      }
   }
}
