/*
 * Finds VcRemoteSite objects by walking every Site in the inventory and every remote site each one
 * holds. Matches are filtered by name and registered in the inventory through the shared base
 * helper. The inherited find relies on that registration when it retries after a miss.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.Site;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VcRemoteSiteFinder extends ScriptingObjectFinder {
   public VcRemoteSiteFinder(Inventory inventory) {
      super(inventory);
   }

   private static final Logger _log = LoggerFactory.getLogger(VcRemoteSiteFinder.class);

   /**
    * We override this method so that if the VcRemoteSite is not found in inventory we populate the inventory with
    * all the VcRemoteSites from all the Sites.
    */
   @Override
   public <T extends ScriptingObject> T find(InventoryRef iRef) {
      // Plain delegation: the refill-and-retry happens in the base find, which calls this class's
      // findAll.
      return super.find(iRef);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String filter) {

      List<ScriptingObject> vcRemoteSitesList = new ArrayList<ScriptingObject>();

      for (final Site siteScriptingObject : getSiteScriptingObjects()) {
         for (final VcRemoteSite vcRemoteSiteScriptingObjectObjs : siteScriptingObject.getVcRemoteSites()) {
            // Each remote site is matched case-insensitively against the filter and added to both
            // the result list and the inventory.
            buildQueryResultForHmsObjects(vcRemoteSitesList, type, vcRemoteSiteScriptingObjectObjs, filter);
         }
      }

      _log.trace("{} VC remote sites found", vcRemoteSitesList.size());
      return vcRemoteSitesList;
   }
}
