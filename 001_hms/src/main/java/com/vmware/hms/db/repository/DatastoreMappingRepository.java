/*
 * Stores and queries DatastoreMappingEntity rows scoped by a peer id. Mappings are written from
 * DatastoreMapper.DatastoreMapping arrays and are read or removed by source MoIds.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.DatastoreMappingEntity;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.vim.binding.hms.DatastoreMapper;

public interface DatastoreMappingRepository extends Repository<DatastoreMappingEntity> {
   public void setMappings(
      DatastoreMapper.DatastoreMapping[] dsMappings, String peerId);

   public DatastoreMappingEntity[] findMappings(
      String[] sourceMoIds, String peerId);

   /**
    * This overload takes no source MoIds and is scoped only by the peer id.
    */
   public DatastoreMappingEntity[] findMappings(String peerId);

   public void removeMappings(String[] sourceMoIds, String peerId);
}
