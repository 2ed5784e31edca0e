/*
 * Stand-in for one of the replication server API's recovery faults: NoHostSuitableForRecoveryFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds pool and cluster references plus a cluster name; after the no-argument constructor all
 * three stay null until their setters run.
 */
public class NoHostSuitableForRecoveryFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference pool;
   private ManagedObjectReference cluster;
   private String clusterName;

   public NoHostSuitableForRecoveryFault() {
   }

   public NoHostSuitableForRecoveryFault(String message, ManagedObjectReference pool, ManagedObjectReference cluster, String clusterName) {
      setOriginalMessage(message);
      setMessage(message);
      this.pool = pool;
      this.cluster = cluster;
      this.clusterName = clusterName;
   }

   public ManagedObjectReference getPool() {
      return pool;
   }

   public void setPool(ManagedObjectReference pool) {
      this.pool = pool;
   }

   public ManagedObjectReference getCluster() {
      return cluster;
   }

   public void setCluster(ManagedObjectReference cluster) {
      this.cluster = cluster;
   }

   public String getClusterName() {
      return clusterName;
   }

   public void setClusterName(String clusterName) {
      this.clusterName = clusterName;
   }
}
