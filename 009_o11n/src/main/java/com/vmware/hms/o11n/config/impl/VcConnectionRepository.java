/*
 * Stores vCenter username/password credentials per user, keyed by the vCenter MoRef. putToken
 * turns a token into a VC-flagged endpoint record and saves it. getToken reads it back.
 * isEndpointKnown admits only VC records written for this user.
 */
package com.vmware.hms.o11n.config.impl;

import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * A repository of vCenter tokens.
 */
@Configurable
public class VcConnectionRepository extends RemoteSiteConnectionRepository<IUserToken> {

   public VcConnectionRepository(final String username) {
      super(username);
   }

   @Override
   public IUsernamePasswordToken getToken(
         final ManagedObjectReference remoteSiteMoRef) {
      EndpointConfigWrapper endpoint = getEndpointConfig(remoteSiteMoRef);
      // An unknown MoRef yields null rather than an exception.
      if (endpoint == null) {
         return null;
      }
      return endpoint.getUsernamePasswordToken();
   }

   @Override
   protected boolean isEndpointKnown(final EndpointConfigWrapper endpoint) {
      // A record must be flagged as VC and carry this user's hashed id; either alone is not
      // enough.
      if (endpoint.isVc() && matchUser(endpoint)) {
         return true;
      }
      return false;
   }

   @Override
   public void putToken(final ManagedObjectReference moRefOfVc,
         final String uriOfEndPoint, final IUserToken userToken) {
      // Any other token type throws ClassCastException here, before anything is saved.
      IUsernamePasswordToken usernamePasswordToken = (IUsernamePasswordToken) userToken;

      // The vc() flag set here is what isEndpointKnown later requires.
      saveEndpoint(buildEndpointConfig(moRefOfVc).vc()
            .moRef(moRefOfVc)
            .username(usernamePasswordToken.getUserName())
            .password(usernamePasswordToken.getPassword()).uri(uriOfEndPoint));
   }
}
