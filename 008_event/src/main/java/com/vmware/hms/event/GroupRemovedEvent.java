/*
 * A group-update event for a removed group that adds a vmVcMoid and an isInRpoViolation flag to
 * the group fields. Both constructors forward groupMoid, groupType, groupVersion and
 * remoteSiteUuid to GroupUpdatedEvent, where remoteSiteUuid becomes the destination site id.
 * toString appends the two extra fields after the group text and closes with ']'.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "GroupRemovedEvent")
public class GroupRemovedEvent extends GroupUpdatedEvent {
   private static final long serialVersionUID = 1L;
   private String vmVcMoid;
   @JsonProperty
   private boolean isInRpoViolation;

   @Deprecated
   public GroupRemovedEvent() {
   }

   /**
    * Use this form when the event must reach a specific destination partition.
    */
   public GroupRemovedEvent(String groupMoid, String groupType, Long groupVersion, String remoteSiteUuid,
         String destinationEventPartitionId, String vmVcMoid, boolean isInRpoViolation) {
      super(groupMoid, groupType, groupVersion, remoteSiteUuid, destinationEventPartitionId);
      this.vmVcMoid = vmVcMoid;
      this.isInRpoViolation = isInRpoViolation;
   }

   /**
    * Same as the other constructor, except that destinationEventPartitionId is always passed on as
    * null.
    */
   public GroupRemovedEvent(String groupMoid, String groupType, Long groupVersion, String remoteSiteUuid,
         String vmVcMoid, boolean isInRpoViolation) {
      super(groupMoid, groupType, groupVersion, remoteSiteUuid, null);
      this.vmVcMoid = vmVcMoid;
      this.isInRpoViolation = isInRpoViolation;
   }

   public String getVmVcMoid() {
      return vmVcMoid;
   }

   public boolean isInRpoViolation() {
      return this.isInRpoViolation;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(GroupRemovedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; vmVcMoid: ").append(vmVcMoid);
      sb.append("; isInRpoViolation: ").append(isInRpoViolation);
      sb.append(']');
      return sb.toString();
   }
}
