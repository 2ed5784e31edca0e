/*
 * Abstract serializable base for job messages, carrying a producer UUID, an activation key, a job
 * id and a userTicket string through plain getters and setters. The type reported by getType and
 * toString is the concrete subclass's canonical class name, so it differs per subclass without any
 * stored field.
 */
package com.vmware.hms.job.message;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base message class
 */
public abstract class Message implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * UUID of the producer entity
    */
   protected UUID producerUUID;
   protected long activationKey;
   private int jobId;
   private String userTicket;

   /**
    * Returns null for anonymous or local subclasses, which have no canonical name.
    */
   public String getType() {
      return this.getClass().getCanonicalName();
   }

   public UUID getProducerUUID() {
      return producerUUID;
   }

   public void setProducerUUID(UUID producerUUID) {
      this.producerUUID = producerUUID;
   }

   public long getActivationKey() {
      return activationKey;
   }

   public void setActivationKey(long activationKey) {
      this.activationKey = activationKey;
   }

   public void setJobId(int jobId) {
      this.jobId = jobId;
   }

   public int getJobId() {
      return jobId;
   }
   public void setUserTicket(String userTicket) { this.userTicket = userTicket; }

   public String getUserTicket() { return userTicket; }

   @Override
   public String toString() {
      return "type: " + getType() +
         "; jobId: " + jobId +
         "; userTicket: " + userTicket;
   }
}
