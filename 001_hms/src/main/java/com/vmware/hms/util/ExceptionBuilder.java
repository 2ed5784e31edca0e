/*
 * Callback that fills extra fields of a given exception in place.
 */
package com.vmware.hms.util;

/**
 * An interface to populate exception fields.
 */
public interface ExceptionBuilder {
   void populateFields(Exception e);
}
