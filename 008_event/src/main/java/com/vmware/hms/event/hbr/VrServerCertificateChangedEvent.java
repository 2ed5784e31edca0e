/*
 * Event carrying a VR server's new certificate, keyed by the server's hbrUuid and routed to a
 * destination site and event partition. It mirrors the broker manager certificate event but uses
 * the HbrServerEntity source type. Both are read through CertificateChangedEvent.
 */
package com.vmware.hms.event.hbr;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * Defines cert change event for HBR
 */
@JsonTypeName("VrServerCertificateChangedEvent")
public class VrServerCertificateChangedEvent extends AbstractEvent<String> implements CertificateChangedEvent {
   private static final long serialVersionUID = 1L;

   /**
    * Jackson fills this through the annotation; the deprecated no-arg constructor leaves it null.
    */
   @JsonProperty
   private String certificate;

   @Deprecated
   public VrServerCertificateChangedEvent() {
   }

   public VrServerCertificateChangedEvent(String hbrUuid, String destinationSiteId,
         String destinationEventPartitionId, String certificate, Long sourceVersion) {
      super(EventSourceTypes.HbrServerEntity.name(), hbrUuid, sourceVersion, null, destinationSiteId, destinationEventPartitionId);
      this.certificate = certificate;
   }

   @Override
   public String getCertificate() {
      return certificate;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(VrServerCertificateChangedEvent.class.getSimpleName());
      super.toString(sb);
      // Prints the inherited sourceId as stored, without parsing it as a UUID.
      sb.append("; hbrUuid: ").append(sourceId);
      sb.append("; certificate: ").append(certificate);
      sb.append(']');
      return sb.toString();
   }
}
