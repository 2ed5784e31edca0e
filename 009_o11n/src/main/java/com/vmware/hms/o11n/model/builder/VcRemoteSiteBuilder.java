/*
 * Builds one VcRemoteSite for every remote HMS server that the local HMS site manager reports.
 * Connection details come from the remote server info and from the VC endpoint registered in the
 * lookup service. Each site shares the local site's inventory and deployment and is registered in
 * that inventory.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.model.Site;
import com.vmware.hms.o11n.model.VcEndpoint;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the foreign sites known to the local HMS Server and constructs {@link com.vmware.hms.o11n.model.VcRemoteSite}
 * script objects for each one of them.
 */
public class VcRemoteSiteBuilder {

   private Site localSite;
   private IHmsServer localHmsServer;

   private static final Logger _log = LoggerFactory.getLogger(VcEndpointBuilder.class);

   public VcRemoteSiteBuilder(Site localSite) {
      this.localSite = localSite;
      localHmsServer = localSite.getDeployment().getLocalHmsServer();
   }

   public List<VcRemoteSite> build() {
      ManagedObjectReference[] remoteHmsServers =
         localHmsServer.getSiteManager().getHmsServers();

      List<VcRemoteSite> result = new ArrayList<VcRemoteSite>();
      // Sites follow the order of the site manager's array; an empty array gives an empty list.
      for(ManagedObjectReference remoteHmsServerMor : remoteHmsServers) {
         VcRemoteSite remoteSiteScriptingObject = build(remoteHmsServerMor);
         result.add(remoteSiteScriptingObject);
      }
      return result;
   }

   private VcRemoteSite build(ManagedObjectReference hmsServerMor) {
      HmsServer.Info serverInfo = localHmsServer.getRemoteVcSiteInfo(hmsServerMor);
      // The cast assumes the remote connection params are ForeignSiteParams; any other type throws
      // ClassCastException.
      ForeignSiteParams connParams = (ForeignSiteParams) serverInfo.connectionParams;

      VcEndpoint vcEndpoint = VcEndpointBuilder.build(connParams);

      VcRemoteSite result = new VcRemoteSite(localSite.getInventory(), localSite.getDeployment());

      // The remote HMS server's moref value becomes the site id. The URI, SSL trust and
      // lookup-service URI come from the resolved endpoint, and the local site URI comes from the
      // local VC server.
      result.setId(hmsServerMor.getValue());
      result.setMoRef(hmsServerMor);
      result.setName(serverInfo.getName());
      result.setUri(vcEndpoint.getUri());
      result.setSslTrust(vcEndpoint.getSslTrust());
      result.setLsUri(vcEndpoint.getLsUri());
      result.setLocalSiteUri(localSite.getDeployment().getLocalVcServer().getServerUri());

      localSite.getInventory().addToInventory("VcRemoteSite", result);
      _log.trace("VC Remote Site added to the inventory for VC {}", vcEndpoint.getUri());

      return result;
   }

}
