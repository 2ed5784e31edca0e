/*
 * Stand-in for one of the virtualization manager API's faults: DuplicateName,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DuplicateName extends VimFault {
   private static final long serialVersionUID = 1L;

   private String name;
   private ManagedObjectReference object;

   public DuplicateName() {
   }

   public DuplicateName(String name, ManagedObjectReference object) {
      this.name = name;
      this.object = object;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public ManagedObjectReference getObject() {
      return object;
   }

   public void setObject(ManagedObjectReference object) {
      this.object = object;
   }
}
