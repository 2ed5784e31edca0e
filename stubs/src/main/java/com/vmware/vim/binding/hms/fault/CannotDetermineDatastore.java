/*
 * Stand-in for one of the replication server API's faults: CannotDetermineDatastore,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class CannotDetermineDatastore extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference datacenter;
   private String datastoreUuid;

   public CannotDetermineDatastore() {
   }

   public ManagedObjectReference getDatacenter() {
      return datacenter;
   }

   public void setDatacenter(ManagedObjectReference datacenter) {
      this.datacenter = datacenter;
   }

   public String getDatastoreUuid() {
      return datastoreUuid;
   }

   public void setDatastoreUuid(String datastoreUuid) {
      this.datastoreUuid = datastoreUuid;
   }
}
