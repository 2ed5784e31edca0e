package com.vmware.hms.o11n.connection;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Deployment configuration and management.
 */
public interface IDeployment {

   /**
    * Gets the deployment ID.
    *
    * @return the deployment ID.
    */
   String getId();

   /**
    * Gets the local (Initialized in the plugin) VC server.
    *
    * @return the local VC server.
    */
   IVcServer getLocalVcServer();

   /**
    * Gets the local HMS server.
    *
    * @return the local HMS server.
    */
   IHmsServer getLocalHmsServer();

   /**
    * Gets the HMS server initialized with a session, but should not be logged.
    *
    * @return the local HMS server.
    */
   IHmsServer getLocalHmsServerObject();

   /**
    * Gets the local (Initialized in the plugin) SPBM server.
    *
    * @return the local SPBM server.
    */
   ISpbmServer getLocalSpbmServer();

   /**
    * Creates a SPBM server for the given VC server.
    *
    * @param site the VC server site for which the SPBM server is created
    * @return SPBM server
    */
   ISpbmServer createSpbmServer(final IVcServer site);

   /**
    * Destroys the deployment.
    */
   void destroy();

   /**
    * Gets a remote VC server with the given ID and potentially a list of thumbprints.
    *
    * @param remoteId  the remote VC server's ID
    * @param hmsThumbprints  the remote HMS server's thumbprints
    * @return the remote VC server
    */
   IVcServer getRemoteVcServer(final ManagedObjectReference remoteId, String[] hmsThumbprints);

   /**
    * Gets a remote VC server with the given ID, HMS endpoint, thumbprints and user token.
    *
    * @param remoteId  the remote VC server's ID
    * @param uri  the remote HMS server's URI
    * @param token  the remote HMS server's credentials
    * @param hmsThumbprints  the remote HMS server's thumbprints
    * @return the remote VC server
    */
   IVcServer getRemoteVcServer(
         final ManagedObjectReference remoteId,
         final String[] hmsThumbprints,
         final URI uri,
         final IUserToken token);

   /**
    * Creates an HMS server object, that is not linked to a session manager or connection cache.
    *
    * @param siteUri  the HMS server's URI
    * @param hmsThumbprints  the remote HMS server's thumbprints
    * @param loginToken  the remote HMS server's credentials
    * @return the remote HMS server
    */
   IHmsServer createUnpairedHmsServer(
         final URI siteUri,
         final String[] hmsThumbprints,
         final IUserToken loginToken);
}
