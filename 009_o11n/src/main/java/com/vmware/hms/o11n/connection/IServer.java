package com.vmware.hms.o11n.connection;

import ch.dunes.vso.sdk.api.IUserToken;

import java.net.URI;

/**
 * Represents a remote server to which a connection can (not) be kept.
 *
 * @param <T> connection user type this type must specify the user login token type.
 */
public interface IServer<T extends IUserToken> {

   /**
    * Gets server HTTP URI.
    *
    * @return server HTTP URI.
    */
   URI getServerUri();

   /**
    * Logs in a user against the server.
    *
    * @param loginToken  the token of the user that logs in to the server
    */
   void login(final T loginToken);

   /**
    * Logs out the session to the server.
    */
   void logout();

   /**
    * Checks if the server session is alive.
    *
    * @return true if the session is alive, false otherwise
    */
   boolean isServerSessionAlive();
}
