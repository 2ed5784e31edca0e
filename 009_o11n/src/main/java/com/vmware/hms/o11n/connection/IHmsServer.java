package com.vmware.hms.o11n.connection;

import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * A remote HMS server.
 */
public interface IHmsServer extends IVmomiServer {

   /**
    * Gets the service instance managed object of the remote HMS server.
    *
    * @return the service instance of HMS server.
    */
   ServiceInstance getServiceInstance();

   /**
    * Gets the Site Manager managed object of the remote HMS server.
    *
    * @return the Site Manager managed object of the remote HMS server.
    */
   SiteManager getSiteManager();

   /**
    * Calls the HMS login service against the HMS service instance.
    *
    * @param localSiteId  the ID of the local HMS site on which the login is executed
    * @param hmsSiteLoginEndpoint  the HMS server to login against by the current HMS server
    * @param auth  the authentication header for the login to the remote HMS server
    * @param exportedVcThumbprint  the exported thumbprint of the local VC server
    * @param exportedVcEndPoint  the exported endpoint of the local VC server
    * @param legacyUserEntityFormat  the session tag in the extension key that is referred to old extension format.
    */
   void loginHmsServer(
         final ManagedObjectReference localSiteId,
         final URI hmsSiteLoginEndpoint,
         final String auth,
         final String exportedVcThumbprint,
         final char[] exportedVcEndPoint,
         final String legacyUserEntityFormat);

   /**
    * Calls the HMS login service against the HMS service instance without sending extra information.
    *
    * @param hmsSiteLoginEndpoint the HMS server to login against by the current HMS server
    * @param auth                 the authentication header for the login to the remote HMS server
    * @param sessionTag           the session tag in the extension key that is referred to old extension format.
    */
   void loginHmsServer(final URI hmsSiteLoginEndpoint, final String auth, final char[] sessionTag);

   /**
    * Calls the HMS logout service against a HMS site.
    * @param siteId  the ID of the HMS site that is logged out
    */
   void logoutHmsServer(final ManagedObjectReference siteId);

   /**
    * Gets the Replication Manager managed object of the remote HMS server.
    *
    * @return the Replication Manager managed object of the remote HMS server.
    */
   ReplicationManager getReplicationManager();

   /**
    * Gets the Replica Manager managed object of the remote HMS server.
    *
    * @return the Replica Manager managed object of the remote HMS server.
    */
   ReplicaManager getReplicaManager();

   /**
    * Gets the Recovery Manager managed object of the remote HMS server.
    *
    * @return the Recovery Manager managed object of the remote HMS server.
    */
   RecoveryManager getRecoveryManager();

   /**
    * Gets the remote site info of the remote site that the given id specifies.
    * @param id  the id of the remote site that is going to be fetched
    * @return the remote site info
    */
   HmsServer.Info getRemoteVcSiteInfo(final ManagedObjectReference id);
}
