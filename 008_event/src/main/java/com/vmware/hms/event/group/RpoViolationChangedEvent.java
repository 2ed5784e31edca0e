/*
 * Event reporting a new rpoViolation value for a group, with source type SecondaryGroupEntity. It
 * extends AbstractEvent directly rather than GroupUpdatedEvent. The int value is set only by the
 * full constructor and read through its getter. toString appends it after the superclass fields.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * RPO violation has changed for the replicated group.
 */
@JsonTypeName("RpoViolationChangedEvent")
public class RpoViolationChangedEvent extends AbstractEvent<String> {

   private static final long serialVersionUID = 1L;
   /**
    * Stored as given with no range check; 0 on an instance built by the no-argument constructor
    * until JSON binding sets it.
    */
   private int rpoViolation;

   @Deprecated
   public RpoViolationChangedEvent() {
      // For JSON serialization/deserialization.
   }

   public RpoViolationChangedEvent(String groupMoid, Long groupVersion,
         String destinationSiteId, String destinationEventPartitionId,
         int newRpoViolation) {
      // AbstractEvent's constructor takes the source type before the group id, the reverse of
      // GroupUpdatedEvent's, and the fourth argument is passed as null.
      super(EventSourceTypes.SecondaryGroupEntity.name(), groupMoid,
            groupVersion, null, destinationSiteId, destinationEventPartitionId);
      rpoViolation = newRpoViolation;
   }

   public int getRpoViolation() {
      return rpoViolation;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(RpoViolationChangedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; rpoViolation: ").append(rpoViolation);
      sb.append(']');

      return sb.toString();
   }
}
