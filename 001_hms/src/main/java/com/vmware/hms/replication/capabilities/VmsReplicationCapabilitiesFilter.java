/*
 * Declares one operation that turns a String-keyed map of capabilities-or-faults into a filtered
 * map of the same shape.
 */
package com.vmware.hms.replication.capabilities;

import java.util.Map;

public interface
VmsReplicationCapabilitiesFilter {

   Map<String, VmReplicationCapabilitiesOrFault>
         filter(Map<String, VmReplicationCapabilitiesOrFault> inputData);

}
