/*
 * Stand-in for one of the replication server API's site and server connection faults: SameSiteNamePairFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

public class SameSiteNamePairFault extends SitePairingFault {
   private static final long serialVersionUID = 1L;

   public SameSiteNamePairFault() {
   }
}
