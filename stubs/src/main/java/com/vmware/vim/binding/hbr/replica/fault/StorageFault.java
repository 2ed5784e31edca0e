/*
 * Stand-in for one of the replication (HBR) server API's faults: StorageFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hbr.replica.fault;

public class StorageFault extends HbrFault {
   private static final long serialVersionUID = 1L;

   private String datastoreUUID;
   private String pathname;

   public StorageFault() {
   }

   public String getDatastoreUUID() {
      return datastoreUUID;
   }

   public void setDatastoreUUID(String datastoreUUID) {
      this.datastoreUUID = datastoreUUID;
   }

   public String getPathname() {
      return pathname;
   }

   public void setPathname(String pathname) {
      this.pathname = pathname;
   }
}
