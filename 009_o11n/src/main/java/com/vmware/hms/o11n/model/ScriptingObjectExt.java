/*
 * Base for scripting objects tied to one deployment: it stores the inventory and deployment passed
 * through the setters, and the package-private helpers reach the local HMS and VC servers through
 * that deployment.
 */
package com.vmware.hms.o11n.model;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.IHmsServer;
import com.vmware.hms.o11n.connection.IVcServer;

/**
 * Base class for all scripting objects associated with a vSphere Replication server. It provides two convenience
 * methods to access the local VC and HMS servers.
 */
public class ScriptingObjectExt extends ScriptingObject {

   private Inventory inventory;

   private IDeployment deployment;

   public Inventory getInventory() {
      return inventory;
   }

   public void setInventory(Inventory inventory) {
      this.inventory = inventory;
   }

   public void setDeployment(IDeployment deployment) {
      this.deployment = deployment;
   }

   public IDeployment getDeployment() {
      return deployment;
   }

   IHmsServer getLocalHmsServer() {
      // Throws NullPointerException if setDeployment was never called, since the deployment is
      // used directly; the same holds for getLocalVcServer.
      return getDeployment().getLocalHmsServer();
   }

   IVcServer getLocalVcServer() {
      return getDeployment().getLocalVcServer();
   }
}
