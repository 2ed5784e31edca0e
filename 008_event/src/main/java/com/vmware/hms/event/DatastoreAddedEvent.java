/*
 * Carries a datastore's moid and uuid as a local event whose JSON type name matches the class
 * name. The constructor passes its simple class name twice and 0L to the superclass. toString
 * builds its text in this order: class name, the superclass fields via super.toString(sb), then
 * moid, uuid and a closing ']'.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "DatastoreAddedEvent")
public class DatastoreAddedEvent extends AbstractLocalEvent<String> {
   private static final long serialVersionUID = 1L;
   private String datastoreMoid;
   private String datastoreUuid;

   @Deprecated
   DatastoreAddedEvent() {}

   public DatastoreAddedEvent(String datastoreMoid, String datastoreUuid) {
      super(DatastoreAddedEvent.class.getSimpleName(), DatastoreAddedEvent.class.getSimpleName(), 0L);
      this.datastoreMoid = datastoreMoid;
      this.datastoreUuid = datastoreUuid;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   public String getDatastoreUuid() {
       return datastoreUuid;
   }

   @Override
   public String toString() {
       StringBuilder sb = new StringBuilder();
       sb.append(DatastoreAddedEvent.class.getSimpleName());
       super.toString(sb);
       sb.append("; moid: ").append(datastoreMoid);
       sb.append("; uuid: ").append(datastoreUuid);
       sb.append(']');
       return sb.toString();
   }
}
