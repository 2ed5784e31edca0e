package com.vmware.hms.o11n.connection;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;

import java.net.URI;

/**
 * A representation for a remote VC server.
 */
public interface IVcServer extends IVmomiServer {

   /**
    * Gets the {@link ServiceInstance} of the VC server.
    *
    * @return the {@link ServiceInstance} of the VC server.
    */
   ServiceInstance getServiceInstance();

   /**
    * Gets the {@link ServiceInstanceContent} of the VC server.
    *
    * @return the {@link ServiceInstanceContent} of the VC server.
    */
   ServiceInstanceContent getServiceInstanceContent();

   /**
    * Gets the {@link ExtensionManager} of the VC server.
    *
    * @return the {@link ExtensionManager} of the VC server.
    */
   ExtensionManager getExtensionManager();

   /**
    * Gets the {@link UserSession} that represents the connected session information.
    * @return the {@link UserSession} that represents the connected session information.
    */
   UserSession getUserSession();

   /**
    * Gets the root folder {@link Folder} object of the VC server.
    *
    * @return the root folder {@link Folder} object of the VC server.
    */
   Folder getRootFolder();

   /**
    * Gets the VC server's HMS extension URI.
    *
    * @return the VC server's HMS extension URI
    */
   URI getHmsExtensionUri();

   /**
    * Gets the HMS extension thumbprint.
    * @return the HMS extension thumbprint.
    */
   String getHmsExtensionThumbprint();

   /**
    * Gets the VC server's user token that this server is logged in with.
    *
    * @return VC server's user token
    */
   IUserToken getUserToken();

   /**
    * Sets the VC server's lookup service URI.
    *
    * @param lookupServiceUri the lookup service uri of the VC server
    */
   void setLookupServiceUri(final URI lookupServiceUri);

   /**
    * Gets the VC server's lookup service URI.
    *
    * @return the lookup service URI of the VC server.
    */
   URI getLookupServiceUri();

}
