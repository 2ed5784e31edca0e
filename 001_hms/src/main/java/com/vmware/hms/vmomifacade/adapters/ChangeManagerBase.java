/*
 * Base for the change manager object, registered under the ChangeManager VMODL type with the fixed
 * id change-manager in the given context. All three operations throw NotImplemented until a
 * subclass overrides them.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.ManagedObjectWithContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.vim.binding.hms.ChangeManager;
import com.vmware.vim.binding.hms.fault.InvalidUpdateTokenFault;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class ChangeManagerBase extends ManagedObjectWithContext implements ChangeManager {

   protected ChangeManagerBase(ManagedObjectContext moContext) throws NotInitializedException {
      // Passes the context up, and through it the declared NotInitializedException from the base
      // constructor.
      super(getVmodlTypeName(ChangeManager.class), "change-manager", moContext);
   }

   public String getLatestToken() {
      throw new NotImplemented();
   }

   public Updates getUpdates(String token, Integer maxChanges)
         throws InvalidUpdateTokenFault {
      // InvalidUpdateTokenFault is declared but never thrown by this body.
      throw new NotImplemented();
   }

   public Properties fetchProperties(ObjectsPropertiesSpec[] propertiesSpec) {
      throw new NotImplemented();
   }
}
