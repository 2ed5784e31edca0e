/*
 * Event for a newly added host, keyed by its host MOID and version under HostEntity and carrying
 * the host's certificate. Unlike the VR server events, it uses the four-argument base constructor,
 * so no destination site or partition is given.
 */
package com.vmware.hms.event.host;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * Defines host added event
 */
@JsonTypeName("HostAddedEvent")
public class HostAddedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   /**
    * Jackson fills this from JSON through the annotation; it is null after the no-arg constructor.
    */
   @JsonProperty
   private String            certificate;

   @Deprecated
   public HostAddedEvent() {
   }

   public HostAddedEvent(String hostMoid, Long hostVersion, String certificate) {
      super(EventSourceTypes.HostEntity.name(), hostMoid, hostVersion, null);
      this.certificate = certificate;
   }

   public String getCertificate() {
      return certificate;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(HostAddedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; certificate: ").append(certificate);
      sb.append(']');
      return sb.toString();
   }
}
