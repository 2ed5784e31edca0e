/* Stand-in for the storage-policy service's generated API: SessionManager, written from its uses in this project. */
package com.vmware.vim.binding.pbm.auth;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SessionManager extends ManagedObject {
   void logout();
   void loginByToken(String tokenXml);
}
