/*
 * Spring application event announcing that an HBR server was registered; it carries only that
 * server's UUID, with the publisher as its source.
 */
package com.vmware.hms.net;

import java.util.UUID;

import org.springframework.context.ApplicationEvent;

public class HbrServerRegisteredAppEvent
   extends ApplicationEvent
{
   private final UUID hbrServerUUID;

   public HbrServerRegisteredAppEvent(Object source, UUID hbrServerUUID)
   {
      super(source);
      this.hbrServerUUID = hbrServerUUID;
   }

   public UUID getHbrServerUuid()
   {
      return hbrServerUUID;
   }
}
