/*
 * Stand-in for one of the replication server API's recovery faults: HostInMaintenanceModeFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostInMaintenanceModeFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference host;
   private String hostName;

   public HostInMaintenanceModeFault() {
   }

   public HostInMaintenanceModeFault(String message, ManagedObjectReference host, String hostName) {
      setOriginalMessage(message);
      setMessage(message);
      this.host = host;
      this.hostName = hostName;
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
