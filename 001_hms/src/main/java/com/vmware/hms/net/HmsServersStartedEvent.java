/*
 * Spring application event with no payload, signalling that the HMS servers have started; only its
 * source identifies the publisher.
 */
package com.vmware.hms.net;

import org.springframework.context.ApplicationEvent;

public class HmsServersStartedEvent
   extends ApplicationEvent
{
   private static final long serialVersionUID = 1L;

   public HmsServersStartedEvent(Object source)
   {
      super(source);
   }

}
