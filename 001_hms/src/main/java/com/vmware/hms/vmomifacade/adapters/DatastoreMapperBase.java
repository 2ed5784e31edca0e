/*
 * Base for the datastore mapper object, identified by the fixed id datastore-mapper. Its four
 * mapping operations all throw NotImplemented, so lookups, reads and writes of mappings each need
 * an override.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectImpl;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DatastoreMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class DatastoreMapperBase extends ManagedObjectImpl
      implements DatastoreMapper {

   protected DatastoreMapperBase() {
      // The reference has no server guid, unlike the diagnostics manager's three-argument MoRef.
      super(new MoRef(DatastoreMapper.class, "datastore-mapper"));
   }

   public DatastoreMapping[] getDatastoreMappings(ManagedObjectReference site) {
      throw new NotImplemented();
   }
   public DatastoreMappingKeyedValue[] findDatastoreMapping(
         ManagedObjectReference[] datastore,
         ManagedObjectReference site) {
      throw new NotImplemented();
   }
   public void setDatastoreMappings(
         DatastoreMapping[] mappings,
         ManagedObjectReference site) {
      // Setting and removing mappings throw before the arguments are examined, so no mapping is
      // changed.
      throw new NotImplemented();
   }
   public void removeDatastoreMappings(
         ManagedObjectReference[] datastores,
         ManagedObjectReference site) {
      throw new NotImplemented();
   }
}
