/*
 * Converts replication capabilities between the local ReplicationCapabilities form and a foreign
 * type T, in both directions.
 */
package com.vmware.hms.replication.capabilities;

/**
 * Interface to adapt local capabilities to a foreign representation and back.
 */
public interface CapabilitiesAdapter<T> {
   T adaptLocalCapabilities(ReplicationCapabilities localCapabilities);
   ReplicationCapabilities adaptForeignCapabilities(T foreignCapabilities);
}
