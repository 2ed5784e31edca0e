/*
 * Contract for two connectivity checks involving a remote site identified by UUID: from that site
 * back to this one, and from that site to a given HbrServer. Both return normally when the link is
 * up and report failure only by throwing.
 */
package com.vmware.hms.replication.sync;

import java.util.UUID;

public interface ConnectionInfoProvider {

   /**
    * Checks the connectivity from the remote site <code>remoteSite</code>
    * to this site.
    *
    * @param remoteSite - the remote site
    * @throws Exception when remote site cannot be queried or internal error occurs
    */
   void checkRemoteToThisSiteConnection(UUID remoteSite) throws Exception;

   /**
    * Checks the connectivity between <code>remoteSite</code> and <code>hbrServer</code>.
    *
    * @param remoteSite - the remote site to perform the check on
    * @param hbrServer - the HbrServer instance to check the connectivity for
    * @throws Exception when remote site cannot be queried or internal error occurs
    */
   void checkRemoteSiteToHbrServerConnection(UUID remoteSite, UUID hbrServer) throws Exception;
}
