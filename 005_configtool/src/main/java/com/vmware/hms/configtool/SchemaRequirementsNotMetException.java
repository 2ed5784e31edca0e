/*
 * Unchecked exception signalling that a precondition for creating the schema is not met; the
 * message carries the reason.
 */
package com.vmware.hms.configtool;

/**
 * This exception indicates that precondition for creating the database schema are not met
 */
public class SchemaRequirementsNotMetException extends RuntimeException {

   private static final long serialVersionUID = -2894453309540648044L;

   public SchemaRequirementsNotMetException(String message) {
      super(message);
   }

}
