/* Stand-in for the lookup-service library's client: finds the registered endpoints of the platform
 * services (VC, SSO admin and token service, service accounts, inventory, lifecycle). */
package com.vmware.jvsl.lookupsvc;

import java.net.URI;
import java.util.List;

public interface JvslLookupService {
   URI getLsUri();

   /** Thumbprint the lookup service's certificate is trusted by. */
   String getThumbprint();

   List<PlatformService> findAllVcs();

   PlatformService getVcByUuid(String vcUuid) throws ServiceLookupException;

   PlatformService getAdminEndpoint();

   PlatformService getStsEndpoint();

   PlatformService getServiceAccountManagementEndpoint();

   PlatformService getInventoryServiceEndpoint();

   PlatformService getVlcmEndpoint();
}
