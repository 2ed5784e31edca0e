/*
 * Signals that a secondary group moved from one datastore to another, holding the old and new
 * datastore moids. The group type is always SecondaryGroupEntity's name, so callers supply only
 * the moid, version, destination site and partition.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SecondaryGroupDatastoreUpdatedEvent")
public class SecondaryGroupDatastoreUpdatedEvent extends GroupUpdatedEvent {
   private static final long serialVersionUID = 1L;
   private String oldDatastoreMoid;
   private String newDatastoreMoid;

   @Deprecated
   SecondaryGroupDatastoreUpdatedEvent() {}

   public SecondaryGroupDatastoreUpdatedEvent(String groupMoid, Long groupVersion,
                                              String destinationSiteId, String destinationEventPartitionId,
                                              String oldDatastoreMoid, String newDatastoreMoid) {
      super(groupMoid, EventSourceTypes.SecondaryGroupEntity.name(), groupVersion, destinationSiteId, destinationEventPartitionId);
      this.oldDatastoreMoid = oldDatastoreMoid;
      this.newDatastoreMoid = newDatastoreMoid;
   }

   public String getOldDatastoreMoid() {
      return oldDatastoreMoid;
   }

   public String getNewDatastoreMoid() {
      return newDatastoreMoid;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(SecondaryGroupDatastoreUpdatedEvent.class.getSimpleName());
      super.toString(sb);
      // Prints the pair as '(old,new)', for example '(ds-1,ds-2)', under the label
      // oldToNewDatastoreMap even though only one pair is held.
      sb.append("; oldToNewDatastoreMap: (").append(oldDatastoreMoid).append(',').append(newDatastoreMoid).append(')');
      sb.append(']');
      return sb.toString();
   }
}
