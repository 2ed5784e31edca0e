/*
 * Signals a failed serialization as an HmsException, with constructors for no detail, for a
 * message, or for a message with its cause.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.HmsException;

/**
 * Exception to indicate that a serialization failed.
 */
public class SerializeFailed extends HmsException {

   private static final long serialVersionUID = -1151483575576152443L;

   public SerializeFailed() {
      super();
   }

   public SerializeFailed(final String message, final Throwable cause) {
      super(message, cause);
   }

   public SerializeFailed(final String message) {
      super(message);
   }

}
