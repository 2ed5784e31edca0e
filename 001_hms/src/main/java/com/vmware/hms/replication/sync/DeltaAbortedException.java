/*
 * Runtime exception adding no fields or constructors beyond HmsRuntimeException.
 */
package com.vmware.hms.replication.sync;

import com.vmware.hms.HmsRuntimeException;

@SuppressWarnings("serial")
public class DeltaAbortedException extends HmsRuntimeException {
}
