/*
 * Keeps endpoint records keyed by a managed object reference and scoped to one user. The stored id
 * is a hash built from the username plus the MoRef's server GUID and value. matchUser recomputes
 * that hash to tell whether a record belongs to this repository's user.
 */
package com.vmware.hms.o11n.config.impl;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Abstract  token repository for token that have a {@link ManagedObjectReference}
 * as identifier: e.g. for remote vCenters and HMS sites.
 *
 * @param <T> type of connection token.
 */
@Configurable
public abstract class RemoteSiteConnectionRepository<T extends IUserToken> extends
      ConnectionRepository<ManagedObjectReference, T> {

   /**
    * Part of every stored key, so records saved under one username never match for another.
    */
   protected String username;

   public RemoteSiteConnectionRepository(final String username) {
      super();
      this.username = username;
   }

   @Override
   protected String endpointConfigKeyToString(
         final ManagedObjectReference remoteSiteMoRef) {
      // For example, username "u", GUID "g" and value "v" give the raw id "ugv".
      String rawId = String.format("%s%s%s", username,
            remoteSiteMoRef.getServerGuid(), remoteSiteMoRef.getValue());
      // The id is the decimal text of an int hash, so it can start with a minus sign.
      return String.valueOf(rawId.hashCode());
   }

   /**
    * True only when the record's stored id equals the key recomputed from its own MoRef and this
    * username.
    */
   protected boolean matchUser(final EndpointConfigWrapper endpoint) {
      return endpointConfigKeyToString(endpoint.getMoRef()).equals(
            endpoint.getId());
   }

   @Override
   protected ManagedObjectReference getEndpointConfigKey(
         final EndpointConfigWrapper endpoint) {
      return endpoint.getMoRef();
   }
}
