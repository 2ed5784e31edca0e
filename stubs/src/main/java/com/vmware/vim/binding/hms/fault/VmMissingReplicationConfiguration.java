/*
 * Stand-in for one of the replication server API's faults: VmMissingReplicationConfiguration,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class VmMissingReplicationConfiguration extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public VmMissingReplicationConfiguration() {
   }
}
