/*
 * Adds no state to HmsRuntimeException; callers can only tell it apart by its type.
 */
package com.vmware.hms.replication.sync;

import com.vmware.hms.HmsRuntimeException;

/**
 * Indicates that a server was not found.
 *
 */
public class ServerNotFoundException extends HmsRuntimeException {

    private static final long serialVersionUID = 1L;

}
