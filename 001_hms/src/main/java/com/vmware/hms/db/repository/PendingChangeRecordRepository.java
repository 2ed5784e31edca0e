/*
 * Reads PendingChangeRecordEntity rows in batches, optionally only those since a time, and deletes
 * older rows.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.PendingChangeRecordEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.Calendar;
import java.util.List;

public interface PendingChangeRecordRepository extends Repository<PendingChangeRecordEntity> {
   public List<PendingChangeRecordEntity> getPendingChangeRecords(int maxChnages);

   public List<PendingChangeRecordEntity> getPendingChangeRecordsSince(Calendar time, int maxChnages);

   /**
    * Unlike the since query, this method takes the time as a long rather than a Calendar.
    */
   public void deleteBefore(long time);

}
