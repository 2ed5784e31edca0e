/*
 * A scripting object that carries an inventory path, a managed object type and a VC host string
 * alongside the base id, name, inventory and deployment. All three strings can be written through
 * scripting, as their annotations show, and through plain setters.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

public class VCScriptingObject extends ScriptingObjectExt {

   @VsoProperty(readOnly = false, description = "Path to this Scripting Object")
   private String path;

   @VsoProperty(readOnly = false, description = "Type of this Scripting Object")
   private String morType;

   @VsoProperty(readOnly = false, description = "VC of this Scripting Object")
   private String vcUriHost;

   /**
    * Values are stored as given, with no check for null or format.
    */
   public VCScriptingObject(String id, String name, String path, String morType,
         String vcUriHost, Inventory inventory, IDeployment deployment) {
      this.path = path;
      this.morType = morType;
      this.vcUriHost = vcUriHost;
      this.setId(id);
      this.setName(name);
      this.setInventory(inventory);
      this.setDeployment(deployment);
   }

   public String getMorType() {
      return morType;
   }

   public void setMorType(String morType) {
      this.morType = morType;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public String getVcUriHost() {
      return vcUriHost;
   }

   public void setVcUriHost(String vcUriHost) {
      this.vcUriHost = vcUriHost;
   }
}
