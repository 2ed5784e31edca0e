/*
 * Runs the uncached connectivity checks against local records and the peer site. The HbrServer
 * check reads the stored server record and throws a disconnected fault built from its URI when
 * that record is marked disconnected. The remote-to-this check requires the site to be known both
 * to the site manager and to the server registry, then asks the peer's SiteManager, through its
 * admin view, whether it sees this site as connected.
 */
package com.vmware.hms.replication.sync;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.HmsServerInt;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.vim.binding.hms.fault.HbrServerDisconnectedFault;
import com.vmware.vim.binding.hms.fault.RemoteToThisSiteConnectionDown;
import com.vmware.vim.binding.hms.remote.SiteManager;

import java.net.URI;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

public class ConnectionInfoProviderImpl implements ConnectionInfoProvider, Ordered {

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private SiteManagerImpl siteManager;

   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

   @Resource(name = "localHmsServerGuid")
   private String localHmsServerGuid;

   @Override
   public void checkRemoteSiteToHbrServerConnection(UUID remoteSiteUuid, UUID hbrServerUuid)
            throws Exception {
      HbrServerInfoEntity info = hbrServerInfoRepository.find(hbrServerUuid.toString());
      if (!info.isConnected()) {
         // Host and port for the fault come from parsing the stored URI string; a malformed string
         // makes the URI constructor throw URISyntaxException instead.
         URI uri = new URI(info.getUri());
         throw new HbrServerDisconnectedFault("VR Server is disconnected", uri.getHost(),
               uri.getPort(), info.getName(), hbrServerUuid.toString());
      }
   }

   @Override
   public void checkRemoteToThisSiteConnection(UUID remoteSite) throws Exception {
      HmsServerInt hmsServer = siteManager.findHmsServerByUuid(remoteSite);
      if (hmsServer == null) {
         throw new ServerNotFoundException();
      }

      HmsServerView serverView = getHmsServerView(remoteSite);
      // The stub targets the peer's SiteManager reference from the connection context; the cast
      // requires that context to be an HmsConnectionContext.
      SiteManager peerSiteManager = serverView.createStub(SiteManager.class,
               ((HmsConnectionContext) serverView.getConnectionContext()).getSic().getSiteManager());

      // Asked from the peer's side, with this site identified by localHmsServerGuid.
      if (!peerSiteManager.isPeerConnected(localHmsServerGuid)) {
         throw new RemoteToThisSiteConnectionDown("Remote to this site connection is down.",
                  remoteSite.toString());
      }
   }

   private HmsServerView getHmsServerView(UUID remoteSite) throws Exception {
      HmsServer hmsServer = serverRegistry.getHmsServer(remoteSite);
      if (hmsServer == null) {
         throw new ServerNotFoundException();
      }

      return (HmsServerView) hmsServer.getAdminView();
   }

   /**
    * Under Spring's Ordered contract lower values sort first among ordered beans.
    */
   @Override
   public int getOrder() {
      return 1;
   }
}
