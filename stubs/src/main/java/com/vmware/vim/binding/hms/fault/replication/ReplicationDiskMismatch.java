/*
 * Stand-in for one of the replication server API's replication faults: ReplicationDiskMismatch,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.replication;

import com.vmware.vim.binding.hms.fault.ReplicationError;

public class ReplicationDiskMismatch extends ReplicationError {
   private static final long serialVersionUID = 1L;

   public ReplicationDiskMismatch() {
   }

   public ReplicationDiskMismatch(String message, String groupMoId, String groupName, String details) {
      setOriginalMessage(message);
      setMessage(message);
      setGroupMoId(groupMoId);
      setGroupName(groupName);
      setDetails(details);
   }
}
