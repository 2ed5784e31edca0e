/*
 * Builds the local Site from the deployment's local HMS server and registers it in the Inventory
 * given at construction.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.Site;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Site builder. Creates and adds to inventory the local site
 */
public class SiteBuilder {

   private static final Logger _log = LoggerFactory.getLogger(SiteBuilder.class);

   private Inventory inventory;

   public SiteBuilder(Inventory inventory) {
      this.inventory = inventory;
   }

   /**
    * The site id comes from the deployment, while the name and VC server GUID are read from the
    * HMS service instance content. The Site is added under the Site key and returned.
    */
   public Site buid(IDeployment deployment) {
      IHmsServer hmsServer = deployment.getLocalHmsServer();
      String siteName = hmsServer.getServiceInstance().getContent().getSiteName();
      String vcInstanceUuid =
         hmsServer.getServiceInstance().getContent().getAbout().getVcServerGuid();

      Site result = new Site(deployment.getId(), siteName, vcInstanceUuid, inventory, deployment);
      inventory.addToInventory("Site", result);
      _log.trace("Adding VC Site {} to the inventory", siteName);
      return result;
   }
}
