/*
 * Unchecked exception signalling that HMS tables already exist in the database.
 */
package com.vmware.hms.configtool;

/**
 * Indicates that database tables already exist in the HMS database
 */
public class SchemaAlreadyExistsException extends RuntimeException {
   private static final long serialVersionUID = 6310911450783328558L;
}
