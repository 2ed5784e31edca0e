/*
 * Stand-in for one of the storage policy API's faults: NonExistentHubs,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.pbm.fault;

public class NonExistentHubs extends PBMFault {
   private static final long serialVersionUID = 1L;

   public NonExistentHubs() {
   }
}
