/*
 * Declares persistence operations on ChangeRecordEntity beyond the base Repository: a token
 * lookup, paged reads from a token, time-based deletion and removal by object.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.ChangeRecordEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.Calendar;
import java.util.List;

public interface ChangeRecordRepository extends Repository<ChangeRecordEntity> {
   long getLatestToken();

   void removeAllForSameObject(String objectId);

   /**
    * fromToken and pageSize bound a paged read, and the token has the same long type as
    * getLatestToken.
    */
   List<ChangeRecordEntity> getChangeRecordsSince(long fromToken, int pageSize);

   void deleteBefore(Calendar time);

   void removeSimilar(String objectId, String propertyName);

   List<ChangeRecordEntity> getRecentChanges();
}
