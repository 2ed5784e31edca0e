/*
 * Stand-in for one of the replication server API's site and server connection faults: WrongHbrServerFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

public class WrongHbrServerFault extends HbrServerFault {
   private static final long serialVersionUID = 1L;

   private String hbrName;
   private String hbrUuid;
   private String expectedHbrUuid;

   public WrongHbrServerFault() {
   }

   public String getHbrName() {
      return hbrName;
   }

   public void setHbrName(String hbrName) {
      this.hbrName = hbrName;
   }

   public String getHbrUuid() {
      return hbrUuid;
   }

   public void setHbrUuid(String hbrUuid) {
      this.hbrUuid = hbrUuid;
   }

   public String getExpectedHbrUuid() {
      return expectedHbrUuid;
   }

   public void setExpectedHbrUuid(String expectedHbrUuid) {
      this.expectedHbrUuid = expectedHbrUuid;
   }
}
