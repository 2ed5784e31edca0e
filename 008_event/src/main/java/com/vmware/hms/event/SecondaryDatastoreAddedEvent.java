/*
 * A local event about a datastore added for a group, carrying the datastore moid and uuid and the
 * datacenter moid. Unlike DatastoreAddedEvent, the superclass's second argument here is groupMoid,
 * which getGroupMoid reads back as the source id.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SecondaryDatastoreAddedEvent")
public class SecondaryDatastoreAddedEvent extends AbstractLocalEvent<String> {
   private static final long serialVersionUID = 1L;
   private String datastoreMoid;
   private String datastoreUuid;
   private String datacenterMoid;

   @Deprecated
   SecondaryDatastoreAddedEvent() {}

   public SecondaryDatastoreAddedEvent(String groupMoid, String datastoreMoid, String datastoreUuid,
                                       String datacenterMoid) {
      super(SecondaryDatastoreAddedEvent.class.getSimpleName(), groupMoid, 0L);
      this.datastoreMoid = datastoreMoid;
      this.datastoreUuid = datastoreUuid;
      this.datacenterMoid = datacenterMoid;
   }

   public String getGroupMoid() {
      return getSourceId();
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   public String getDatastoreUuid() {
       return datastoreUuid;
   }

   public String getDatacenterMoid() {
      return datacenterMoid;
   }

   @Override
   public String toString() {
       StringBuilder sb = new StringBuilder();
       sb.append(SecondaryDatastoreAddedEvent.class.getSimpleName());
       super.toString(sb);
       // The group moid is printed explicitly from the source id after whatever the superclass
       // appends, followed by the three datastore fields and the closing ']'.
       sb.append("; group moid: ").append(getSourceId());
       sb.append("; datastore moid: ").append(datastoreMoid);
       sb.append("; datastore uuid: ").append(datastoreUuid);
       sb.append("; datacenter moid: ").append(datacenterMoid);
       sb.append(']');
       return sb.toString();
   }
}
