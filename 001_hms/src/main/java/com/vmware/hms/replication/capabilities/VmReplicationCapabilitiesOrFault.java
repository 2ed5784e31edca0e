/*
 * Carries one VM's capability result as a fault and a value, both fixed at construction; the
 * adapter copies each into one keyed VMODL entry.
 */
package com.vmware.hms.replication.capabilities;

/**
 * Aggregation of per Vm Replication Capabilities OR Fault.
 */
public class VmReplicationCapabilitiesOrFault {
   private final Exception fault;
   private final ReplicationCapabilities value;

   public VmReplicationCapabilitiesOrFault(Exception fault, ReplicationCapabilities value) {
      this.fault = fault;
      this.value = value;
   }

   public Exception getFault() {
      return fault;
   }

   public ReplicationCapabilities getValue() {
      return value;
   }


}
