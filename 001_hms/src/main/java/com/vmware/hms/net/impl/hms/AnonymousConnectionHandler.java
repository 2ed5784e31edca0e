/*
 * Connection handler whose session ping only logs at debug level and makes no remote call.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.hms.net.HmsConnectionContext;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnonymousConnectionHandler extends ConnectionHandlerImpl {
   private final Logger log = LoggerFactory.getLogger(
         AnonymousConnectionHandler.class);


   public AnonymousConnectionHandler(LoginHandler loginHandler) {
      super(loginHandler);
   }

   /**
    * The context is ignored, so this never fails for a logged-out session.
    */
   public void pingSession(HmsConnectionContext ctx)
         throws InterruptedException, ExecutionException {

      log.debug("Pinging anonymous session.");
   }

}
