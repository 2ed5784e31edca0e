/*
 * Stores and loads GroupImageEntity rows through the generic EntityAdapter, adding no queries of
 * its own.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.repository.GroupImagePersistentRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

/**
 * implementation of {@link GroupImagePersistentRepository}
 */
public class GroupImagePersistentRepositoryImpl extends EntityAdapter<GroupImageEntity>
                                                implements GroupImagePersistentRepository {

   /**
    * Binds the adapter to GroupImageEntity as its entity type.
    */
   public GroupImagePersistentRepositoryImpl() {
      super(GroupImageEntity.class);
   }

}
