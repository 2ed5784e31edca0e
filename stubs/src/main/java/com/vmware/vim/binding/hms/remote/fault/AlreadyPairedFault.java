/*
 * Stand-in for one of the replication server API's site and server connection faults: AlreadyPairedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class AlreadyPairedFault extends SitePairingFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference site;

   public AlreadyPairedFault() {
   }

   public ManagedObjectReference getSite() {
      return site;
   }

   public void setSite(ManagedObjectReference site) {
      this.site = site;
   }
}
