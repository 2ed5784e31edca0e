/*
 * Reports a datastore removed for a group as a local event. groupMoid becomes the source id and is
 * read back by getGroupMoid, while only the datastore moid is stored in this class.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SecondaryDatastoreRemovedEvent")
public class SecondaryDatastoreRemovedEvent extends AbstractLocalEvent<String> {
   private static final long serialVersionUID = 1L;
   private String datastoreMoid;

   @Deprecated
   SecondaryDatastoreRemovedEvent() {}

   public SecondaryDatastoreRemovedEvent(String groupMoid, String datastoreMoid) {
      super(SecondaryDatastoreRemovedEvent.class.getSimpleName(), groupMoid, 0L);
      this.datastoreMoid = datastoreMoid;
   }

   public String getGroupMoid() {
      return getSourceId();
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   @Override
   public String toString() {
       StringBuilder sb = new StringBuilder();
       sb.append(SecondaryDatastoreRemovedEvent.class.getSimpleName());
       super.toString(sb);
       // Order is class name, superclass text, group moid, datastore moid, then ']'; an instance
       // built with the no-arg constructor prints null for the datastore moid.
       sb.append("; group moid: ").append(getSourceId());
       sb.append("; datastore moid: ").append(datastoreMoid);
       sb.append(']');
       return sb.toString();
   }
}
