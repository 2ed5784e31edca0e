/*
 * Handles the first connection to a server. It passes its two arguments unchanged to
 * ConnectionHandlerImpl and replaces the login and cleanup steps with empty ones.
 */
package com.vmware.hms.net.impl.hbr;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Handle initial connect to the server; login and cleanup do nothing.
 */
public class InitialConnectionHandler extends ConnectionHandlerImpl {
   public InitialConnectionHandler(boolean isHostBased, UUID hbrUuid) {
      super(isHostBased, hbrUuid);
   }

   @Override
   public void doLogin(HbrConnectionContext ctx)
         throws InterruptedException, ExecutionException {
   }

   @Override
   public void doCleanup(HbrConnectionContext ctx)
         throws InterruptedException, ExecutionException {
   }
}
