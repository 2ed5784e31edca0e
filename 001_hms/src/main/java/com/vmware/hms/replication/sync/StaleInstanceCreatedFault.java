package com.vmware.hms.replication.sync;

import com.vmware.hms.HmsRuntimeException;

/**
 * Indicates that a stale instance was created.
 */
public class StaleInstanceCreatedFault extends HmsRuntimeException {

}
