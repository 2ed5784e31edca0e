/*
 * Reads named properties of one managed object on behalf of the caller of an activation. The
 * result names the object, the properties that were read with their values, and the properties
 * that could not be read with the fault that stopped each of them.
 */
package com.vmware.hms.updates;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.Activation;

import java.util.Collection;
import java.util.List;

public interface PropertyReader {

   /**
    * Reads the properties; a failure of one property is reported in the result, a missing or
    * unknown object fails the whole call.
    */
   ObjectProperties getProperties(ManagedObjectReference object, Collection<String> properties,
         Activation userActivation) throws Exception;

   /** One property that was read. */
   class Property {
      public final String name;
      public final Object value;

      public Property(String name, Object value) {
         this.name = name;
         this.value = value;
      }
   }

   /** One property that could not be read, with the reason. */
   class FailedProperty {
      public final String name;
      public final Exception fault;

      public FailedProperty(String name, Exception fault) {
         this.name = name;
         this.fault = fault;
      }
   }

   /** The properties read from one object. */
   class ObjectProperties {
      private ManagedObjectReference object;
      private List<Property> properties;
      private List<FailedProperty> failedProperties;

      public ManagedObjectReference getObject() {
         return object;
      }

      public void setObject(ManagedObjectReference object) {
         this.object = object;
      }

      public List<Property> getProperties() {
         return properties;
      }

      public void setProperties(List<Property> properties) {
         this.properties = properties;
      }

      public List<FailedProperty> getFailedProperties() {
         return failedProperties;
      }

      public void setFailedProperties(List<FailedProperty> failedProperties) {
         this.failedProperties = failedProperties;
      }
   }
}
