/*
 * Root type for task results. It gives each result a generated int id, and each subclass supplies
 * getResult. HmsTaskEntity keeps exactly one of these per task and reads the value through
 * getResult.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Task result. A base class is needed in order to allow various distinct
 * results to be stored in the same collection.
 *
 */
@Entity
public abstract class HmsTaskResultEntity extends BaseEntity {

   @Id
   @GeneratedValue
   int dbId;

   /**
    * A result is not yet available.
    */
   public static class ResultNotAvailableException extends RuntimeException {
   }

   public int getDbId() {
      return dbId;
   }

   public void setDbId(int dbId) {
      this.dbId = dbId;
   }

   /**
    * Returns the encapsulated value as a Java object for this result. Note that
    * the actual result entity is saved as a part of the task.
    * <br>
    * <b>Note:</b> Subclasses can throw a
    * ResultNotAvailableException if a result is not available.
    */
   abstract public Object getResult() throws ResultNotAvailableException;
}
