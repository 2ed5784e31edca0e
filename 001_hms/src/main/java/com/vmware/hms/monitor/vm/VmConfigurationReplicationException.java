/*
 * HmsException subtype that carries a message and cause for failures in VM configuration
 * replication.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.HmsException;

public class VmConfigurationReplicationException extends HmsException {
   private static final long serialVersionUID = 1L;

   public VmConfigurationReplicationException(final String message, final Throwable cause) {
      super(message, cause);
   }

}
