/*
 * Stand-in for one of the replication server API's faults: DatastoreClusterTargetFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastoreClusterTargetFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference dsCluster;

   public DatastoreClusterTargetFault() {
   }

   public ManagedObjectReference getDsCluster() {
      return dsCluster;
   }

   public void setDsCluster(ManagedObjectReference dsCluster) {
      this.dsCluster = dsCluster;
   }
}
