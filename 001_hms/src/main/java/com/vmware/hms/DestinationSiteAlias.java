/*
 * Immutable value that pairs a required destination site id with an optional event partition id,
 * usable as a hash key.
 */
package com.vmware.hms;

public class DestinationSiteAlias {
   private final String destinationSiteId;
   private final String eventPartitionId;

   public DestinationSiteAlias(String destinationSiteId, String eventPartitionId) {
      // Only the site id is checked. The partition may be null, and hashCode and equals both
      // handle that case.
      if (destinationSiteId == null) {
         throw new IllegalArgumentException("destinationSiteId cannot be null");
      }

      this.destinationSiteId = destinationSiteId;
      this.eventPartitionId = eventPartitionId;
   }

   public String getDestinationSiteId() {
      return this.destinationSiteId;
   }

   public String getEventPartitionId() {
      return this.eventPartitionId;
   }

   public String toString() {
      return "destinationSiteId: [" + this.destinationSiteId + "]" +
             ", eventPartitionId[" + this.eventPartitionId + "]";
   }

   /**
    * Consistent with equals: a null partition adds nothing to the hash, so two aliases with the
    * same site id and no partition hash the same.
    */
   public int hashCode() {
      if (this.eventPartitionId != null) {
         return this.destinationSiteId.hashCode() + this.eventPartitionId.hashCode();
      }
      else {
         return this.destinationSiteId.hashCode();
      }
   }

   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (!(obj instanceof DestinationSiteAlias)) {
         return false;
      }
      DestinationSiteAlias other = (DestinationSiteAlias) obj;
      boolean result = this.destinationSiteId.equals(other.getDestinationSiteId());
      // A null partition matches only another null partition; a non-null partition needs an equal
      // string on the other side.
      if (this.eventPartitionId != null) {
         result &= this.eventPartitionId.equals(other.getEventPartitionId());
      }
      else {
         result &= other.getEventPartitionId() == null;
      }
      return result;
   }
}
