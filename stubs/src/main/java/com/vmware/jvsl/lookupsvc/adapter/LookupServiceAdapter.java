/* Stand-in for the lookup-service library's client over the remote-call runtime: finds the platform
 * services by their registered service and endpoint types. */
package com.vmware.jvsl.lookupsvc.adapter;

import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsPlatformService;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.lookupsvc.ServiceLookupException;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupServiceAdapter extends LookupServiceBase implements HmsLookupService {
   static final String CIS = "com.vmware.cis";
   static final ServiceRegistration.ServiceType VC_SERVICE = new ServiceRegistration.ServiceType(CIS, "vcenterserver");
   static final ServiceRegistration.EndpointType VC_ENDPOINT = new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim");
   static final ServiceRegistration.ServiceType SSO_SERVICE = new ServiceRegistration.ServiceType(CIS, "cs.identity");
   static final ServiceRegistration.EndpointType SSO_ADMIN_ENDPOINT =
         new ServiceRegistration.EndpointType("vmomi", "com.vmware.cis.cs.identity.admin");
   static final ServiceRegistration.EndpointType SSO_STS_ENDPOINT =
         new ServiceRegistration.EndpointType("wsTrust", "com.vmware.cis.cs.identity.sso");
   static final ServiceRegistration.ServiceType SVCACC_SERVICE =
         new ServiceRegistration.ServiceType("com.vmware.vcenter.svcaccountmgmt", "svcaccountmgmt");
   static final ServiceRegistration.EndpointType SVCACC_ENDPOINT =
         new ServiceRegistration.EndpointType("vapi.json.https", "com.vmware.vcenter.svcaccountmgmt.vapi");
   static final ServiceRegistration.ServiceType IS_SERVICE = new ServiceRegistration.ServiceType(CIS, "inventoryservice");
   static final ServiceRegistration.EndpointType IS_ENDPOINT =
         new ServiceRegistration.EndpointType("http", "com.vmware.cis.inventory");
   static final ServiceRegistration.ServiceType VLCM_SERVICE = new ServiceRegistration.ServiceType(CIS, "vlcm");
   static final ServiceRegistration.EndpointType VLCM_ENDPOINT =
         new ServiceRegistration.EndpointType("vapi.json.https", "com.vmware.vcenter.lcm.vapi");
   static final ServiceRegistration.ServiceType HMS_SERVICE = new ServiceRegistration.ServiceType(CIS, "com.vmware.vr.vrms");
   static final ServiceRegistration.EndpointType HMS_ENDPOINT =
         new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim.hms");
   static final String HMS_NAME_PREFIX = "vrms-";
   static final String HMS_NAME_SEPARATOR = "--";

   public LookupServiceAdapter(URI lsUri, String lsThumbprint) {
      super(lsUri, lsThumbprint);
   }

   private static final class Found {
      final ServiceRegistration.Info info;
      final ServiceRegistration.Endpoint endpoint;

      Found(ServiceRegistration.Info info, ServiceRegistration.Endpoint endpoint) {
         this.info = info;
         this.endpoint = endpoint;
      }
   }

   private List<Found> find(final ServiceRegistration.ServiceType serviceType,
         final ServiceRegistration.EndpointType endpointType) {
      try {
         return with(svc -> {
            List<Found> result = new ArrayList<>();
            for (ServiceRegistration.Info info : findRawServices(svc,
                  new ServiceRegistration.Filter(null, null, serviceType, endpointType))) {
               if (info.serviceEndpoints == null) {
                  continue;
               }
               for (ServiceRegistration.Endpoint endpoint : info.serviceEndpoints) {
                  if (endpointType.equals(endpoint.endpointType)) {
                     result.add(new Found(info, endpoint));
                     break;
                  }
               }
            }
            return result;
         });
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new ExceptionAdapter(e);
      }
   }

   private PlatformService findOne(ServiceRegistration.ServiceType serviceType,
         ServiceRegistration.EndpointType endpointType) {
      List<Found> found = find(serviceType, endpointType);
      if (found.isEmpty()) {
         throw new IllegalStateException("No " + serviceType + " service with a " + endpointType
               + " endpoint is registered in the lookup service " + lsUri);
      }
      return toPlatformService(found.get(0));
   }

   private static PlatformService toPlatformService(Found f) {
      return new PlatformService(f.info.serviceId, f.endpoint.url, decode(f.endpoint.sslTrust));
   }

   private static HmsPlatformService toHmsPlatformService(Found f) {
      String hmsUuid = f.info.serviceId;
      String vcUuid = null;
      String name = f.info.serviceNameDefault;
      if (name != null && name.startsWith(HMS_NAME_PREFIX)) {
         String[] terms = name.substring(HMS_NAME_PREFIX.length()).split(HMS_NAME_SEPARATOR);
         if (terms.length == 2) {
            hmsUuid = terms[0];
            vcUuid = terms[1];
         }
      }
      Map<String, String> attributes = new HashMap<>();
      if (f.info.serviceAttributes != null) {
         for (ServiceRegistration.Attribute a : f.info.serviceAttributes) {
            attributes.put(a.key, a.value);
         }
      }
      return new HmsPlatformService(f.info.serviceId, f.endpoint.url, decode(f.endpoint.sslTrust), hmsUuid, vcUuid,
            f.info.serviceVersion, attributes);
   }

   /** Certificates registered as base64 DER (PEM armour is tolerated). */
   static X509Certificate[] decode(String[] sslTrust) {
      if (sslTrust == null) {
         return new X509Certificate[0];
      }
      List<X509Certificate> certs = new ArrayList<>();
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         for (String s : sslTrust) {
            if (s == null || s.isEmpty()) {
               continue;
            }
            String b64 = s.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            certs.add((X509Certificate) cf.generateCertificate(
                  new ByteArrayInputStream(Base64.getDecoder().decode(b64))));
         }
      } catch (CertificateException | IllegalArgumentException e) {
         throw new IllegalStateException("Invalid certificate in a lookup service registration", e);
      }
      return certs.toArray(new X509Certificate[0]);
   }

   @Override
   public List<PlatformService> findAllVcs() {
      List<PlatformService> result = new ArrayList<>();
      for (Found f : find(VC_SERVICE, VC_ENDPOINT)) {
         result.add(toPlatformService(f));
      }
      return result;
   }

   @Override
   public PlatformService getVcByUuid(String vcUuid) throws ServiceLookupException {
      for (PlatformService vc : findAllVcs()) {
         if (vc.getId() != null && vc.getId().equalsIgnoreCase(vcUuid)) {
            return vc;
         }
      }
      throw new ServiceLookupException("No VC with uuid " + vcUuid + " is registered in " + lsUri);
   }

   @Override
   public PlatformService getAdminEndpoint() {
      return findOne(SSO_SERVICE, SSO_ADMIN_ENDPOINT);
   }

   @Override
   public PlatformService getStsEndpoint() {
      return findOne(SSO_SERVICE, SSO_STS_ENDPOINT);
   }

   @Override
   public PlatformService getServiceAccountManagementEndpoint() {
      return findOne(SVCACC_SERVICE, SVCACC_ENDPOINT);
   }

   @Override
   public PlatformService getInventoryServiceEndpoint() {
      return findOne(IS_SERVICE, IS_ENDPOINT);
   }

   @Override
   public PlatformService getVlcmEndpoint() {
      return findOne(VLCM_SERVICE, VLCM_ENDPOINT);
   }

   @Override
   public HmsPlatformService findHmsByUuid(String hmsUuid) {
      for (Found f : find(HMS_SERVICE, HMS_ENDPOINT)) {
         HmsPlatformService s = toHmsPlatformService(f);
         if (hmsUuid != null && hmsUuid.equalsIgnoreCase(s.getHmsUuid())) {
            return s;
         }
      }
      throw new IllegalStateException("No replication server " + hmsUuid + " is registered in " + lsUri);
   }

   @Override
   public HmsPlatformService findHmsRegistrationByVcUuid(String vcUuid) {
      for (Found f : find(HMS_SERVICE, HMS_ENDPOINT)) {
         HmsPlatformService s = toHmsPlatformService(f);
         if (vcUuid != null && vcUuid.equalsIgnoreCase(s.getVcUuid())) {
            return s;
         }
      }
      throw new IllegalStateException("No replication server is registered for VC " + vcUuid + " in " + lsUri);
   }
}
