/*
 * Event that a VM has been prepared for recovery, with source type SecondaryGroupEntity. It
 * carries the source VM id, an operationId and an array of MAC address strings, all written by
 * Jackson through @JsonProperty. toString prints the array's elements rather than its identity.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;

import java.util.Arrays;

/**
 * A VM has been prepared for recovery.
 */
@JsonTypeName("RecoveryVmPreparedEvent")
public class RecoveryVmPreparedEvent extends GroupUpdatedEvent {

   private static final long serialVersionUID = 1L;
   @JsonProperty
   private String sourceVmId;
   @JsonProperty
   private String[] macAddresses;
   @JsonProperty
   private String operationId;

   @Deprecated
   public RecoveryVmPreparedEvent() {
      // For JSON serialization/deserialization.
   }

   public RecoveryVmPreparedEvent(String groupMoid, Long groupVersion,
         String destinationSiteId, String destinationEventPartitionId,
         String sourceVmId, String operationId, String[] macAddresses) {
      super(groupMoid, EventSourceTypes.SecondaryGroupEntity.name(),
            groupVersion, destinationSiteId, destinationEventPartitionId);
      this.sourceVmId = sourceVmId;
      this.operationId = operationId;
      // Stored without copying or checking; null is accepted.
      this.macAddresses = macAddresses;
   }

   public String[] getMacAddresses() {
      return macAddresses;
   }

   public String getSourceVmId() {
      return sourceVmId;
   }

   public String getOperationId() {
      return operationId;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(RecoveryVmPreparedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; sourceVmId: ").append(sourceVmId);
      sb.append("; operationId: ").append(operationId);
      // Arrays.toString prints e.g. "[a, b]", and "null" for a null array.
      sb.append("; macAddresses: ").append(Arrays.toString(macAddresses));
      sb.append(']');

      return sb.toString();
   }
}
