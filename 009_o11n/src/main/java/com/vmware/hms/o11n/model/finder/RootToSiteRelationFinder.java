/*
 * Resolves the Inventory-to-Site relation by returning the inventory's sites. The parent must be
 * an Inventory, and the relation name is ignored.
 */
package com.vmware.hms.o11n.model.finder;

import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.ScriptingObject;

import java.util.List;

public class RootToSiteRelationFinder extends ScriptingObjectRelationFinder{
   
   @Override
   public List<?> findChilrenInRelationFor(ScriptingObject obj, String relationName) {
      return ((Inventory)obj).getSites();
   }

}
