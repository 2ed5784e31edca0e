/*
 * Spring application event with no payload, signalling that the HBR servers have started; only its
 * source identifies the publisher.
 */
package com.vmware.hms.net;

import org.springframework.context.ApplicationEvent;

public class HbrServersStartedEvent
   extends ApplicationEvent
{
   private static final long serialVersionUID = 1L;

   public HbrServersStartedEvent(Object source)
   {
      super(source);
   }

}
