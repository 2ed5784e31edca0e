/*
 * Stand-in for one of the replication server API's faults: AlreadyLoggedIn,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vmware.vim.binding.hms.UserSession;

public class AlreadyLoggedIn extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private UserSession session;

   public AlreadyLoggedIn() {
   }

   public AlreadyLoggedIn(String message, UserSession session) {
      setOriginalMessage(message);
      setMessage(message);
      this.session = session;
   }

   @JsonSerialize(as = UserSession.class)
   public UserSession getSession() {
      return session;
   }

   public void setSession(UserSession session) {
      this.session = session;
   }
}
