/*
 * Stand-in for one of the virtualization manager API's faults: VirtualHardwareVersionNotSupported,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualHardwareVersionNotSupported extends VimFault {
   private static final long serialVersionUID = 1L;

   private String hostName;
   private ManagedObjectReference host;

   public VirtualHardwareVersionNotSupported() {
   }

   public VirtualHardwareVersionNotSupported(String hostName, ManagedObjectReference host) {
      this.hostName = hostName;
      this.host = host;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference host) {
      this.host = host;
   }
}
