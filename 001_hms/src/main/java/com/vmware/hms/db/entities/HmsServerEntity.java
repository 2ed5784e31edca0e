/*
 * Records a peer server by adding four things to the inherited managed-object server mapping: an
 * enabled flag, the uuid and site name of the paired VC, and the starting sequence number of the
 * outgoing event log. Every field is a plain property with no logic.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * An entity to describe information about a peer HMS server.
 */
@Entity
public class HmsServerEntity extends ManagedObjectServerEntity implements PeerSiteEntity {

   /**
    * For serialization
    */
   private static final long serialVersionUID = 1L;

   /**
    * A non-null primitive column, so a newly built peer starts disabled (false).
    */
   @Column(nullable = false)
   private boolean enabled;

   /**
    * Nullable: null means no paired VC uuid is recorded.
    */
   @Column(nullable = true)
   private String pairedVcUuid;

   @Column(nullable = true)
   private String pairedVcSiteName;

   /**
    * Stored in a column named outgoingEventLogSequenceStart. Being a Long, it stays null until a
    * start number is set.
    */
   @Column(name = "outgoingEventLogSequenceStart")
   private Long initialOutgoingEventLogSequenceNumber;

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * @param initialOutgoingEventLogSequenceNumber
    *           the initialOutgoingEventLogSequenceNumber to set
    */
   public void setInitialOutgoingEventLogSequenceNumber(
      Long initialOutgoingEventLogSequenceNumber) {
      this.initialOutgoingEventLogSequenceNumber = initialOutgoingEventLogSequenceNumber;
   }

   /**
    * @return the initialOutgoingEventLogSequenceNumber
    */
   public Long getInitialOutgoingEventLogSequenceNumber() {
      return initialOutgoingEventLogSequenceNumber;
   }

   /**
    * Set the Paired Virtual Vc Uuid
    *
    */
   public void setPairedVcUuid(String pairedVcUuid) {
      this.pairedVcUuid = pairedVcUuid;
   }

   /**
    * Get the Paired Virtual Vc Uuid
    */
   public String getPairedVcUuid() {
      return pairedVcUuid;
   }

   public String getPairedVcSiteName() {
      return pairedVcSiteName;
   }

   public void setPairedVcSiteName(String pairedVcSiteName) {
      this.pairedVcSiteName = pairedVcSiteName;
   }
}
