/*
 * Stand-in for one of the replication server API's faults: RemoteToThisSiteConnectionDown,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class RemoteToThisSiteConnectionDown extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String remoteSite;

   public RemoteToThisSiteConnectionDown() {
   }

   public RemoteToThisSiteConnectionDown(String message, String remoteSite) {
      setOriginalMessage(message);
      setMessage(message);
      this.remoteSite = remoteSite;
   }

   public String getRemoteSite() {
      return remoteSite;
   }

   public void setRemoteSite(String remoteSite) {
      this.remoteSite = remoteSite;
   }
}
