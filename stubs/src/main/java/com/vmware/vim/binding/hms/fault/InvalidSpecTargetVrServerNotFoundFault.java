/*
 * Stand-in for one of the replication server API's faults: InvalidSpecTargetVrServerNotFoundFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecTargetVrServerNotFoundFault extends InvalidSpecTargetVrServerFault {
   private static final long serialVersionUID = 1L;

   public InvalidSpecTargetVrServerNotFoundFault() {
   }
}
