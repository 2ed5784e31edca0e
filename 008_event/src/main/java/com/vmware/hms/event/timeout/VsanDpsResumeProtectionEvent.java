/*
 * Defines a Jackson-serializable timeout event that carries cgKey, a retry number and groupMoRef.
 * Its constructor turns the retry number into an absolute fire time that grows by a factor of 1.3
 * minutes per retry. toString combines the base class's fields with this event's own.
 */
package com.vmware.hms.event.timeout;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.concurrent.TimeUnit;

@JsonTypeName("VsanDpsResumeProtectionEvent")
public class VsanDpsResumeProtectionEvent extends TimeoutEvent {
   private static final long serialVersionUID = 1L;

   @JsonProperty
   private String cgKey;

   @JsonProperty
   private int retryNumber;

   @JsonProperty
   private String groupMoRef;

   /**
    * For jackson.
    */
   public VsanDpsResumeProtectionEvent() {
   }

   public VsanDpsResumeProtectionEvent(String id, String cgKey,
                                       int retryNumber, String groupMoRef) {
      // The second argument is an absolute epoch-millis time, not a relative delay. For example,
      // retry 0 gives now plus 1 minute, and retry 5 gives now plus 3 minutes.
      super(id, getNextDelayMillis(retryNumber));
      this.cgKey = cgKey;
      this.retryNumber = retryNumber;
      this.groupMoRef = groupMoRef;
   }

   public String getGroupMoRef() {
      return groupMoRef;
   }

   public void setGroupMoRef(String groupMoRef) {
      this.groupMoRef = groupMoRef;
   }

   /**
    * Compute the fire time in millis for the given retry number of the event.
    * @param retryNumder retry number
    * @return  return the next fire time in millis.
    */
   private static long getNextDelayMillis(int retryNumder) {
      // The cast truncates, so retries 0 to 2 all wait 1 minute (1.3 squared is 1.69). A negative
      // retry number waits 0 minutes.
      return System.currentTimeMillis() + TimeUnit.MINUTES.toMillis((long)Math.pow(1.3, retryNumder));
   }

   public String getCgKey() {
      return cgKey;
   }

   public int getRetryNumber() {
      return retryNumber;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append(VsanDpsResumeProtectionEvent.class.getSimpleName());
      // The base class appends its fields right after the class name, before this event's own
      // fields.
      super.toString(sb);
      sb.append("; groupMoRef: ").append(groupMoRef);
      sb.append("; EventId: ").append(super.getId());
      sb.append("; Scheduled at: ").append(super.getFireTime());
      sb.append(']');
      return sb.toString();
   }

}
