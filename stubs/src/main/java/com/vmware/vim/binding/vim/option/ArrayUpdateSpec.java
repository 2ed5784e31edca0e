/* Stand-in for the virtualization API binding type option.ArrayUpdateSpec: data object (plain
 * bean), the operation of one array element change (removeKey names the element to remove). */

package com.vmware.vim.binding.vim.option;

public class ArrayUpdateSpec {
   public com.vmware.vim.binding.vim.option.ArrayUpdateSpec.Operation operation;
   public Object removeKey;
   public com.vmware.vim.binding.vim.option.ArrayUpdateSpec.Operation getOperation() { return operation; }
   public void setOperation(com.vmware.vim.binding.vim.option.ArrayUpdateSpec.Operation operation) { this.operation = operation; }
   public Object getRemoveKey() { return removeKey; }
   public void setRemoveKey(Object removeKey) { this.removeKey = removeKey; }

   public static enum Operation {
      add, remove, edit;
   }
}
