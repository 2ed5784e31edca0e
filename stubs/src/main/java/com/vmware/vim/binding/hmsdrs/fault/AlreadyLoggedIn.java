/*
 * Stand-in for one of the storage-DRS facing API's faults: AlreadyLoggedIn,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hmsdrs.fault;

public class AlreadyLoggedIn extends SdrsFault {
   private static final long serialVersionUID = 1L;

   public AlreadyLoggedIn() {
   }
}
