/*
 * Fluent writer over one IEndpointConfiguration. Each setter stores a value under a fixed key from
 * EndpointConfigConstants and returns the same builder, and get() hands back the edited
 * configuration for saving.
 */
package com.vmware.hms.o11n.config.impl;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;

import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

class EndpointConfigBuilder {

   private IEndpointConfiguration endpoint;

   private EndpointConfigBuilder(IEndpointConfiguration endpoint) {
      this.endpoint = endpoint;
   }

   public EndpointConfigBuilder moRef(ManagedObjectReference moRef) {
      // The managed object reference is split into three strings (value, type, server GUID) so
      // that EndpointConfigWrapper.getMoRef can rebuild it from the same keys.
      endpoint.setString(EndpointConfigConstants.KEY_MOID, moRef.getValue());
      endpoint.setString(EndpointConfigConstants.KEY_MOTYPE, moRef.getType());
      endpoint.setString(EndpointConfigConstants.KEY_SERVERGUID, moRef.getServerGuid());
      return this;
   }

   public EndpointConfigBuilder uri(String uri) {
      endpoint.setString(EndpointConfigConstants.KEY_URI, uri);
      return this;
   }

   public EndpointConfigBuilder username(String username) {
      endpoint.setString(EndpointConfigConstants.KEY_USERNAME, username);
      return this;
   }

   public EndpointConfigBuilder password(char[] password) {
      // The password is stored through setPassword rather than setString, so the char array is
      // first turned into a String.
      endpoint.setPassword(EndpointConfigConstants.KEY_PASSWORD, new String(password));
      return this;
   }

   /**
    * Marks the entry as a VC connection; EndpointConfigWrapper.isVc checks for this exact value.
    */
   public EndpointConfigBuilder vc() {
      endpoint.setString(EndpointConfigConstants.KEY_CONNECTION_TYPE, EndpointConfigConstants.CONNECTION_TYPE_VC);
      return this;
   }

   public IEndpointConfiguration get() {
      return endpoint;
   }

   public static EndpointConfigBuilder create(IEndpointConfiguration endpoint) {
      if (endpoint == null) {
         ExceptionsDecorator.getRuntimeException("Unable to create endpoint configuration ");
      }
      return new EndpointConfigBuilder(endpoint);
   }
}
