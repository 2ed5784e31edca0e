package com.vmware.hms.security.authentication;

/**
 * This interface is for abstracting access to sessions.
 * Provides ability for the consumer of this interface to find a session if it exists.
 */
public interface HmsUserSessionLookup {

   /**
    * Finds HMS user session, given user session key.
    * @param key User session key.
    * @return Found HMS user session.
    */
   HmsUserSession findHmsUserSession(String key);
}
