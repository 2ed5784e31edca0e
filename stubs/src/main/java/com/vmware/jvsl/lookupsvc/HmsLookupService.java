/* Stand-in for the lookup-service library's client with the replication server's own lookups. */
package com.vmware.jvsl.lookupsvc;

public interface HmsLookupService extends JvslLookupService {
   /** The registration whose service id is the server uuid. */
   HmsPlatformService findHmsByUuid(String hmsUuid);

   /** The replication server registered for the VC with that uuid. */
   HmsPlatformService findHmsRegistrationByVcUuid(String vcUuid);
}
