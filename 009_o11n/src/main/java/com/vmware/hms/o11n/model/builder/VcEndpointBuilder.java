/*
 * Turns lookup-service VC registrations into VcEndpoint objects: either every VC registration at a
 * lookup-service address, or the single registration a ForeignSiteParams resolves to. Both paths
 * share extractVcEndpoint.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.connection.impl.server.LsClient;
import com.vmware.hms.o11n.connection.impl.server.VcRegistrationLsCheck;
import com.vmware.hms.o11n.model.VcEndpoint;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcEndpointBuilder {

   private static final Logger _log = LoggerFactory.getLogger(VcEndpointBuilder.class);

   public static List<VcEndpoint> build(String lsAddress) {

      ServiceRegistration.Info[] infos =
         LsClient.getVcServiceRegistrationList(lsAddress, null);

      // One endpoint per registration, in the order the lookup returns them; the second argument
      // of the lookup is passed as null.
      List<VcEndpoint> result = new ArrayList<>(infos.length);
      URI lsUri = LsClient.lsUriFromAddress(lsAddress);

      for(ServiceRegistration.Info info : infos) {
         result.add(extractVcEndpoint(info, lsUri));
      }

      return result;
   }

   public static VcEndpoint build(ForeignSiteParams foreignSiteParams) {
      VcRegistrationLsCheck lsRegistration = new VcRegistrationLsCheck(foreignSiteParams);
      return extractVcEndpoint(lsRegistration.getInfo(), lsRegistration.getLsUri());
   }

   private static VcEndpoint extractVcEndpoint(ServiceRegistration.Info info, URI lsUrl ) {
      String vcUuid = info.serviceId;

      String vcName = null;
      for(ServiceRegistration.Attribute attribute : info.serviceAttributes) {
         // If the instance-name attribute appears more than once the last value wins; if it is
         // absent, vcName stays null.
         if(attribute.key.equals("com.vmware.vim.vcenter.instanceName")) {
            vcName = attribute.value;
         }
      }

      // Only the first service endpoint is used, so serviceEndpoints must have at least one entry.
      ServiceRegistration.Endpoint endpoint = info.serviceEndpoints[0];
      _log.trace("VcEndpoint extracted for VC {}", endpoint.url);
      return new VcEndpoint(vcName, endpoint.url, vcUuid, endpoint.sslTrust, lsUrl);
   }
}
