/* Stand-in for the virtualization API binding type SessionManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface SessionManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.UserSession[] getSessionList();
   com.vmware.vim.binding.vim.UserSession loginByToken(String locale);
   void logout();
   boolean sessionIsActive(String sessionID, String userName);
   com.vmware.vim.binding.vim.UserSession login(String userName, String password, String locale);
}
