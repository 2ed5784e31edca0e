/*
 * Creates the VC connection repository for one user; each call returns a new
 * VcConnectionRepository built from the given username.
 */
package com.vmware.hms.o11n.config;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.hms.o11n.config.impl.VcConnectionRepository;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConnectionRepositoryFactory {
   public static IConnectionRepository<ManagedObjectReference, IUserToken> createVcRepo(String username) {
      return new VcConnectionRepository(username);
   }
}
