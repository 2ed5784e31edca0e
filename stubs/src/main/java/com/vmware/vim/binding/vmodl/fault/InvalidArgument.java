/*
 * Stand-in for one of the generated API's core runtime faults: InvalidArgument,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class InvalidArgument extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   private String invalidProperty;

   public InvalidArgument() {
   }

   public InvalidArgument(String invalidProperty) {
      this.invalidProperty = invalidProperty;
   }

   public String getInvalidProperty() {
      return invalidProperty;
   }

   public void setInvalidProperty(String invalidProperty) {
      this.invalidProperty = invalidProperty;
   }
}
