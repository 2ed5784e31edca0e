/* Stand-in for the lookup service API's service registration managed object and its data objects. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.vmodl.ManagedObject;

import java.net.URI;
import java.util.Objects;

public interface ServiceRegistration extends ManagedObject {

   /** Registrations matching the filter (all for a null filter). */
   Info[] list(Filter filter);

   Info get(String serviceId) throws EntryNotFoundFault;

   void create(String serviceId, CreateSpec spec);

   void delete(String serviceId) throws EntryNotFoundFault;

   class ServiceType {
      public String product;
      public String type;

      public ServiceType() {
      }

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }

      public String getProduct() {
         return product;
      }

      public void setProduct(String product) {
         this.product = product;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof ServiceType && Objects.equals(product, ((ServiceType) o).product)
               && Objects.equals(type, ((ServiceType) o).type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(product, type);
      }

      @Override
      public String toString() {
         return product + ":" + type;
      }
   }

   class EndpointType {
      public String protocol;
      public String type;

      public EndpointType() {
      }

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }

      public String getProtocol() {
         return protocol;
      }

      public void setProtocol(String protocol) {
         this.protocol = protocol;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof EndpointType && Objects.equals(protocol, ((EndpointType) o).protocol)
               && Objects.equals(type, ((EndpointType) o).type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(protocol, type);
      }

      @Override
      public String toString() {
         return protocol + ":" + type;
      }
   }

   class Attribute {
      public String key;
      public String value;

      public Attribute() {
      }

      public Attribute(String key, String value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }
   }

   class Endpoint {
      public URI url;
      public EndpointType endpointType;
      public String[] sslTrust;
      public Attribute[] endpointAttributes;

      public Endpoint() {
      }

      public Endpoint(URI url, EndpointType endpointType, String[] sslTrust, Attribute[] endpointAttributes) {
         this.url = url;
         this.endpointType = endpointType;
         this.sslTrust = sslTrust;
         this.endpointAttributes = endpointAttributes;
      }

      public URI getUrl() {
         return url;
      }

      public void setUrl(URI url) {
         this.url = url;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }

      public String[] getSslTrust() {
         return sslTrust;
      }

      public void setSslTrust(String[] sslTrust) {
         this.sslTrust = sslTrust;
      }

      public Attribute[] getEndpointAttributes() {
         return endpointAttributes;
      }

      public void setEndpointAttributes(Attribute[] endpointAttributes) {
         this.endpointAttributes = endpointAttributes;
      }
   }

   /** Matches registrations; a null member matches everything. */
   class Filter {
      public String siteId;
      public String endpointTrustAnchor;
      public ServiceType serviceType;
      public EndpointType endpointType;

      public Filter() {
      }

      public Filter(String siteId, String endpointTrustAnchor, ServiceType serviceType, EndpointType endpointType) {
         this.siteId = siteId;
         this.endpointTrustAnchor = endpointTrustAnchor;
         this.serviceType = serviceType;
         this.endpointType = endpointType;
      }

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public String getEndpointTrustAnchor() {
         return endpointTrustAnchor;
      }

      public void setEndpointTrustAnchor(String endpointTrustAnchor) {
         this.endpointTrustAnchor = endpointTrustAnchor;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }
   }

   class CreateSpec {
      public String serviceVersion;
      public String vendorNameResourceKey;
      public String vendorNameDefault;
      public String vendorProductInfoResourceKey;
      public String vendorProductInfoDefault;
      public Endpoint[] serviceEndpoints;
      public Attribute[] serviceAttributes;
      public String serviceNameResourceKey;
      public String serviceNameDefault;
      public String serviceDescriptionResourceKey;
      public String serviceDescriptionDefault;
      public String ownerId;
      public ServiceType serviceType;
      public String nodeId;

      public CreateSpec() {
      }

      public CreateSpec(String serviceVersion, String vendorNameResourceKey, String vendorNameDefault,
            String vendorProductInfoResourceKey, String vendorProductInfoDefault, Endpoint[] serviceEndpoints,
            Attribute[] serviceAttributes, String serviceNameResourceKey, String serviceNameDefault,
            String serviceDescriptionResourceKey, String serviceDescriptionDefault, String ownerId,
            ServiceType serviceType, String nodeId) {
         this.serviceVersion = serviceVersion;
         this.vendorNameResourceKey = vendorNameResourceKey;
         this.vendorNameDefault = vendorNameDefault;
         this.vendorProductInfoResourceKey = vendorProductInfoResourceKey;
         this.vendorProductInfoDefault = vendorProductInfoDefault;
         this.serviceEndpoints = serviceEndpoints;
         this.serviceAttributes = serviceAttributes;
         this.serviceNameResourceKey = serviceNameResourceKey;
         this.serviceNameDefault = serviceNameDefault;
         this.serviceDescriptionResourceKey = serviceDescriptionResourceKey;
         this.serviceDescriptionDefault = serviceDescriptionDefault;
         this.ownerId = ownerId;
         this.serviceType = serviceType;
         this.nodeId = nodeId;
      }
   }

   /** One registration as listed by the lookup service. */
   class Info extends CreateSpec {
      public String serviceId;
      public String siteId;

      public String getServiceId() {
         return serviceId;
      }

      public void setServiceId(String serviceId) {
         this.serviceId = serviceId;
      }

      public String getSiteId() {
         return siteId;
      }

      public void setSiteId(String siteId) {
         this.siteId = siteId;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public String getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(String ownerId) {
         this.ownerId = ownerId;
      }

      public String getServiceVersion() {
         return serviceVersion;
      }

      public void setServiceVersion(String serviceVersion) {
         this.serviceVersion = serviceVersion;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public String getServiceNameDefault() {
         return serviceNameDefault;
      }

      public void setServiceNameDefault(String serviceNameDefault) {
         this.serviceNameDefault = serviceNameDefault;
      }

      public String getServiceDescriptionDefault() {
         return serviceDescriptionDefault;
      }

      public void setServiceDescriptionDefault(String serviceDescriptionDefault) {
         this.serviceDescriptionDefault = serviceDescriptionDefault;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }

      public void setServiceEndpoints(Endpoint[] serviceEndpoints) {
         this.serviceEndpoints = serviceEndpoints;
      }

      public Attribute[] getServiceAttributes() {
         return serviceAttributes;
      }

      public void setServiceAttributes(Attribute[] serviceAttributes) {
         this.serviceAttributes = serviceAttributes;
      }
   }
}
