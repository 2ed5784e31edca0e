/*
 * Common accessors for entities stored on a datastore: datastore UUID and MoId, file name, path
 * and datacenter name.
 */
package com.vmware.hms.db.entities;

/**
 * Common interface for all Entities that reside on a Datastore and have the commonly required data
 * for them.
 */
public interface DatastorePlacedObject {
   String getDatastoreUuid();

   String getDatastoreMoId();

   String getFileName();

   String getPath();

   String getDatacenterName();

   void setDatastoreUUID(String datastoreUUID);

   void setDatastoreMoId(String datastoreMoId);

   void setFileName(String fileName);

   void setPath(String path);

   void setDatacenterName(String datacenterName);
}
