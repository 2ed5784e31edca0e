/*
 * Stand-in for the orchestration host's SDK: what the host asks of a plug-in's factory, the finder of
 * the plug-in's inventory objects for one user.
 */
package ch.dunes.vso.sdk.api;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.List;

public interface IPluginFactory {

   /** The object of the given type and id, or null. */
   Object find(InventoryRef ref);

   /** The objects of a type whose names match the query. */
   QueryResult findAll(String type, String query);

   /** The children of the inventory root in the named relation. */
   List<?> findChildrenInRootRelation(String type, String relationName);

   /** The children of an object in the named relation. */
   List<?> findChildrenInRelation(InventoryRef parent, String relationName);
}
