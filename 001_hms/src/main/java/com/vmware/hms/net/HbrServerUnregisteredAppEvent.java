/*
 * Spring application event published when an HBR server is unregistered, carrying that server's
 * UUID alongside the publishing source.
 */
package com.vmware.hms.net;

import java.util.UUID;

import org.springframework.context.ApplicationEvent;

public class HbrServerUnregisteredAppEvent
   extends ApplicationEvent
{
   /**
    * Fixed serialization id, because ApplicationEvent is Serializable.
    */
   private static final long serialVersionUID = -682251727854876078L;
   private final UUID hbrServerUUID;

   public HbrServerUnregisteredAppEvent(Object source, UUID hbrServerUUID)
   {
      super(source);
      this.hbrServerUUID = hbrServerUUID;
   }

   public UUID getHbrServerUuid()
   {
      return hbrServerUUID;
   }
}
