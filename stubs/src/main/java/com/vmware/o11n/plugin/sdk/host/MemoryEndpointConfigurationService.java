/*
 * Stand-in for the orchestration host's endpoint-configuration store, kept in memory for the life
 * of the example host: configurations are copied in on save and out on read, as a store would.
 */
package com.vmware.o11n.plugin.sdk.host;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryEndpointConfigurationService implements IEndpointConfigurationService {

   private final Map<String, Map<String, String>> stored = new ConcurrentHashMap<>();
   private final Map<String, MemoryEndpointConfigurationService> otherPlugins = new ConcurrentHashMap<>();

   @Override
   public IEndpointConfiguration getEndpointConfiguration(String id) {
      Map<String, String> values = stored.get(id);
      return values == null ? null : new Configuration(id, values);
   }

   @Override
   public Collection<IEndpointConfiguration> getEndpointConfigurations() {
      Collection<IEndpointConfiguration> result = new ArrayList<>();
      stored.forEach((id, values) -> result.add(new Configuration(id, values)));
      return result;
   }

   @Override
   public IEndpointConfiguration newEndpointConfiguration(String id) {
      return new Configuration(id, new HashMap<>());
   }

   @Override
   public void saveEndpointConfiguration(IEndpointConfiguration configuration) {
      Configuration c = (Configuration) configuration;
      stored.put(c.id, new HashMap<>(c.values));
   }

   @Override
   public void deleteEndpointConfiguration(String id) {
      stored.remove(id);
   }

   @Override
   public IEndpointConfigurationService getEndpointConfigurationServiceForPlugin(String pluginName) {
      return otherPlugins.computeIfAbsent(pluginName, n -> new MemoryEndpointConfigurationService());
   }

   private static final class Configuration implements IEndpointConfiguration {
      private final String id;
      private final Map<String, String> values;

      Configuration(String id, Map<String, String> values) {
         this.id = id;
         this.values = new HashMap<>(values);
      }

      @Override
      public String getId() {
         return id;
      }

      @Override
      public String getString(String key) {
         return values.get(key);
      }

      @Override
      public void setString(String key, String value) {
         values.put(key, value);
      }

      @Override
      public Boolean getAsBoolean(String key) {
         String v = values.get(key);
         return v == null ? null : Boolean.valueOf(v);
      }

      @Override
      public String getPassword(String key) {
         return values.get(key);
      }

      @Override
      public void setPassword(String key, String value) {
         values.put(key, value);
      }
   }
}
