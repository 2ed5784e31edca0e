/*
 * Base finder shared by the type-specific finders, all working against one Inventory. find first
 * asks the inventory directly. On a miss it calls findAll with an empty filter to repopulate, then
 * asks again. Subclasses override findAll, while the base version returns null and adds nothing.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.Site;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.Collection;
import java.util.List;

public class ScriptingObjectFinder {

   Inventory inventory;

   public ScriptingObjectFinder(Inventory inventory) {
      this.inventory = inventory;
   }

   public <T extends ScriptingObject> T find(InventoryRef iRef) {
      // finds the vo still in the inventory.
      T foundVo = inventory.getScriptingObject(iRef
         .getType(), iRef.getId());

      if (foundVo == null) {
         // VO not found,
         // attempt to populate the inventory and look it up again.
         // We don't really care about the results.
         this.findAll(iRef.getType(), "");
         // This retry can succeed only if the subclass findAll adds objects to the inventory, as
         // buildQueryResultForHmsObjects does. It may still return null.
         foundVo = inventory.getScriptingObject(iRef.getType(),
            iRef.getId());
      }
      return foundVo;
   }

   public <T extends ScriptingObject> List<T> findAll(String type, String query) {
      return null;
   }

   Collection<Site> getSiteScriptingObjects() {
      return inventory.getSites();
   }

   /**
    * Case-insensitive substring match on the object's name, which must be non-null. A null or
    * empty filter matches everything. For example, filter "Rem" matches "vcremote-1". Each match
    * is both returned and registered in the inventory.
    */
   void buildQueryResultForHmsObjects(List<ScriptingObject> objects, String type, ScriptingObject scriptingObject,
                                      String filter) {
      if (scriptingObject.getName().toLowerCase().contains(filter == null ? "" : filter.toLowerCase())) {
         objects.add(scriptingObject);
         inventory.addToInventory(type, scriptingObject);
      }
   }
}
