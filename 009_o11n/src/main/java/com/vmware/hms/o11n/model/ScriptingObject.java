/*
 * Base of the plug-in's scripting objects: every object of the inventory has an id, unique within
 * its type, and a name shown to users and matched by finder queries.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

public class ScriptingObject {

   private String id;

   private String name;

   @VsoProperty(description = "Identifier of the object", readOnly = true)
   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @VsoProperty(description = "Name of the object", readOnly = true)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
