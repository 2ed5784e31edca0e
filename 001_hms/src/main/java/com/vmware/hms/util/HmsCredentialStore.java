/*
 * Creates a credential store for the local VC that holds the given host, user and password only
 * when a user name is set.
 */
package com.vmware.hms.util;

import com.vmware.jvsl.util.CredentialStore;

/**
 * HmsCredentialStore store local VC credentials to connect to Local VC.
 */
public class HmsCredentialStore extends CredentialStore {
    /**
     * Creates a credential store holding the local VC credentials.
     * The credentials are stored only if the user name is not empty.
     *
     * @param localVc
     * @param localVcUser
     * @param localVcPass
     */
    public static HmsCredentialStore createInstance(
       String localVc,
       String localVcUser,
       String localVcPass) {
       // An empty user name yields a store with no credentials; a null user name throws
       // NullPointerException from isEmpty.
       HmsCredentialStore result = new HmsCredentialStore();

       // Local VC credentials are stored only if a local VC user is configured.
       if (!localVcUser.isEmpty()) {
          result.storeCredentials(localVc, localVcUser, localVcPass);
       }
       return result;
    }
}
