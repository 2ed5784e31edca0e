/* Stand-in for the replication server's generated API (hms): PrimaryVcGroup, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface PrimaryVcGroup extends PrimaryGroup {
   Group.ExtendedInfo getExtendedInfo();
   void unconfigure(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fStopTask);
   ManagedObjectReference unconfigure(Boolean preserveReplicaDisks) throws HmsMethodFault;
}
