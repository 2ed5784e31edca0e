/*
 * Spring application event with no payload beyond its source, published when a datastore
 * references map is initialized; listeners learn only which object raised it.
 */
package com.vmware.hms.replication.events;

import org.springframework.context.ApplicationEvent;

/**
 * This class is an internal HMS server side event used when a datastore references map is initialized.
 */
public class DatastoreInfoMapInitializedEvent extends ApplicationEvent {

   private static final long serialVersionUID = 1L;

   /**
    * Create a new DatastoreInfoMapInitializedEvent
    *
    * @param source The object on which the event occurred.
    */
   public DatastoreInfoMapInitializedEvent(Object source) {
      super(source);
   }
}
