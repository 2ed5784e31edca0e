/*
 * Strategy that ConnectionHandlerImpl calls to log in through the session manager and to clean up;
 * doLogin may return null.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;

import java.util.concurrent.ExecutionException;

public interface LoginHandler {
   UserSession doLogin(SessionManager sm) throws InterruptedException, ExecutionException;

   void doCleanup() throws InterruptedException, ExecutionException;
}
