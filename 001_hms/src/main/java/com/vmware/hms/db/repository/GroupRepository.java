/*
 * Generic repository over GroupEntity subtypes that adds a lookup from destination datastore
 * paths, under one vCenter UUID, to groups.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.vim.binding.hms.DatastorePath;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface GroupRepository<T extends GroupEntity> extends
   Repository<T> {

   /**
    * Each group key maps to a List of DatastorePath.
    */
   Map<? extends GroupEntity, List<DatastorePath>> findGroupsByDestinationDisk(
      UUID vcUuid, List<DatastorePath> datastorePaths);
}
