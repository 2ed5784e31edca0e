/*
 * Event for an updated host, the same in shape as HostAddedEvent: host MOID, version and
 * certificate under HostEntity, with no destination site or partition. The two differ only by
 * class and JSON type name, and that is what lets consumers tell them apart.
 */
package com.vmware.hms.event.host;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * Defines host updated event
 */
@JsonTypeName("HostUpdatedEvent")
public class HostUpdatedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   @JsonProperty
   private String            certificate;

   @Deprecated
   public HostUpdatedEvent() {
   }

   public HostUpdatedEvent(String hostMoid, Long hostVersion, String certificate) {
      super(EventSourceTypes.HostEntity.name(), hostMoid, hostVersion, null);
      this.certificate = certificate;
   }

   /**
    * May be null, in which case toString prints the word null.
    */
   public String getCertificate() {
      return certificate;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(HostUpdatedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; certificate: ").append(certificate);
      sb.append(']');
      return sb.toString();
   }
}
