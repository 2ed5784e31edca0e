/*
 * Stand-in for one of the replication server API's recovery faults: InvalidHostForPoolFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InvalidHostForPoolFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference pool;
   private ManagedObjectReference host;
   private String hostName;

   public InvalidHostForPoolFault() {
   }

   public InvalidHostForPoolFault(String message, ManagedObjectReference pool, ManagedObjectReference host, String hostName) {
      setOriginalMessage(message);
      setMessage(message);
      this.pool = pool;
      this.host = host;
      this.hostName = hostName;
   }

   public ManagedObjectReference getPool() {
      return pool;
   }

   public void setPool(ManagedObjectReference pool) {
      this.pool = pool;
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference host) {
      this.host = host;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }
}
