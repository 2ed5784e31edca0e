/*
 * Records a VR server's connected or disconnected state in its stored HbrServerInfoEntity.
 * handleEvent takes a lock whose token is derived from the server UUID by
 * HbrServerInfoEntity.getLockToken. Under that lock it asynchronously calls
 * updateHbrServerConnectionStatus, which looks the entity up and flips its connected flag inside a
 * transaction. Events for servers that have no stored entity are logged and ignored.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.hbr.VrServerConnectionStatusChangedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dependency injection and transactions are woven in by AspectJ.
 */
@Configurable
public class VrServerConnectionStatusChangedEventHandler extends
        AbstractAsyncEventHandlerMixin implements
        AsyncEventHandler<VrServerConnectionStatusChangedEvent> {
   private static final Logger LOG = LoggerFactory.getLogger(
         VrServerConnectionStatusChangedEventHandler.class);
   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

   @Override
   public CompletableFuture<Void> handleEvent(VrServerConnectionStatusChangedEvent event) {
      LOG.debug("Hbr server [" + event.getSourceId() + "] is connected: " +
                            event.isConnected());

      String hbrUuid = event.getSourceId();
      // The lock token comes from the entity class rather than the raw UUID string, so this
      // handler serializes with other code that uses the same token.
      return asyncExecuteLocked(
            HbrServerInfoEntity.getLockToken(hbrUuid), () -> {
         updateHbrServerConnectionStatus(event.getSourceId(),
                                         event.isConnected());
      });
   }

   /**
    * No save call follows the setter, so storing the flag depends on the transaction started
    * around this method.
    */
   @Transactional
   public void updateHbrServerConnectionStatus(
            String hbrServerUuid, boolean isConnected) {
      HbrServerInfoEntity hbrServer =
         hbrServerInfoRepository.find(hbrServerUuid);
      // An unknown server is not an error: the method returns after the warning and leaves nothing
      // changed.
      if (hbrServer == null) {
         LOG.warn("Received event for hbr " +
                                  hbrServerUuid +
                                  " connection status, " +
                                  "but HbrServerInfoEntity is not found.");
         return;
      }

      hbrServer.setConnected(isConnected);
   }
}
