/*
 * Stand-in for one of the replication server API's recovery faults: HostNotConnectedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds a host reference, host name and ConnectionState; the full constructor passes one message
 * to setOriginalMessage and setMessage, then stores the three fields.
 */
public class HostNotConnectedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference host;
   private String hostName;
   private ConnectionState connectionState;

   public HostNotConnectedFault() {
   }

   public HostNotConnectedFault(String message, ManagedObjectReference host, String hostName, ConnectionState connectionState) {
      setOriginalMessage(message);
      setMessage(message);
      this.host = host;
      this.hostName = hostName;
      this.connectionState = connectionState;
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

   public ConnectionState getConnectionState() {
      return connectionState;
   }

   public void setConnectionState(ConnectionState connectionState) {
      this.connectionState = connectionState;
   }
}
