/*
 * Extends the RemoteSite binding with internal accessors for the stored peer entity and for
 * replication capabilities, for the pairing, one VM, or several VMs.
 */
package com.vmware.hms.remote;

import com.vmware.hms.db.entities.PeerSiteEntity;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

/**
 * Interface for internal RemoteSite implementations - used by the HMS for replication of paired sites
 */
public interface RemoteSiteInt extends RemoteSite {
   
   /**
    * HmsServerInt returns HmsServerEntity here, which compiles only as a PeerSiteEntity subtype.
    */
   public PeerSiteEntity getInternalState();

   public ReplicationCapabilities getPairingCapabilities();

   public VmReplicationCapabilitiesOrFault getVmReplicationCapabilities(ManagedObjectReference mo);
   
   public Map<String, VmReplicationCapabilitiesOrFault> getVmsReplicationCapabilities(ManagedObjectReference[] vmRefs);
}
