/*
 * Persists, under a string key, the time of the last processed event, so event monitoring can
 * resume from that point.
 */
package com.vmware.hms.db.entities;

import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * EventMonitor entity to hold the time of the last processed event
 *
 */
@Entity
public class EventMonitorEntity extends BaseEntity {

   @Id
   private String identification;

   private Calendar lastProccesedEvetTime;

   public EventMonitorEntity() {
      super();
   }

   public EventMonitorEntity(String id) {
      this.identification = id;
   }

   public String getId() {
      return this.identification;
   }

   /**
    * Copies only the millisecond value into a new Calendar, so later changes to the caller's
    * object don't reach this entity. A null argument throws.
    */
   public void setLastProccesedEvetTime(Calendar calendar) {
      this.lastProccesedEvetTime = Calendar.getInstance();
      this.lastProccesedEvetTime.setTimeInMillis(calendar.getTimeInMillis());
   }

   public Calendar getLastProccesedEvetTime() {
      return this.lastProccesedEvetTime;
   }
}
