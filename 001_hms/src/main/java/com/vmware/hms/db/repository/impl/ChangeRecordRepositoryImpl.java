/*
 * Keeps a change log of managed objects whose numeric ids act as ordered tokens. A reader starts
 * from getLatestToken and later passes its last seen id to getChangeRecordsSince to fetch newer
 * records in id order. Writers can drop earlier records for the same object, either by kind or
 * entirely, and deleteBefore prunes by timestamp. All queries go through the inherited manager
 * against the entity type given to the superclass.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.ChangeRecordEntity;
import com.vmware.hms.db.repository.ChangeRecordRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.persistence.Query;

public class ChangeRecordRepositoryImpl 
extends
   EntityAdapter<ChangeRecordEntity> 
implements
   ChangeRecordRepository {

   public ChangeRecordRepositoryImpl() {
      super(ChangeRecordEntity.class);
   }

   public ChangeRecordRepositoryImpl(DatabaseService dbService) {
      super(ChangeRecordEntity.class, dbService);
   }
   @Override
   public long getLatestToken() {
      // The max aggregate yields null on an empty table, which is mapped to -1, so passing it to
      // getChangeRecordsSince returns every record with a non-negative id.
      final Object res =
            manager.createQuery("select max(c.id) from ChangeRecordEntity c").getSingleResult();
      return res == null ? -1: (Long) res;
   }

   @Override
   public void removeSimilar(String kind, String moRefValue) {
      // Deletes every record sharing both the kind and the object reference value, so records of
      // other kinds for the same object survive.
      final String deleteStatement = 
            new StringBuilder("DELETE FROM ")
                     .append(type.getCanonicalName())
                     .append(" obj WHERE ")
                     .append("obj.kind = :kind AND obj.moRef.moRefValue = :moRef ")
                     .toString();
      final Query deleteQuery = manager.createQuery(deleteStatement);
      deleteQuery.setParameter("kind", kind);
      deleteQuery.setParameter("moRef", moRefValue);
      deleteQuery.executeUpdate();
   }

   @Override
   public void removeAllForSameObject(String moRefValue) {
      // Unlike removeSimilar, this matches on the object reference value alone and removes records
      // of every kind for that object.
      final String deleteStatement = 
            new StringBuilder("DELETE FROM ")
                     .append(type.getCanonicalName())
                     .append(" obj")
                     .append(" WHERE obj.moRef.moRefValue = :moRef ")
                     .toString();
      final Query deleteQuery = manager.createQuery(deleteStatement);
      deleteQuery.setParameter("moRef", moRefValue);
      deleteQuery.executeUpdate();
   }

   @Override
   public List<ChangeRecordEntity> getChangeRecordsSince(long previousToken, int maxRecords){
      // The strict greater-than excludes the token itself; e.g. with ids 5, 6 and 7, token 5 and
      // maxRecords 2, this yields records 6 and 7 in that order.
      final String selectStatement = 
            new StringBuilder("SELECT obj FROM ")
                     .append(type.getCanonicalName())
                     .append(" obj")
                     .append(" WHERE obj.id > :previousToken")
                     .append(" ORDER BY obj.id ASC")
                     .toString();
      final Query query = manager.createQuery(selectStatement);
      query.setParameter("previousToken", previousToken);
      setQueryMaxResults(query, maxRecords);
      final List<ChangeRecordEntity> result = query.getResultList();

      // An empty result is replaced by the shared immutable empty list.
      if (result.size() < 1) {
         return Collections.emptyList();
      }

      return result;
   }

   @Override
   public void deleteBefore(Calendar timeStamp){
      // Only strictly earlier timestamps match, so records stamped exactly at timeStamp are kept.
      final String deleteStatement = 
            new StringBuilder("DELETE FROM ")
                     .append(type.getCanonicalName())
                     .append(" obj WHERE ")
                     .append("obj.timeStamp < :timeStamp ")
                     .toString();
      final Query deleteQuery = manager.createQuery(deleteStatement);
      deleteQuery.setParameter("timeStamp", timeStamp);
      deleteQuery.executeUpdate();
   }
   
   @Override
   public List<ChangeRecordEntity> getRecentChanges(){
      // Selects every record whose timestamp equals the newest one, so several records come back
      // when they share it; an empty table gives an empty list.
      final String queryStr =
            new StringBuilder("FROM ")
                     .append(type.getCanonicalName())
                        .append(" CRE1 WHERE CRE1.timeStamp IN ")
                        .append("(SELECT MAX(CRE2.timeStamp) FROM ")
                        .append(type.getCanonicalName())
                        .append(" CRE2)")
                     .toString();
      final Query query = manager.createQuery(queryStr);
      return query.getResultList();
    }
}
