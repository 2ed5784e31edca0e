/*
 * Supplies session login by delegated token and logout for the SDRS session manager. Both default
 * to throwing the unchecked NotImplemented fault until a subclass overrides them.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.hms.NotInitializedException;
import com.vmware.vim.binding.hmsdrs.SdrsSessionManager;
import com.vmware.vim.binding.hmsdrs.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hmsdrs.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class SdrsSessionManagerBase extends ManagedObjectImpl implements SdrsSessionManager {
   /**
    * Unlike the other adapters, the caller chooses the type, moid and server GUID. Nothing here
    * fixes the identity, so each subclass must pass consistent values.
    */
   public SdrsSessionManagerBase(String moType, String moid, String serverGuid)
         throws NotInitializedException {
      super(moType, moid, serverGuid);
   }

   @Override
   public void loginByToken(String delegatedToken, String locale) throws InvalidLogin,
         AlreadyLoggedIn, CannotVerifyCredentialsFault {
      throw new NotImplemented();
   }

   @Override
   public void logout() {
      throw new NotImplemented();
   }
}
