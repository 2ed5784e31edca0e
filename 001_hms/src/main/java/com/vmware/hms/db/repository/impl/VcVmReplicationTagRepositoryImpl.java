/*
 * Gives VcVmReplicationTagEntity the stock EntityAdapter operations with no extra queries. The
 * constructors differ only in what they pass to the base class: nothing, a database service, an
 * entity manager, or a manager with a transaction.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.VcVmReplicationTagEntity;
import com.vmware.hms.db.repository.VcVmReplicationTagRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Repository implementation for {@link VcVmReplicationTagEntity}.
 *
 */
public class VcVmReplicationTagRepositoryImpl extends
      EntityAdapter<VcVmReplicationTagEntity> implements
      VcVmReplicationTagRepository {

   public VcVmReplicationTagRepositoryImpl() {
      super(VcVmReplicationTagEntity.class);
   }

   public VcVmReplicationTagRepositoryImpl(DatabaseService dbService) {
      super(VcVmReplicationTagEntity.class, dbService);
   }

   public VcVmReplicationTagRepositoryImpl(EntityManager manager) {
      super(VcVmReplicationTagEntity.class, manager);
   }

   /**
    * The only constructor that takes the entity class from the caller instead of fixing it to
    * VcVmReplicationTagEntity.
    */
   public VcVmReplicationTagRepositoryImpl(Class<VcVmReplicationTagEntity> type, EntityManager manager,
                                                 EntityTransaction transaction) {
      super(type, manager, transaction);
   }

}
