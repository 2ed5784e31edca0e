/*
 * Reports the latest instance recorded for a secondary group together with its transfer figures,
 * hbrInstanceId, sequence number and quiescedType. It is a group update whose type is fixed to
 * SecondaryGroupEntity. The group moid, version, destination site and partition travel through
 * GroupUpdatedEvent, while the instance data stays in the fields declared here.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SecondaryGroupLatestInstanceUpdatedEvent")
public class SecondaryGroupLatestInstanceUpdatedEvent extends GroupUpdatedEvent {
   private static final long serialVersionUID = 1L;
   /**
    * These fields are package-private rather than private, so classes in the same package can read
    * or overwrite them directly without going through the constructor or getters.
    */
   String instanceId;
   /**
    * The transfer values are stored exactly as given; nothing here converts or checks their units
    * or sign.
    */
   long transferStartTime;
   long transferSeconds;
   long transferBytes;
   String hbrInstanceId;
   long sequenceNumber;
   String quiescedType;

   /**
    * Leaves the strings null and the longs 0, so a default instance prints, for example,
    * 'transferBytes: 0' and 'id: null'.
    */
   @Deprecated
   public SecondaryGroupLatestInstanceUpdatedEvent() {}

   public SecondaryGroupLatestInstanceUpdatedEvent(String groupMoid, Long groupVersion,
                                              String destinationSiteId, String destinationEventPartitionId, String instanceId,
                                              long transferStartTime, long transferSeconds, long transferBytes,
                                                   String hbrInstanceId, long sequenceNumber, String quiescedType) {
      super(groupMoid, EventSourceTypes.SecondaryGroupEntity.name(), groupVersion, destinationSiteId, destinationEventPartitionId);
      this.instanceId = instanceId;
      this.transferStartTime = transferStartTime;
      this.transferSeconds = transferSeconds;
      this.transferBytes = transferBytes;
      this.hbrInstanceId = hbrInstanceId;
      this.sequenceNumber = sequenceNumber;
      this.quiescedType = quiescedType;
   }

   public String getInstanceId() {
      return instanceId;
   }

   public long getTransferStartTime() {
      return transferStartTime;
   }

   public long getTransferSeconds() {
      return transferSeconds;
   }

   public long getTransferBytes() {
      return transferBytes;
   }

   public String getHbrInstanceId() {
      return hbrInstanceId;
   }

   public long getSequenceNumber() {
      return sequenceNumber;
   }

   public String getQuiescedType() {
      return quiescedType;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(SecondaryGroupLatestInstanceUpdatedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; id: ").append(instanceId);
      sb.append("; transferStartTime: ").append(transferStartTime);
      sb.append("; transferSeconds: ").append(transferSeconds);
      sb.append("; transferBytes: ").append(transferBytes);
      sb.append("; hbrInstanceId: ").append(hbrInstanceId);
      sb.append("; sequenceNumber: ").append(sequenceNumber);
      sb.append("; quiescedType: ").append(quiescedType);
      sb.append(']');
      return sb.toString();
   }
}
