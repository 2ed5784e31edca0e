/*
 * Helpers that turn strings into URIs, wrapping URISyntaxException in the runtime exception from
 * ExceptionsDecorator, and that build a login token carrying a tenant name.
 */
package com.vmware.hms.o11n.util;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;

import com.vmware.hms.o11n.exception.ExceptionsDecorator;

import java.net.URI;
import java.net.URISyntaxException;

public class Util {

   public static URI uriFromString(String uri) {

      try {
         return new URI(uri);
      } catch (URISyntaxException e) {
         throw ExceptionsDecorator.getRuntimeException(e);
      }

   }

   public static URI httpsUriFromAddress(String address) {
      try {
         URI endpoint = new URI(address).normalize();
         if (endpoint.getScheme() == null) {
            endpoint = new URI("https://" + address);
         }
         return endpoint;
      } catch (URISyntaxException e) {
         throw ExceptionsDecorator.getRuntimeException(e);
      }
   }

   public static TenantAwareUsernamePasswordToken makeTenantAwareUsernamePasswordToken(final String username,
                                                                                       final String password,
                                                                                       final String orgName) {

      // The anonymous UserToken subclass captures orgName and reports it as the tenant; the caller
      // receives it typed as a TenantAwareUsernamePasswordToken.
      final UserToken token = new UserToken(username, password) {
         @Override
         public String getTenant() { return orgName; }
      };
      return token;
   }
}
