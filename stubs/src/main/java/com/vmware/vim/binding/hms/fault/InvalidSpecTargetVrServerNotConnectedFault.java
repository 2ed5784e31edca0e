/*
 * Stand-in for one of the replication server API's faults: InvalidSpecTargetVrServerNotConnectedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecTargetVrServerNotConnectedFault extends InvalidSpecTargetVrServerFault {
   private static final long serialVersionUID = 1L;

   public InvalidSpecTargetVrServerNotConnectedFault() {
   }
}
