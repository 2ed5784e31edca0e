/*
 * Stand-in for one of the replication server API's datastore faults: ReplicaDatastoreNotFound,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class ReplicaDatastoreNotFound extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String[] datastoreUuid;
   private String datastoreList;

   public ReplicaDatastoreNotFound() {
   }

   public String[] getDatastoreUuid() {
      return datastoreUuid;
   }

   public void setDatastoreUuid(String[] datastoreUuid) {
      this.datastoreUuid = datastoreUuid;
   }

   public String getDatastoreList() {
      return datastoreList;
   }

   public void setDatastoreList(String datastoreList) {
      this.datastoreList = datastoreList;
   }
}
