/*
 * Stand-in for one of the replication server API's faults: InvalidUpdateTokenFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidUpdateTokenFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String token;

   public InvalidUpdateTokenFault() {
   }

   public InvalidUpdateTokenFault(String message, String token) {
      setOriginalMessage(message);
      setMessage(message);
      this.token = token;
   }

   public String getToken() {
      return token;
   }

   public void setToken(String token) {
      this.token = token;
   }
}
