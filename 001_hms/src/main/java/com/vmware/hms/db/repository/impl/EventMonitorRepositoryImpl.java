/*
 * Binds the generic EntityAdapter to EventMonitorEntity and adds nothing else, so every operation
 * is inherited from the adapter. The four constructors differ only in what they hand to the
 * adapter: nothing, a DatabaseService, an EntityManager, or an EntityManager together with an
 * EntityTransaction.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.EventMonitorEntity;
import com.vmware.hms.db.repository.EventMonitorRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Repository for working with {@link EventMonitorEntity}.
 */
public class EventMonitorRepositoryImpl extends EntityAdapter<EventMonitorEntity>
      implements EventMonitorRepository {

   public EventMonitorRepositoryImpl() {
      super(EventMonitorEntity.class);
   }

   public EventMonitorRepositoryImpl(DatabaseService dbService) {
      super(EventMonitorEntity.class, dbService);
   }

   public EventMonitorRepositoryImpl(EntityManager em) {
      super(EventMonitorEntity.class, em);
   }

   public EventMonitorRepositoryImpl(EntityManager em, EntityTransaction tr) {
      super(EventMonitorEntity.class, em, tr);
   }
}
