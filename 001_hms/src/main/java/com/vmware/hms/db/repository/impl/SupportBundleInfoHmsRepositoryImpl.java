/*
 * Keeps support bundle records ordered by request time. list sorts newest first, and deleteAll and
 * removeAll are built on it. findOldest sorts the other way and takes a single row. Callers can
 * pass an EntityManager to work on their own persistence context.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.repository.SupportBundleInfoHmsRepository;
import com.vmware.hms.diagnostics.SupportBundleInfoHmsEntity;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class SupportBundleInfoHmsRepositoryImpl extends EntityAdapter<com.vmware.hms.diagnostics.SupportBundleInfoHmsEntity> implements
                                                      SupportBundleInfoHmsRepository {

   public SupportBundleInfoHmsRepositoryImpl() {
      super(SupportBundleInfoHmsEntity.class);
   }

   public SupportBundleInfoHmsRepositoryImpl(EntityManager manager) {
      super(SupportBundleInfoHmsEntity.class, manager);
   }

   /**
    * Overrides the inherited listing so that rows come back sorted by timeRequested, newest first.
    */
   @Override
   public List<SupportBundleInfoHmsEntity> list() {
      Query query =
            manager.createQuery("select obj from "
                     + type.getCanonicalName()
                     + " obj order by obj.timeRequested desc");

      return query.getResultList();
   }

   /**
    * Removes the rows one at a time through the inherited remove, using the list read at the
    * start; on an empty table it does nothing.
    */
   @Override
   public void deleteAll() {
      List<SupportBundleInfoHmsEntity> list = list();
      for (SupportBundleInfoHmsEntity entity : list) {
         remove(entity);
      }
   }

   /**
    * Same effect as deleteAll, under a second name.
    */
   public void removeAll() {
      deleteAll();
   }

   /**
    * Ascending timeRequested with a maximum of one result yields the earliest request; an empty
    * table ends in NoResultException, which leaves res null.
    */
   @Override
   public SupportBundleInfoHmsEntity findOldest() {
      SupportBundleInfoHmsEntity res = null;

      Query query = manager.createQuery("select obj from "
                  + type.getCanonicalName()
                  + " obj order by obj.timeRequested");
      query.setMaxResults(1);
      try {
         res = (SupportBundleInfoHmsEntity) query.getSingleResult();
      } catch (NoResultException ex) {
      }
      return res;
   }
}
