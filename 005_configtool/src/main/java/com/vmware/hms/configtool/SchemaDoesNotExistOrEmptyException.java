/*
 * Unchecked exception signalling that the HMS database has no tables.
 */
package com.vmware.hms.configtool;

/**
 * Indicates that the HMS database does not have any tables defined
 */
public class SchemaDoesNotExistOrEmptyException extends RuntimeException {
   private static final long serialVersionUID = -4743503847385710535L;
}
