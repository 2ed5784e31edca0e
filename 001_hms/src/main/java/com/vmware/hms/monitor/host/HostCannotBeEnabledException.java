/*
 * Exception type under HmsException for a host that cannot be enabled; each constructor only
 * passes its message and cause on to the superclass.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.HmsException;

public class HostCannotBeEnabledException extends HmsException {

   private static final long serialVersionUID = 1L;

   public HostCannotBeEnabledException() {
      super();
   }

   public HostCannotBeEnabledException(String message) {
      super(message);
   }

   public HostCannotBeEnabledException(String message, Throwable e) {
      super(message, e);
   }
}
