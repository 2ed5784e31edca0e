/* Stand-in for the lookup-service library's record of a replication server registration: its endpoint
 * plus the server and VC uuids (from the registration name "vrms-<hmsUuid>--<vcUuid>"), version and
 * attributes (a copy the caller may change). */
package com.vmware.jvsl.lookupsvc;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HmsPlatformService extends PlatformService {
   private final String hmsUuid;
   private final String vcUuid;
   private final String version;
   private final Map<String, String> attributes;

   public HmsPlatformService(String id, URI url, X509Certificate[] certs, String hmsUuid, String vcUuid,
         String version, Map<String, String> attributes) {
      super(id, url, certs);
      this.hmsUuid = hmsUuid;
      this.vcUuid = vcUuid;
      this.version = version;
      this.attributes = attributes == null ? Collections.<String, String>emptyMap() : attributes;
   }

   public String getHmsUuid() {
      return hmsUuid;
   }

   public String getVcUuid() {
      return vcUuid;
   }

   public String getVersion() {
      return version;
   }

   public Map<String, String> getAttributes() {
      return new HashMap<>(attributes);
   }
}
