/*
 * Reads and writes the HmsUserSession stored on a VLSI server session under the key
 * "jvsl-user-session". The getters walk from a ServerFuture to its Activation and then to its
 * Session. The setters log the operation with the activation id and either store the given session
 * or, when clear is set, store null. The ServerFuture setter collects the session and activation
 * id, then hands off to the Session setter, which reports success as a boolean instead of
 * throwing.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.security.authorization.RequestInfo;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionObject;

import org.slf4j.Logger;

class VlsiSessionUtil
{
   public static HmsUserSession getSessionOfServerFuture (ServerFuture<?> serverFuture) {
      return getSessionOfActivation(serverFuture.getActivation());
   }

   public static HmsUserSession getSessionOfActivation (Activation activation)  {
      // A null activation means there is no session to read, so the result is null.
      if (activation == null) {
         return null;
      }
      Session session = activation.getSession();
      // This key must match the one used by setSessionObject, otherwise stored sessions would not
      // be found.
      SessionObject so = session.getSessionObject("jvsl-user-session");
      return (HmsUserSession)so;
   }

   public static boolean setSessionObject (ServerFuture<?> serverFuture, HmsUserSession hmsUserSession, Logger logger, 
		                                   		 boolean clear) {
      Activation activation = null;
      Session vlsiSession = null;
      String activationId = null;
      // Any failure while reading the activation is only logged; vlsiSession may stay null and is
      // still passed on, where the put fails and false is returned.
      try {
         activation = serverFuture.getActivation();
         vlsiSession = activation.getSession();
         activationId = RequestInfo.getInfo(activation);
      } catch (Throwable t) {
         logger.warn("", t);
      }
      return setSessionObject(vlsiSession, hmsUserSession, logger, activationId, clear);
   }

   public static boolean setSessionObject (Session vlsiSession, HmsUserSession hmsUserSession, Logger logger, String activationId,
		   												 boolean clear)
   {
      StringBuilder msg = new StringBuilder ();
      msg.append(activationId);
      // The log line reads as the activation id, then the operation name, then the session key and
      // client session id hash when a session is given.
      msg.append(clear ? " clearSessionObject " : " setSessionObject ");
      if (hmsUserSession != null) {
    	  msg.append(StringUtil.obfuscate(hmsUserSession.key)).append(" (").append(hmsUserSession.getClientSessionIdHash()).append(")");
      }
      try {
         logger.info(msg.toString());
         // Clearing stores null under the key rather than removing it, so later
         // getSessionOfActivation calls return null.
         vlsiSession.putSessionObject("jvsl-user-session", clear ? null : hmsUserSession);
         return true;
      } catch (Throwable t) {
         logger.error(msg + " FAILED", t);
         return false;
      }
   }
}
