/*
 * Carries a message and a cause up through HmsException, adding no state or behaviour of its own.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;

public class ConfigureHbrReplicationException extends HmsException {
   private static final long serialVersionUID = -8956950283827810067L;

   public ConfigureHbrReplicationException(String msg, Throwable e) {
      super(msg, e);
   }
}
