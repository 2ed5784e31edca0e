/*
 * Maps scripting-object type names to finders, and (parent type, relation name) pairs to relation
 * finders. All of them are built once in the constructor and share one Inventory. Type lookups
 * never return null: unregistered types fall back to the base finder. Relation lookups return null
 * for unregistered pairs.
 */
package com.vmware.hms.o11n.model.finder;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.vmware.hms.o11n.model.Inventory;

import java.util.HashMap;
import java.util.Map;

public class FinderRegistry {

   /**
    * Fallback finder. Its findAll returns null, so for unregistered types find amounts to a plain
    * inventory lookup plus a retry that cannot change the result.
    */
   private final ScriptingObjectFinder defaultScrinptingObjectFinder;

   private final Map<String, ScriptingObjectFinder> finderRegistryMap = new HashMap<String, ScriptingObjectFinder>();
   /**
    * Guava table keyed by parent type (row) and relation name (column).
    */
   private final Table<String, String, ScriptingObjectRelationFinder> relationFinderRegistryMap = HashBasedTable
      .create();

   public FinderRegistry(Inventory inventory) {
      // adds all available scripting object finders
      defaultScrinptingObjectFinder= new ScriptingObjectFinder(inventory);
      finderRegistryMap.put("Site", new SiteFinder(inventory));
      finderRegistryMap.put("VcRemoteSite", new VcRemoteSiteFinder(inventory));
      finderRegistryMap.put("ReplicationIssue", new ReplicationIssueFinder(inventory));


      relationFinderRegistryMap.put("Inventory", "Site", new RootToSiteRelationFinder());
      relationFinderRegistryMap.put("Site", "VcRemoteSite", new SiteToVcRemoteSiteRelationFinder());
      relationFinderRegistryMap.put("VcRemoteSite", "VcToVcSourceGroup", new
         VcRemoteSiteToSourceGroupRelationFinder());
   }

   /* returns the correct finder for the given type */
   public ScriptingObjectFinder getFinder(String type) {
      final ScriptingObjectFinder result = finderRegistryMap.get(type);
      return result == null ? defaultScrinptingObjectFinder : result;
   }
   
   /* returns the correct relation finder for the given type */
   public ScriptingObjectRelationFinder getRelationFinder(String parentType, String relation) {
      // Returns null for any pair not registered in the constructor, so callers must handle a
      // missing relation.
      return relationFinderRegistryMap.get(parentType, relation);
   }
}
