/*
 * Event carrying a site name and an optional vcSiteName for the local server entity; it is
 * registered by its type name in JacksonEventBinding, so it can be written to JSON and read back.
 */
package com.vmware.hms.event.site;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

@JsonTypeName("SiteNameChangedEvent")
public class SiteNameChangedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;
   private String            name;
   private String            vcSiteName;

   /**
    * Leaves both name fields null.
    */
   public SiteNameChangedEvent() {
   }

   public SiteNameChangedEvent(String hmsLocalServerUuid, long hmsLocalServerVersion,
                               String name, String vcSiteName) {
      // The source type is always the HmsLocalServerEntity name, the version is boxed to Long, and
      // both constructors pass null as the last superclass argument.
      super(EventSourceTypes.HmsLocalServerEntity.name(), hmsLocalServerUuid, Long.valueOf(hmsLocalServerVersion), null);
      this.name = name;
      this.vcSiteName = vcSiteName;
   }

   public SiteNameChangedEvent(String hmsLocalServerUuid, long hmsLocalServerVersion, String name) {
      super(EventSourceTypes.HmsLocalServerEntity.name(), hmsLocalServerUuid, Long.valueOf(hmsLocalServerVersion), null);
      // This constructor leaves vcSiteName null, so getVcSiteName returns null and toString prints
      // "vcSiteName: null".
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public String getVcSiteName() {
      return vcSiteName;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(SiteNameChangedEvent.class.getSimpleName());
      // The superclass writes its own fields into the same builder, between the class name and
      // this event's fields.
      super.toString(sb);
      sb.append("; name: ").append(name);
      sb.append("; vcSiteName: ").append(vcSiteName);
      sb.append(']');
      return sb.toString();
   }
}
