/* Stand-in host program (see HostStandIn): the lookup service. Service registrations are kept in
 * memory (list by filter, get, create, update, delete); at start it holds the platform's own: the SSO
 * service (admin and token service endpoints), the VC, the inventory service (tagging) and the
 * storage-policy service on the VC's node, each at this program's URL and trusted by its TLS
 * certificate. */
package com.vmware.vim.standin;

import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.CreateSpec;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registrations here are created, replaced and deleted by any caller, with no login or session
 * check on create, set or delete, unlike the platform's lookup service, which allows those calls
 * only for a caller logged in through single sign-on with administrator rights; the read calls
 * (list, get, retrieveServiceContent) answer without a login in both.
 */
final class LookupStandIn {
   private static final Logger log = LoggerFactory.getLogger(LookupStandIn.class);

   private final String siteId;
   private final Map<String, Info> registrations = new LinkedHashMap<>();
   private ServiceContent content;

   LookupStandIn(String siteId) {
      this.siteId = siteId;
   }

   void register(CallPipeline p) {
      content = new ServiceContent();
      content.serviceRegistration = p.register(ServiceRegistration.class, "ServiceRegistration", new Registrations());
      p.register(ServiceInstance.class, "ServiceInstance", new Instance());
   }

   /** The registrations of the platform services this program plays. */
   void registerPlatform(URI ssoAdmin, URI sts, URI vc, URI svcAccounts, String vcUuid, X509Certificate cert,
         X509Certificate signing) {
      String[] trust;
      String[] stsTrust;
      try {
         trust = new String[] { Base64.getEncoder().encodeToString(cert.getEncoded()) };
         // the token service's endpoint also names the certificate its tokens are signed with
         stsTrust = new String[] { trust[0], Base64.getEncoder().encodeToString(signing.getEncoded()) };
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
      CreateSpec sso = spec(new ServiceType("com.vmware.cis", "cs.identity"), "SSO",
            new Endpoint(ssoAdmin, new EndpointType("vmomi", "com.vmware.cis.cs.identity.admin"), trust, null),
            new Endpoint(sts, new EndpointType("wsTrust", "com.vmware.cis.cs.identity.sso"), stsTrust, null));
      add(UUID.nameUUIDFromBytes(("sso:" + vcUuid).getBytes()).toString(), sso);
      CreateSpec vcSpec = spec(new ServiceType("com.vmware.cis", "vcenterserver"), "VC",
            new Endpoint(vc, new EndpointType("vmomi", "com.vmware.vim"), trust, null));
      vcSpec.nodeId = nodeId(vcUuid);
      add(vcUuid, vcSpec);
      CreateSpec svcAccountSpec = spec(new ServiceType("com.vmware.vcenter.svcaccountmgmt", "svcaccountmgmt"),
            "service accounts", new Endpoint(svcAccounts,
                  new EndpointType("vapi.json.https", "com.vmware.vcenter.svcaccountmgmt.vapi"), trust, null));
      add(UUID.nameUUIDFromBytes(("svcaccountmgmt:" + vcUuid).getBytes()).toString(), svcAccountSpec);
      // the host-settings depots (DepotStandIn) on the same service-API path
      CreateSpec vlcmSpec = spec(new ServiceType("com.vmware.cis", "vlcm"), "vLCM", new Endpoint(svcAccounts,
            new EndpointType("vapi.json.https", "com.vmware.vcenter.lcm.vapi"), trust, null));
      vlcmSpec.nodeId = nodeId(vcUuid);
      add(UUID.nameUUIDFromBytes(("vlcm:" + vcUuid).getBytes()).toString(), vlcmSpec);
      // the inventory service (tagging) beside the VC, on its node
      CreateSpec isSpec = spec(new ServiceType("com.vmware.cis", "inventoryservice"), "inventory service",
            new Endpoint(vc.resolve(TaggingStandIn.PATH), new EndpointType("http", "com.vmware.cis.inventory"),
                  trust, null));
      isSpec.nodeId = nodeId(vcUuid);
      add(UUID.nameUUIDFromBytes(("inventoryservice:" + vcUuid).getBytes()).toString(), isSpec);
   }

   /** The registration of the storage-policy service at pbm, on the VC's node, owned by owner (user@domain). */
   void registerPbm(URI pbm, String owner, String vcUuid, X509Certificate cert) {
      String[] trust;
      try {
         trust = new String[] { Base64.getEncoder().encodeToString(cert.getEncoded()) };
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
      CreateSpec pbmSpec = spec(new ServiceType("com.vmware.vim.pbm", "pbm"), "storage policies",
            new Endpoint(pbm, new EndpointType("https", "com.vmware.vim.pbm"), trust, null));
      pbmSpec.nodeId = nodeId(vcUuid);
      pbmSpec.ownerId = owner;
      add(UUID.nameUUIDFromBytes(("pbm:" + vcUuid).getBytes()).toString(), pbmSpec);
   }

   /** The node the VC and the services beside it run on. */
   private static String nodeId(String vcUuid) {
      return UUID.nameUUIDFromBytes(("node:" + vcUuid).getBytes()).toString();
   }

   private CreateSpec spec(ServiceType type, String name, Endpoint... endpoints) {
      CreateSpec s = new CreateSpec();
      s.serviceType = type;
      s.serviceNameDefault = name;
      s.serviceVersion = "1.0";
      s.serviceEndpoints = endpoints;
      s.serviceAttributes = new Attribute[0];
      return s;
   }

   private synchronized void add(String serviceId, CreateSpec spec) {
      Info info = new Info();
      copy(spec, info);
      info.serviceId = serviceId;
      info.siteId = siteId;
      registrations.put(serviceId, info);
   }

   private static void copy(CreateSpec from, Info to) {
      to.serviceVersion = from.serviceVersion;
      to.vendorNameResourceKey = from.vendorNameResourceKey;
      to.vendorNameDefault = from.vendorNameDefault;
      to.vendorProductInfoResourceKey = from.vendorProductInfoResourceKey;
      to.vendorProductInfoDefault = from.vendorProductInfoDefault;
      to.serviceEndpoints = from.serviceEndpoints;
      to.serviceAttributes = from.serviceAttributes;
      to.serviceNameResourceKey = from.serviceNameResourceKey;
      to.serviceNameDefault = from.serviceNameDefault;
      to.serviceDescriptionResourceKey = from.serviceDescriptionResourceKey;
      to.serviceDescriptionDefault = from.serviceDescriptionDefault;
      to.ownerId = from.ownerId;
      to.serviceType = from.serviceType;
      to.nodeId = from.nodeId;
   }

   private static boolean matches(Info info, Filter f) {
      if (f == null) {
         return true;
      }
      if (f.siteId != null && !f.siteId.equals(info.siteId)) {
         return false;
      }
      if (f.serviceType != null && !typeMatches(f.serviceType, info.serviceType)) {
         return false;
      }
      if (f.endpointType == null && f.endpointTrustAnchor == null) {
         return true;
      }
      if (info.serviceEndpoints != null) {
         for (Endpoint e : info.serviceEndpoints) {
            if (f.endpointType != null && !endpointMatches(f.endpointType, e.endpointType)) {
               continue;
            }
            if (f.endpointTrustAnchor != null && (e.sslTrust == null
                  || java.util.Arrays.stream(e.sslTrust).noneMatch(t -> f.endpointTrustAnchor.equals(t)))) {
               continue;
            }
            return true;
         }
      }
      return false;
   }

   private static boolean typeMatches(ServiceType want, ServiceType have) {
      return have != null && (want.product == null || Objects.equals(want.product, have.product))
            && (want.type == null || Objects.equals(want.type, have.type));
   }

   private static boolean endpointMatches(EndpointType want, EndpointType have) {
      return have != null && (want.protocol == null || Objects.equals(want.protocol, have.protocol))
            && (want.type == null || Objects.equals(want.type, have.type));
   }

   public final class Instance {
      public ServiceContent retrieveServiceContent() {
         return content;
      }
   }

   public final class Registrations {
      public Info[] list(Filter filter) {
         List<Info> result = new ArrayList<>();
         synchronized (LookupStandIn.this) {
            for (Info info : registrations.values()) {
               if (matches(info, filter)) {
                  result.add(info);
               }
            }
         }
         return result.toArray(new Info[0]);
      }

      public Info get(String serviceId) {
         synchronized (LookupStandIn.this) {
            Info info = registrations.get(serviceId);
            if (info == null) {
               throw notFound(serviceId);
            }
            return info;
         }
      }

      public void create(String serviceId, CreateSpec spec) {
         if (serviceId == null || spec == null) {
            throw new InvalidArgument(serviceId == null ? "serviceId" : "spec");
         }
         synchronized (LookupStandIn.this) {
            if (registrations.containsKey(serviceId)) {
               AlreadyExists fault = new AlreadyExists();
               fault.setMessage("Service " + serviceId + " is registered");
               throw fault;
            }
            add(serviceId, spec);
         }
         log.info("Registration {} ({}) created", serviceId, spec.serviceNameDefault);
      }

      /** Replaces a registration's data (the form the update calls take). */
      public void set(String serviceId, CreateSpec spec) {
         synchronized (LookupStandIn.this) {
            Info old = registrations.get(serviceId);
            if (old == null) {
               throw notFound(serviceId);
            }
            add(serviceId, spec);
            registrations.get(serviceId).siteId = old.siteId;
         }
         log.info("Registration {} updated", serviceId);
      }

      public void delete(String serviceId) {
         synchronized (LookupStandIn.this) {
            if (registrations.remove(serviceId) == null) {
               throw notFound(serviceId);
            }
         }
         log.info("Registration {} deleted", serviceId);
      }

      private EntryNotFoundFault notFound(String serviceId) {
         EntryNotFoundFault fault = new EntryNotFoundFault();
         fault.setMessage("No service " + serviceId + " is registered");
         return fault;
      }
   }
}
