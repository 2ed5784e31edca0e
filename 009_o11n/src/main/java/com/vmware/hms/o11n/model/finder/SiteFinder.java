/*
 * Returns the inventory's sites whose names contain the filter, ignoring case. It uses no extra
 * lookups and does not register the matches back into the inventory.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.ScriptingObject;

import java.util.ArrayList;
import java.util.List;

class SiteFinder extends ScriptingObjectFinder {
   public SiteFinder(Inventory inventory) {
      super(inventory);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String filter) {
      
      List<ScriptingObject> sitesList = new ArrayList<>();
      final ArrayList<ScriptingObject> siteScriptingObjectList = new ArrayList<>();
      siteScriptingObjectList.addAll(getSiteScriptingObjects());

      for (final ScriptingObject site : siteScriptingObjectList) {
         // The filter must be non-null here. The base helper is not used, so a null filter is not
         // treated as "".
         if (site.getName().toLowerCase().contains(filter.toLowerCase())) {
            sitesList.add(site);
         }
      }
      return sitesList;
   }
}
