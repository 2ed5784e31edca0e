/*
 * Stand-in for one of the virtualization manager API's faults: OutOfBounds,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

public class OutOfBounds extends VimFault {
   private static final long serialVersionUID = 1L;

   private String argumentName;

   public OutOfBounds() {
   }

   public String getArgumentName() {
      return argumentName;
   }

   public void setArgumentName(String argumentName) {
      this.argumentName = argumentName;
   }
}
