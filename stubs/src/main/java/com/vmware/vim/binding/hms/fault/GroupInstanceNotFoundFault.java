/*
 * Stand-in for one of the replication server API's faults: GroupInstanceNotFoundFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class GroupInstanceNotFoundFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public GroupInstanceNotFoundFault() {
   }

   public GroupInstanceNotFoundFault(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
