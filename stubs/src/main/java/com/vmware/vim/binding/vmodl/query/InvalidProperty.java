/*
 * Stand-in for the generated API's property-collector fault InvalidProperty: a method fault
 * raised when a retrieval names a property the object does not have. Serialises with Jackson.
 */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidProperty extends MethodFault {
   private static final long serialVersionUID = 1L;

   public InvalidProperty() {
   }
}
