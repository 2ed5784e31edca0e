/*
 * Stand-in for one of the replication server API's faults: HbrsrvuwHostDisallowedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class HbrsrvuwHostDisallowedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String hbrsrvuwId;
   private String hostId;

   public HbrsrvuwHostDisallowedFault() {
   }

   public String getHbrsrvuwId() {
      return hbrsrvuwId;
   }

   public void setHbrsrvuwId(String hbrsrvuwId) {
      this.hbrsrvuwId = hbrsrvuwId;
   }

   public String getHostId() {
      return hostId;
   }

   public void setHostId(String hostId) {
      this.hostId = hostId;
   }
}
