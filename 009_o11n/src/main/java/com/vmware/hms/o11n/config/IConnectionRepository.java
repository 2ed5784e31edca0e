/*
 * Stores connection data per key: a URI and a user token, which can be listed, read and removed by
 * key.
 */
package com.vmware.hms.o11n.config;

import ch.dunes.vso.sdk.api.IUserToken;

import java.util.Set;

public interface IConnectionRepository<K, T extends IUserToken> {

   Set<K> getKeys();

   String getURI(K key);

   void putToken(K key, String uri, T userToken);

   T getToken(K key);

   void removeToken(K key);

}
