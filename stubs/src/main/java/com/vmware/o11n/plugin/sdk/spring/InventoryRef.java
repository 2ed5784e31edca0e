/*
 * Stand-in for the orchestration host's SDK: a reference to an object of a plug-in's inventory, by
 * type name and id.
 */
package com.vmware.o11n.plugin.sdk.spring;

public class InventoryRef {

   private final String type;
   private final String id;

   public InventoryRef(String type, String id) {
      this.type = type;
      this.id = id;
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public boolean isOfType(String typeName) {
      return type != null && type.equals(typeName);
   }

   @Override
   public String toString() {
      return type + ":" + id;
   }
}
