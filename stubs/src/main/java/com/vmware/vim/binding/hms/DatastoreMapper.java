/* Stand-in for the replication server's generated API (hms): DatastoreMapper, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface DatastoreMapper extends ManagedObject {
   void findDatastoreMapping(ManagedObjectReference[] datastores, ManagedObjectReference site, Future<DatastoreMapper.DatastoreMappingKeyedValue[]> resp);
   void getDatastoreMappings(ManagedObjectReference site, Future<DatastoreMapper.DatastoreMapping[]> resp);
   void removeDatastoreMappings(ManagedObjectReference[] datastores, ManagedObjectReference site, Future<Void> resp);
   void setDatastoreMappings(DatastoreMapper.DatastoreMapping[] mappings, ManagedObjectReference site, Future<Void> resp);
   DatastoreMapper.DatastoreMapping[] getDatastoreMappings(ManagedObjectReference site);
   DatastoreMapper.DatastoreMappingKeyedValue[] findDatastoreMapping(ManagedObjectReference[] datastore, ManagedObjectReference site);
   void setDatastoreMappings(DatastoreMapper.DatastoreMapping[] mappings, ManagedObjectReference site);
   void removeDatastoreMappings(ManagedObjectReference[] datastores, ManagedObjectReference site);

   public static class DatastoreMapping {
      public ManagedObjectReference primaryObject;
      public ManagedObjectReference secondaryObject;

      public ManagedObjectReference getPrimaryObject() {
         return primaryObject;
      }
      public void setPrimaryObject(ManagedObjectReference primaryObject) {
         this.primaryObject = primaryObject;
      }
      public ManagedObjectReference getSecondaryObject() {
         return secondaryObject;
      }
      public void setSecondaryObject(ManagedObjectReference secondaryObject) {
         this.secondaryObject = secondaryObject;
      }
   }

   public static class DatastoreMappingKeyedValue {
      public ManagedObjectReference key;
      public DatastoreMapper.DatastoreMapping value;

      public ManagedObjectReference getKey() {
         return key;
      }
      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }
      public DatastoreMapper.DatastoreMapping getValue() {
         return value;
      }
      public void setValue(DatastoreMapper.DatastoreMapping value) {
         this.value = value;
      }
   }
}
