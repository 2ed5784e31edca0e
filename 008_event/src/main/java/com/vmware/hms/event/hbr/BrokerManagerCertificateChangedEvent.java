/*
 * Event carrying a broker manager's new certificate to a destination site and partition. Through
 * CertificateChangedEvent, handlers can read the certificate without knowing which kind of server
 * changed.
 */
package com.vmware.hms.event.hbr;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * Defines broker manager certificate changed event
 */
@JsonTypeName("BrokerManagerCertificateChangedEvent")
public class BrokerManagerCertificateChangedEvent extends AbstractEvent<String> implements CertificateChangedEvent {
   private static final long serialVersionUID = 1L;

   /**
    * The annotation lets Jackson read and write this private field directly, even though it has no
    * setter.
    */
   @JsonProperty
   private String certificate;

   @Deprecated
   public BrokerManagerCertificateChangedEvent() {
   }

   public BrokerManagerCertificateChangedEvent(String brokerManagerUuid, String destinationSiteId,
         String destinationEventPartitionId, String certificate, Long sourceVersion) {
      // Shares the BrokerManagerEntity source type with the address-changed event, so both are
      // keyed to the same entity by the broker manager UUID.
      super(EventSourceTypes.BrokerManagerEntity.name(), brokerManagerUuid, sourceVersion, null, destinationSiteId, destinationEventPartitionId);
      this.certificate = certificate;
   }

   @Override
   public String getCertificate() {
      return certificate;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(BrokerManagerCertificateChangedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; brokerManagerUuid: ").append(sourceId);
      // The whole certificate text is appended, so a logged event can be long.
      sb.append("; certificate: ").append(certificate);
      sb.append(']');
      return sb.toString();
   }
}
