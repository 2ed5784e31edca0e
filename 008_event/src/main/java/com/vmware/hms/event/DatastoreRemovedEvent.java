/*
 * Carries only the moid of a removed datastore as a local event, built the same way as the
 * added-datastore event: the simple class name goes to the superclass twice, together with 0L.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "DatastoreRemovedEvent")
public class DatastoreRemovedEvent extends AbstractLocalEvent<String> {
   private static final long serialVersionUID = 1L;
   private String datastoreMoid;

   @Deprecated
   DatastoreRemovedEvent() {}

   public DatastoreRemovedEvent(String datastoreMoid) {
      super(DatastoreRemovedEvent.class.getSimpleName(), DatastoreRemovedEvent.class.getSimpleName(), 0L);
      this.datastoreMoid = datastoreMoid;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   @Override
   public String toString() {
       StringBuilder sb = new StringBuilder();
       sb.append(DatastoreRemovedEvent.class.getSimpleName());
       super.toString(sb);
       // Output ends with '; moid: <moid>]'; an instance made with the no-arg constructor prints
       // 'null' here.
       sb.append("; moid: ").append(datastoreMoid);
       sb.append(']');
       return sb.toString();
   }
}
