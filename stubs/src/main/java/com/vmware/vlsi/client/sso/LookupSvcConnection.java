/* Stand-in for the helper library's lookup service connection: the service registration object
 * and the endpoints of its registrations. */
package com.vmware.vlsi.client.sso;

import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class LookupSvcConnection extends VlsiConnection {
   private volatile ServiceRegistration serviceRegistration;

   public LookupSvcConnection(VlsiSettings settings) throws Exception {
      super(settings);
   }

   public ServiceRegistration getServiceRegistration() {
      ServiceRegistration result = serviceRegistration;
      if (result == null) {
         ServiceInstance si = createStub(ServiceInstance.class,
               new ManagedObjectReference(getClient().getVmodlContext().getVmodlTypeMap()
                     .getVmodlType(ServiceInstance.class).getWsdlName(), "ServiceInstance"));
         ServiceContent content = si.retrieveServiceContent();
         result = createStub(ServiceRegistration.class, content.getServiceRegistration());
         serviceRegistration = result;
      }
      return result;
   }

   /** The endpoint of the registration with the given protocol and type, or null. */
   public ServiceEndpoint fromInfo(ServiceRegistration.Info info, String protocol, String type) {
      if (info == null || info.getServiceEndpoints() == null) {
         return null;
      }
      ServiceRegistration.EndpointType wanted = new ServiceRegistration.EndpointType(protocol, type);
      for (ServiceRegistration.Endpoint e : info.getServiceEndpoints()) {
         if (wanted.equals(e.getEndpointType())) {
            return new ServiceEndpoint(e.getUrl(), decode(e.getSslTrust()));
         }
      }
      return null;
   }

   /** The endpoint of the first registration of the service type that has such an endpoint, or null. */
   public ServiceEndpoint find(String product, String serviceType, String protocol, String type) {
      ServiceRegistration.Info[] infos = getServiceRegistration().list(new ServiceRegistration.Filter(null, null,
            new ServiceRegistration.ServiceType(product, serviceType),
            new ServiceRegistration.EndpointType(protocol, type)));
      if (infos != null) {
         for (ServiceRegistration.Info info : infos) {
            ServiceEndpoint e = fromInfo(info, protocol, type);
            if (e != null) {
               return e;
            }
         }
      }
      return null;
   }

   /** Certificates registered as base64 DER (PEM armour tolerated). */
   static X509Certificate[] decode(String[] sslTrust) {
      List<X509Certificate> certs = new ArrayList<>();
      if (sslTrust == null) {
         return new X509Certificate[0];
      }
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         for (String s : sslTrust) {
            if (s == null || s.isEmpty()) {
               continue;
            }
            String b64 = s.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64))));
         }
      } catch (CertificateException | IllegalArgumentException e) {
         throw new IllegalStateException("Invalid certificate in a lookup service registration", e);
      }
      return certs.toArray(new X509Certificate[0]);
   }
}
