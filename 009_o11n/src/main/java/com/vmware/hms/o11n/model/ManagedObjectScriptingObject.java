/*
 * Scripting object base that adds a managed object reference, stored and returned as given, to the
 * inventory and deployment links it inherits.
 */
package com.vmware.hms.o11n.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ManagedObjectScriptingObject extends ScriptingObjectExt {

   private ManagedObjectReference moRef;

   /**
    * @return the vc moref
    */
   public ManagedObjectReference getMoRef() {
      return moRef;
   }

   /**
    * @param moRef the vc moref to set
    */
   public void setMoRef(ManagedObjectReference moRef) {
      this.moRef = moRef;
   }
}
