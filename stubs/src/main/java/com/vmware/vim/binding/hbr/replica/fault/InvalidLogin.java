/*
 * Stand-in for one of the replication (HBR) server API's faults: InvalidLogin,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidLogin extends HbrFault {
   private static final long serialVersionUID = 1L;

   public InvalidLogin() {
   }
}
