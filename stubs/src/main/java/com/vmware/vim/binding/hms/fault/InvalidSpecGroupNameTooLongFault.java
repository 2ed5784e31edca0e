/*
 * Stand-in for one of the replication server API's faults: InvalidSpecGroupNameTooLongFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecGroupNameTooLongFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   private int maxLength;

   public InvalidSpecGroupNameTooLongFault() {
   }

   public InvalidSpecGroupNameTooLongFault(String message, String invalidProperty, int maxLength) {
      setOriginalMessage(message);
      setMessage(message);
      setInvalidProperty(invalidProperty);
      this.maxLength = maxLength;
   }

   public int getMaxLength() {
      return maxLength;
   }

   public void setMaxLength(int maxLength) {
      this.maxLength = maxLength;
   }
}
