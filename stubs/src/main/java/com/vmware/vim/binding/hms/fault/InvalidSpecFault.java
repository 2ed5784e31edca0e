/*
 * Stand-in for one of the replication server API's faults: InvalidSpecFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String invalidProperty;

   public InvalidSpecFault() {
   }

   public InvalidSpecFault(String message, String invalidProperty) {
      setOriginalMessage(message);
      setMessage(message);
      this.invalidProperty = invalidProperty;
   }

   public String getInvalidProperty() {
      return invalidProperty;
   }

   public void setInvalidProperty(String invalidProperty) {
      this.invalidProperty = invalidProperty;
   }
}
