/*
 * Queries a lookup service for service registrations, mainly vCenter server entries and SPBM
 * endpoints, and picks one VC registration by its service id. Each query goes through
 * withServiceRegistration. It builds a new VMOMI client from the lookup-service URI, the caller's
 * thumbprint verifier and a clone of the CA keystore cache. It then hands a ServiceRegistration
 * stub to a function and shuts the client down whatever the outcome. No client is kept between
 * calls, so every lookup creates its own.
 */
package com.vmware.hms.o11n.connection.impl.server;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.hms.o11n.HmsPluginVmodlContext;
import com.vmware.hms.o11n.util.ApplicationContextProvider;
import com.vmware.hms.o11n.util.Util;
import com.vmware.hms.o11n.util.vmomi.VmomiClientFactory;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LsClient {

   /**
    * Together with VC_SERVICE_TYPE, ENDPOINT_PROTOCOL and PRODUCT, these values form the filter in
    * getVcServiceRegistrationList: product plus service type, and protocol plus endpoint type.
    */
   private static final String VC_ENDPOINT_TYPE  = "com.vmware.vim";
   private static final String VC_SERVICE_TYPE   = "vcenterserver";
   private static final String ENDPOINT_PROTOCOL = "vmomi";
   private static final String PRODUCT           = "com.vmware.cis";
   

   protected static final Logger    _logger   = LoggerFactory.getLogger(LsClient.class);

   /**
    * Runs call on the service registration of a lookup-service client made for it, and shuts that
    * client down afterwards.
    */
   public static <R> R withServiceRegistration(URI lsUri, ThumbprintVerifier thumbprintVerifier,
                                               Function<ServiceRegistration, R> call) {
      Client vmomiClient = createLsClient(lsUri, thumbprintVerifier);
      try {
         // The call should do all its remote work inside apply and should not keep the stub,
         // because the finally block shuts down the client behind it whether apply returns or
         // throws.
         return call.apply(vmomiClient.createStub(ServiceRegistration.class,
                                                  ServiceRegistration.class.getSimpleName()));
      } finally {
         vmomiClient.shutdown();
      }
   }

   private static Client createLsClient(URI lsUri, ThumbprintVerifier thumbprintVerifier) {
      // The client uses the VMODL version that the plugin context records for ServiceRegistration.
      // It gets the caller's thumbprint verifier and a cloned CA keystore from the SSL service.
      VmodlVersion version = HmsPluginVmodlContext.getVmodlType(ServiceRegistration.class).getVersion();
      ISslService _sslService = ApplicationContextProvider.getBean(ISslService.class);
      Client vmomiClient = VmomiClientFactory.createVmomiClient(lsUri, 
            version.getVersionClass(),
            HmsPluginVmodlContext.getContext(), 
            thumbprintVerifier,
            _sslService.getCAKeystoreCache().cloneAsKeystore()
      );
      return vmomiClient;
   }

   //get info from LS on VC
   public static ServiceRegistration.Info getVcServiceRegistration(String lsAddress,
                                                                  ThumbprintVerifier thumbprintVerifier,
                                                                  String vcUuid) {
      // Fetches the whole VC registration list and searches it locally. Null comes back when the
      // list is null or when no entry's service id equals vcUuid.
      return findServiceInVcInfoArray(vcUuid, getVcServiceRegistrationList(lsAddress, thumbprintVerifier));
   }

   public static ServiceRegistration.Info[] getVcServiceRegistrationList(String lsAddress,
                                                                  ThumbprintVerifier thumbprintVerifier) {
      URI lsUri = lsUriFromAddress(lsAddress);
      // The first two Filter arguments stay null, so the query narrows only by service type and
      // endpoint type.
      ServiceRegistration.Info[] vcenterServerInfoArr = withServiceRegistration(lsUri, thumbprintVerifier,
            lsClient -> lsClient.list(new ServiceRegistration.Filter(null, null,
                  new ServiceRegistration.ServiceType(PRODUCT, VC_SERVICE_TYPE),
                  new ServiceRegistration.EndpointType(ENDPOINT_PROTOCOL, VC_ENDPOINT_TYPE))));
      _logger.trace("Retrieved VC service registration list. LS address {}", lsAddress);
      
      return vcenterServerInfoArr;
   }

   public static ServiceRegistration.Info[] getSpbmVcServiceRegistrationList(URI lsUri, ThumbprintVerifier thumbprintVerifier) {
      // This filter also leaves the service type null and matches only endpoints of type
      // com.vmware.vim.pbm over https. Unlike the VC list, the caller passes a ready URI, so no
      // default path is added.
      ServiceRegistration.Info[] spbmServerInfoArr = withServiceRegistration(lsUri, thumbprintVerifier,
            lsClient -> lsClient.list(new ServiceRegistration.Filter(null, null, null,
                  new ServiceRegistration.EndpointType("https", "com.vmware.vim.pbm"))));
      _logger.trace("Retrieved VC SPBM service registration list. LS address {}", lsUri);
      return spbmServerInfoArr;
   }

   public static String getSpbmVcServiceRegistrationOwner(ServiceRegistration.Info info) {
      // Keeps the text before the first @, so "abc@domain" gives "abc". An ownerId without @ is
      // returned whole, and a null ownerId throws NullPointerException.
      return info.ownerId.split("@")[0];
   }

   private static ServiceRegistration.Info findServiceInVcInfoArray(String serviceInstanceId,
                                                            ServiceRegistration.Info[] vcServiceInfos) {

      if (vcServiceInfos == null) {
         return null;
      }

      // Linear scan that returns the first match, so if several entries share the id, the earlier
      // one in the array wins.
      for (ServiceRegistration.Info vcServiceInfo : vcServiceInfos) {

         if (vcServiceInfo.getServiceId().equals(serviceInstanceId)) {
            return vcServiceInfo;
         }
      }

      return null;
   }

   public static URI lsUriFromAddress(String lsAddress) {
      URI uri = Util.httpsUriFromAddress(lsAddress);
      if (uri.getPath() == null || uri.getPath().isEmpty()) {
         uri = uri.resolve("/lookupservice/sdk");
      }
      return uri;
   }

}
