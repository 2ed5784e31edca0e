/*
 * Stand-in for one of the replication server API's site and server connection faults: HbrHasConfiguredReplicationsFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

public class HbrHasConfiguredReplicationsFault extends HbrUnregistrationFault {
   private static final long serialVersionUID = 1L;

   public HbrHasConfiguredReplicationsFault() {
   }
}
