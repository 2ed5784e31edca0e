/* Stand-in for the storage-DRS replica-move API of the replication server: SdrsSessionManager, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

import com.vmware.vim.binding.hmsdrs.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hmsdrs.fault.CannotVerifyCredentialsFault;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("HmsSdrsSessionManager")
public interface SdrsSessionManager extends ManagedObject {
   void loginByToken(String delegatedToken, String locale) throws InvalidLogin, AlreadyLoggedIn, CannotVerifyCredentialsFault;
   void logout();
   void logout(Future<Void> f);
   void loginByToken(String unused, String locale, Future<Void> f);
}
