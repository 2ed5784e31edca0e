/*
 * Stand-in for one of the replication server API's faults: InvalidSpecEmptyGroupNameFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecEmptyGroupNameFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   public InvalidSpecEmptyGroupNameFault() {
   }

   public InvalidSpecEmptyGroupNameFault(String message, String invalidProperty) {
      setOriginalMessage(message);
      setMessage(message);
      setInvalidProperty(invalidProperty);
   }
}
