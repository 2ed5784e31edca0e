/* Stand-in for the replication server's generated API (hms): RemoteSite, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface RemoteSite extends ManagedObject {
   ReplicationCapabilitiesKeyedValue[] getVmReplicationCapabilities(ManagedObjectReference[] arg0);
   void getReplicationCapabilities(Future<ReplicationCapabilities> future);
   ReplicationCapabilities getReplicationCapabilities();
}
