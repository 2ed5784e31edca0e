/*
 * Persists MirroredTaskEntity records and adds no queries of its own, so every read and write
 * comes from the inherited EntityAdapter. The three constructors differ only in which
 * EntityManager and EntityTransaction the adapter uses. The no-argument form supplies neither,
 * leaving their source to the adapter.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.MirroredTaskEntity;
import com.vmware.hms.db.repository.MirroredTaskRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * MirroredTaskRepositoryImpl.java
 *
 * <p>
 * Repository implementation for {@link MirroredTaskEntity} entities.<br>
 *
 */
public class MirroredTaskRepositoryImpl
      extends EntityAdapter<MirroredTaskEntity> implements MirroredTaskRepository {

   /**
    * Constructs a new {@link MirroredTaskRepositoryImpl} object, backed by a
    * {@link MirroredTaskEntity} instance.
    */
   public MirroredTaskRepositoryImpl() {
      // The entity class passed here is what the adapter uses to type every inherited query and
      // persistence call.
      super(MirroredTaskEntity.class);
   }

   /**
    * Constructs a new {@link MirroredTaskRepositoryImpl} object, backed by a
    * {@link MirroredTaskEntity} instance.
    *
    * @param manager The {@link EntityManager} used for this adapter.
    * @param transaction The {@link javax.persistence.EntityTransaction} used
    *           within this adapter/repository.
    */
   public MirroredTaskRepositoryImpl(final EntityManager manager, final EntityTransaction transaction) {
      // Supplies both the manager and the transaction that the inherited methods will run against.
      super(MirroredTaskEntity.class, manager, transaction);
   }

   /**
    * Constructs a new {@link MirroredTaskRepositoryImpl} object, backed by a
    * {@link MirroredTaskEntity} instance.
    *
    * @param manager The {@link EntityManager} used for this adapter.
    */
   public MirroredTaskRepositoryImpl(final EntityManager manager) {
      super(MirroredTaskEntity.class, manager);
   }
}
