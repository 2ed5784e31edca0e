/*
 * Provides TabularInfoPageReader, a base for readers that hold one page of ReplicationTabularInfo
 * rows and a total count. A subclass fills page and totalCount in read() and names each row's peer
 * site in getPeerSite(). updatePeerHealth then sets every row's peer-healthy flag from the server
 * registry, so page must be set first or the call throws on null.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface GroupTabularInfoRepository {

   abstract class TabularInfoPageReader {
      private static final Logger log = LoggerFactory.getLogger(TabularInfoPageReader.class);

      protected Page<? extends ReplicationTabularInfo> page;

      protected int totalCount;

      public abstract void read();

      public Page<? extends ReplicationTabularInfo> getPage() {
         return page;
      }

      public int getTotalCount() {
         return totalCount;
      }

      protected abstract ReplicationTabularInfo.Site getPeerSite(ReplicationTabularInfo info);

      protected void updatePeerHealth(ServerRegistryHms serverRegistryHms) {
         // Caches one connection check per distinct server key, so rows that share a peer query
         // the registry only once.
         Map<String, Boolean> peerHash = new HashMap<String, Boolean>();
         for (ReplicationTabularInfo info : page.content()) {
            ReplicationTabularInfo.Site site = getPeerSite(info);
            // Only VcSite peers carry an HMS server key; any other site type, null included, is
            // marked unhealthy.
            if (site instanceof ReplicationTabularInfo.VcSite) {
               String peeruuid = ((ReplicationTabularInfo.VcSite) site).getHmsServer().getValue();
               if (!peerHash.containsKey(peeruuid)) {
                  // Server keys carry an "HMSSRV-" prefix before the UUID
                  String uuidStr = peeruuid.startsWith("HMSSRV-")
                     ? peeruuid.substring("HMSSRV-".length()) : peeruuid;
                  // A malformed key makes UUID.fromString throw IllegalArgumentException, which
                  // stops the loop for the rest of the page.
                  UUID uuid = UUID.fromString(uuidStr);
                  peerHash.put(peeruuid, serverRegistryHms.isHmsConnected(uuid));
               }
               info.setPeerHealthy(peerHash.get(peeruuid));
            } else {
               log.warn("Unable to determine health for site: " + site);
               info.setPeerHealthy(false);
            }
         }
      }
   }
}
