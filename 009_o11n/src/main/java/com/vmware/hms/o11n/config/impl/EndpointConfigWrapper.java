/*
 * Read-only view of one stored endpoint configuration that turns its string fields back into a
 * managed object reference, a URI, a connection type and user tokens. create returns null for a
 * missing configuration, so callers test the wrapper instead of the raw entry.
 */
package com.vmware.hms.o11n.config.impl;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;
import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;
import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;

import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.util.Util;
import com.vmware.hms.o11n.util.vmomi.VmomiClientFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

class EndpointConfigWrapper {

   private IEndpointConfiguration endpoint;

   private EndpointConfigWrapper(IEndpointConfiguration endpoint) {
      this.endpoint = endpoint;
   }

   public ManagedObjectReference getMoRef() {
      // Reads the type, id and server GUID from the keys that EndpointConfigBuilder.moRef writes;
      // a field that was never set is passed on exactly as getString returns it.
      return VmomiClientFactory.createMoref(
         endpoint.getString(EndpointConfigConstants.KEY_MOTYPE),
         endpoint.getString(EndpointConfigConstants.KEY_MOID),
         endpoint.getString(EndpointConfigConstants.KEY_SERVERGUID));
   }

   public String getURI() {
      return endpoint.getString(EndpointConfigConstants.KEY_URI);
   }

   public TenantAwareUsernamePasswordToken getTenantAwareUsernamePasswordToken() {
      // Tenant-aware tokens are refused for VC entries. Only non-VC entries, which may carry an
      // orgName, reach Util.makeTenantAwareUsernamePasswordToken.
      if (isVc()) {
         throw ExceptionsDecorator.getRuntimeException("Found wrong type of connection endpoint.");
      }
      String username = endpoint.getString(EndpointConfigConstants.KEY_USERNAME);
      String password = endpoint.getPassword(EndpointConfigConstants.KEY_PASSWORD);
      String orgName = endpoint.getString(EndpointConfigConstants.KEY_ORGNAME);
      return Util.makeTenantAwareUsernamePasswordToken(username, password, orgName);
   }

   public IUsernamePasswordToken getUsernamePasswordToken() {
      String username = endpoint.getString(EndpointConfigConstants.KEY_USERNAME);
      String password = endpoint.getPassword(EndpointConfigConstants.KEY_PASSWORD);
      // Unlike the tenant-aware variant, this accepts any connection type and ignores orgName.
      return new UserToken(username, password);
   }

   public boolean isVc() {
      String type = endpoint.getString(EndpointConfigConstants.KEY_CONNECTION_TYPE);
      // A missing type counts as not VC, and the match is exact and case-sensitive, so "vc"
      // returns false.
      if (type != null && type.equals(EndpointConfigConstants.CONNECTION_TYPE_VC)) {
         return true;
      }
      return false;
   }

   public static EndpointConfigWrapper create(IEndpointConfiguration endpointConfiguration) {
      if (endpointConfiguration == null) {
         return null;
      } else {
         return new EndpointConfigWrapper(endpointConfiguration);
      }
   }

   public String getId() {
      return endpoint.getId();
   }

}
