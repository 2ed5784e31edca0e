/* Stand-in for the session library's description of this site (the local server), read from its
 * stored record. */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;

import java.util.UUID;

public class LocalSite {
   private final LocalServerEntity localServer;

   public LocalSite(LocalServerEntity localServer) {
      if (localServer == null) {
         throw new IllegalArgumentException("localServer");
      }
      this.localServer = localServer;
   }

   public LocalServerEntity getLocalServer() {
      return localServer;
   }

   public String getName() {
      return localServer.getSiteName();
   }

   public UUID getSiteUuid() {
      return localServer.getUuid();
   }

   public String getAddress() {
      return localServer.getAddress();
   }

   public int getPort() {
      return localServer.getPort();
   }

   public TrustMethod getTrustMethod() {
      return localServer.getTrustMethod();
   }
}
