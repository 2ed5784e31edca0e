/*
 * Stand-in for one of the replication server API's faults: InvalidSpecInvalidRpoValueFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecInvalidRpoValueFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   public InvalidSpecInvalidRpoValueFault() {
   }

   public InvalidSpecInvalidRpoValueFault(String message, String invalidProperty) {
      setOriginalMessage(message);
      setMessage(message);
      setInvalidProperty(invalidProperty);
   }
}
