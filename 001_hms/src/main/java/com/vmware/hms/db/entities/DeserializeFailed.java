/*
 * Exception signalling failed deserialization, built with no details, with a message, or with a
 * message and its cause.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.HmsException;

/**
 * Indicates that deserialization failed.
 */
public class DeserializeFailed extends HmsException {

   private static final long serialVersionUID = 3142965029247646133L;

   public DeserializeFailed() {
   }

   public DeserializeFailed(String message, Throwable cause) {
      super(message, cause);
   }

   public DeserializeFailed(String message) {
      super(message);
   }
}
