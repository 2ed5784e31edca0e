/*
 * Contract for producing ReplicationCapabilities for the local site and for a pairing with a peer,
 * and for merging two capability sets or per-VM HBR capabilities under a CapabilityContext.
 */
package com.vmware.hms.replication.capabilities;

import java.util.Map;

public interface ReplicationCapabilitiesResolver {

   public ReplicationCapabilities getLocalCapabilities();

   public ReplicationCapabilities getPairCapabilities(
         ReplicationCapabilities peerCapabilities,
         CapabilityContext ctx);

   public ReplicationCapabilities mergeCapabilities(
         ReplicationCapabilities localCapabilities,
         ReplicationCapabilities peerCapabilities,
         CapabilityContext ctx);

   public ReplicationCapabilities mergeHbrVmCapabilities(
         ReplicationCapabilities defaultCapabilities,
         ReplicationCapabilities vmReplicatedCapabilities,
         CapabilityContext ctx);

   /**
    * Takes per-VM capabilities or faults keyed by string, combines them with the given
    * capabilities, and returns a map of the same shape.
    */
   public Map<String, VmReplicationCapabilitiesOrFault> mergeHbrVmsCapabilities(
         Map<String, VmReplicationCapabilitiesOrFault> capabilitiesMap,
         ReplicationCapabilities replicationCapabilities,
         CapabilityContext ctx);

}
