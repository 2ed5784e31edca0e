/*
 * Base class for connection repositories stored as Orchestrator endpoint configurations, with the
 * autowired endpoint configuration service as the only store. Subclasses map their key type to the
 * stored string id and back from a stored entry, and decide which entries they own. Reads wrap raw
 * configurations in EndpointConfigWrapper, while writes go through EndpointConfigBuilder and
 * saveEndpoint. Every IOException from the service is rethrown as a runtime exception from
 * ExceptionsDecorator.
 */
package com.vmware.hms.o11n.config.impl;

import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.hms.o11n.config.IConnectionRepository;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class ConnectionRepository<K, T extends IUserToken> implements IConnectionRepository<K, T> {

   /**
    * Every repository operation below goes through this service.
    */
   @Autowired
   private IEndpointConfigurationService endpointConfigurationService;

   @Override
   public Set<K> getKeys() {
      // Entries that isEndpointKnown rejects are skipped. Keys land in a HashSet, so two entries
      // that map to the same key yield it only once.
      Set<K> result = new HashSet<K>();
      for (IEndpointConfiguration configuration : getEndpointConfigurations()) {
         EndpointConfigWrapper endpoint = EndpointConfigWrapper.create(configuration);
         if (isEndpointKnown(endpoint)) {
            result.add(getEndpointConfigKey(endpoint));
         }
      }
      return result;
   }

   private Collection<IEndpointConfiguration> getEndpointConfigurations() {
      try {
         return endpointConfigurationService.getEndpointConfigurations();
      } catch (IOException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Cannot read endpoing configurations");
      }
   }

   @Override
   public String getURI(K key) {
      EndpointConfigWrapper endpoint = getEndpointConfig(key);
      // A missing entry and an entry without a URI raise the same runtime exception, so callers
      // never receive null.
      if (endpoint == null || endpoint.getURI() == null) {
         throw ExceptionsDecorator.getRuntimeException("No connection config found for remote site");
      }

      return endpoint.getURI();
   }

   // putToken and getToken are left to the subclasses.

   @Override
   public void removeToken(K key) {
      try {
         // The key is converted with the same endpointConfigKeyToString mapping used for reads, so
         // removal targets the entry that getEndpointConfig would return.
         endpointConfigurationService.deleteEndpointConfiguration(endpointConfigKeyToString(key));
      } catch (IOException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Unable to remove endpoint config for key %s", endpointConfigKeyToString(key));
      }
   }

   private IEndpointConfiguration getBareEndpointConfig(final String key) {
      try {
         return endpointConfigurationService.getEndpointConfiguration(key);
      } catch (IOException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Unable to read endpoint config for key %s", key);
      }
   }

   protected EndpointConfigWrapper getEndpointConfig(K key) {
      // When the service returns null for the key, this returns null too, because
      // EndpointConfigWrapper.create maps null to null.
      return EndpointConfigWrapper.create(getBareEndpointConfig(endpointConfigKeyToString(key)));
   }

   protected EndpointConfigBuilder buildEndpointConfig(K key) {
      String storeKey = endpointConfigKeyToString(key);
      IEndpointConfiguration result = getBareEndpointConfig(storeKey);
      // An existing entry is edited rather than replaced; if none exists, a new configuration is
      // requested under the same store key. saveEndpoint writes the builder's result.
      return result != null
         ? EndpointConfigBuilder.create(result)
         : EndpointConfigBuilder.create(newEndpointConfig(storeKey));
   }

   private IEndpointConfiguration newEndpointConfig(String storeKey) {
      try {
         return endpointConfigurationService.newEndpointConfiguration(storeKey);
      } catch (IOException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Unable to create endpoint config for key %s", storeKey);
      }
   }

   private Collection<IEndpointConfiguration> getBareEndpointConfigs() {
      try {
         return endpointConfigurationService.getEndpointConfigurations();
      } catch (IOException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Unable to read endpoint configurations");
      }
   }

   /**
    * Wraps every stored entry, unlike getKeys, which filters them with isEndpointKnown.
    */
   protected Collection<EndpointConfigWrapper> getEndpointConfigs() {
      Collection<EndpointConfigWrapper> result = new ArrayList<EndpointConfigWrapper>();
      for (IEndpointConfiguration endpoint : getBareEndpointConfigs()) {
         result.add(EndpointConfigWrapper.create(endpoint));
      }
      return result;
   }

   protected void saveEndpoint(EndpointConfigBuilder endpoint) {
      try {
         endpointConfigurationService.saveEndpointConfiguration(endpoint.get());
      } catch (IOException e) {
         throw ExceptionsDecorator.getRuntimeException(e, "Cannot save endpoint configuration for %s", endpoint.get().getId());
      }
   }

   /**
    * Must be stable and unique per key, because its result is the store id used to read, create
    * and delete the entry.
    */
   protected abstract String endpointConfigKeyToString(K key);

   protected abstract K getEndpointConfigKey(EndpointConfigWrapper endpoint);

   protected abstract boolean isEndpointKnown(EndpointConfigWrapper endpoint);

}
