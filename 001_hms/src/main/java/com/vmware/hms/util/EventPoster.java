/*
 * Posts HmsEvent objects to a vCenter event manager through a lazily created singleton. postEvent
 * takes the event manager and root folder from the server view's connection context, points
 * untargeted events at the root folder and builds an EventManager stub. internalPostEvent then
 * resets the key and chain id, stamps the creation time, fills in a default user name and an empty
 * message, and posts. Any failure reaches the caller as HmsException.
 */
package com.vmware.hms.util;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsException;
import com.vmware.hms.NotInitializedException;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.vim.event.EventManager;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event poster utility, which posts events to vCenter's event manager.
 */
public class EventPoster {
   private static EventPoster THE_INSTANCE;
   private static final Logger log = LoggerFactory.getLogger("hms");

   /**
    * Creation happens under the class lock, so concurrent first calls build a single instance. A
    * NotInitializedException is rewrapped as HmsException and leaves the field null, so the next
    * call tries again.
    */
   public static EventPoster getInstance() throws HmsException {
      synchronized (EventPoster.class) {
         if (THE_INSTANCE == null) {
            try {
               THE_INSTANCE = new EventPoster();
            } catch (NotInitializedException ex) {
               throw new HmsException("Unable to initialize event utils", ex);
            }
         }
      }
      return THE_INSTANCE;
   }

   private EventPoster() {
   }

   /**
    * Post an event to the VC server pointed to by the connection.
    *
    * @param vcServerView server view into the vc server where to post the event
    * @param event        the event object
    * @throws HmsException
    *         if an error occurs while posting the event
    */
   public void postEvent(VcServerView vcServerView, HmsEvent event) throws HmsException {
      final com.vmware.vim.binding.vmodl.ManagedObjectReference eventManagerRef = vcServerView
            .getConnectionContext().getSic().getEventManager();
      // Default the event target to the root folder.
      if (event.getManagedObject() == null) {
         event.setManagedObject(vcServerView.getConnectionContext().getSic().getRootFolder());
      }

      final EventManager localEventManager = vcServerView.createStub(EventManager.class, eventManagerRef);
      internalPostEvent(localEventManager, event);
   }

   /**
    * @param eventManager
    *         the eventManager class on vcServer
    * @param event
    *         the event object to be posted
    * @throws HmsException
    *         in case of error posting event
    */
   private void internalPostEvent(EventManager eventManager,
         HmsEvent event) throws HmsException {
      // Key and chain id are forced to 0 and the time to now on every post, overwriting whatever
      // the caller set.
      event.setKey(0);
      event.setChainId(0);
      event.setCreatedTime(Calendar.getInstance());
      if ((event.getUserName() == null) || event.getUserName().isEmpty()) {
         event.setUserName("Administrator");
      }
      // When reached through postEvent, the target was defaulted before this line, so
      // getManagedObject is never null here.
      log.trace("POSTING EVENT:" + event.getEventTypeId() + " TARGET:" + event.getManagedObject().getValue());
      if (event.getMessage() == null) {
         event.setMessage("");
      }
      try {
         // Every exception from the remote call, checked or runtime, is wrapped in HmsException.
         eventManager.postEvent(event, null);
      } catch (final Exception ex) {
         throw new HmsException("Unable to post an event to VC", ex);
      }
   }
}
