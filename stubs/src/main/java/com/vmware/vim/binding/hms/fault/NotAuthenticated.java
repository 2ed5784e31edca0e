/*
 * Stand-in for one of the replication server API's faults: NotAuthenticated,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class NotAuthenticated extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String serverUuid;

   public NotAuthenticated() {
   }

   public NotAuthenticated(String message, String serverUuid) {
      setOriginalMessage(message);
      setMessage(message);
      this.serverUuid = serverUuid;
   }

   public String getServerUuid() {
      return serverUuid;
   }

   public void setServerUuid(String serverUuid) {
      this.serverUuid = serverUuid;
   }
}
