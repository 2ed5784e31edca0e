/*
 * Declares lookups over datastore metadata keyed by managed object id, UUID or display name,
 * together with host mount information. The UUID and name lookups without a datacenter return
 * arrays, while the forms that also take a datacenter return one result. Both lookupDatastore
 * overloads declare CannotDetermineDatastore; one takes the datacenter as a reference and the
 * other as its id string.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public interface DatastoreInfoMap {
   public ManagedObjectNameAndReference[] getDatastoresByUuid(String uuid);
   public ManagedObjectNameAndReference getDatastoreByUuidAndDatacenter(String uuid, ManagedObjectReference datacenter);
   public ManagedObjectReference lookupDatastore(String uuid, ManagedObjectReference datacenter)
         throws CannotDetermineDatastore;
   public ManagedObjectReference lookupDatastore(String uuid, String datacenterMoId)
         throws CannotDetermineDatastore;
   public ManagedObjectNameAndReference getDatastoreMoNameAndReference(String datastoreMoId);
   public String getDatastoreUuid(String datastoreMoId);
   public ManagedObjectReference getParentDatacenter(String datastoreMoId);
   public String getParentDatacenterMoId(String datastoreMoId);
   public String getDatastoreType(String datastoreMoId);
   public String getDatastoreUrl(String datastoreMoId);
   public ManagedObjectReference[] getDatastoresByName(String datastoreName);
   /**
    * Unlike the other lookups, this one declares NotInitializedException, HmsException,
    * InterruptedException and ExecutionException, and callers must handle or rethrow the last two
    * because they are checked.
    */
   public ManagedObjectReference getDatastoreByNameAndDatacenter(String displayName, ManagedObjectReference datacenter)
         throws NotInitializedException, HmsException, InterruptedException, ExecutionException;
   public String getDatastoreName(ManagedObjectReference dsRef);

   /**
    * Takes both the datastore and the host as references, whereas getMountInfosPerDatastore takes
    * a datastore id string and returns an array of Datastore.HostMount.
    */
   MountInfo getMountInfo(ManagedObjectReference mor, ManagedObjectReference host);

   Datastore.HostMount[] getMountInfosPerDatastore(String datastoreId);

   /**
    * This function returns set with ids of all datastores.
    * @return set of all datastore ids
    */
   Set<String> getAllDatastoresMoIds();

   /**
    * This function returns map of host to mounted ds uuids
    */
   Map<String, Set<String>> getHostToDatastoreUuidMap();
}
