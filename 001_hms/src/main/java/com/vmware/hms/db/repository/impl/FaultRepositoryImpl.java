/*
 * Stores FaultEntity rows through EntityAdapter and adds two operations: loading faults for a
 * collection of entity ids with one IN query, and removing a fault together with its issues.
 * Removal first clears the fault's issues through a static helper of IssueRepositoryImpl on the
 * same underlying manager, then reloads and removes the fault. Any failure in those steps is
 * logged as a warning and not thrown.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.slf4j.Logger;

public class FaultRepositoryImpl extends EntityAdapter<FaultEntity> implements FaultRepository {

   public FaultRepositoryImpl() {
      super(FaultEntity.class);
   }

   public FaultRepositoryImpl(DatabaseService dbService) {
      super(FaultEntity.class, dbService);
   }

   public FaultRepositoryImpl(EntityManager manager) {
      super(FaultEntity.class, manager);
   }

   public FaultRepositoryImpl(EntityManager manager, EntityTransaction transaction) {
      super(FaultEntity.class, manager, transaction);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<FaultEntity> findEntities(Collection<Integer> entityIds) {
      // All ids bind as one collection parameter to the IN list; the result holds only the faults
      // found, in no guaranteed order.
      String selectStatement = new StringBuilder("SELECT obj FROM ")
                                     .append(FaultEntity.class.getCanonicalName())
                                     .append(" obj WHERE obj.entityId IN (:faultIds)")
                                     .toString();

      Query query = manager.createQuery(selectStatement);
      query.setParameter("faultIds", entityIds);

      @SuppressWarnings("unchecked")
      List<FaultEntity> entities = query.getResultList();

      return entities;
   }

   @Override
   public void removeOrLogWarning(FaultEntity faultEntity, Logger log) {
      // Any exception from these steps, including the issue removal, is caught and logged with the
      // fault id, so the caller never sees a failure and the fault may stay in the database.
      try {
         // Issues tied to the fault are removed first, on the same underlying manager, before the
         // fault itself.
         IssueRepositoryImpl.removeAllForFault(faultEntity.getEntityId(), getManager());

         // Start fresh
         FaultEntity freshEntity = find(faultEntity.getEntityId());

         remove(freshEntity);
      } catch (Exception e) {
         // Do not re-throw exception
         log.warn(new StringBuilder().append("Failed to remove fault entity '")
                        .append(faultEntity.getEntityId())
                        .append("'. It is going to remain orphaned in the database.")
                        .toString(), e);
      }
   }
}
