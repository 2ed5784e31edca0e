/*
 * One remote HMS server: its name, its UUID, a user view next to its Server view, and an
 * asynchronous lookup of replication capabilities for a batch of VMs. The lookup result maps each
 * VM reference to either its capabilities or a fault.
 */
package com.vmware.hms.net;

import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.jvsl.sessions.net.ConnectionMonitorRegistry;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface HmsServer
   extends Server<HmsServerView>, ConnectionMonitorRegistry
{
   String getName();

   UUID getUuid();

   HmsServerView getUserView();

   CompletableFuture<Map<ManagedObjectReference, VmReplicationCapabilitiesOrFault>> getVmReplicationCapabilities(
      ManagedObjectReference[] vms);
}
