/*
 * Defines a provider that computes one local capability and reports that capability's exact class,
 * plus a map that indexes providers by that class. CapabilityUtils reads this map both to run
 * every provider and to check that each default capability has one.
 */
package com.vmware.hms.replication.capabilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes one Capability of local HMS instance.
 *
 * To avoid problems, config should pass instances of this interface in the following format:
 * Every Capability subclass should have corresponding CapabilityProvider subclass instance,
 * producing Capability instance of exactly same class.
 */
public interface CapabilityProvider<T extends Capability<?>> {
   T computeCapability();
   Class<T> getCapabilityType();

   class CapabilityProviderMap {
      private static final Logger LOG = LoggerFactory.getLogger(CapabilityProviderMap.class);
      final Map<Class<? extends Capability<?>>, CapabilityProvider<?>> map;

      /**
       * When two providers report the same class, the later one in the list wins and a warning is
       * logged; the finished map is unmodifiable.
       */
      public CapabilityProviderMap(List<CapabilityProvider<?>> capProviders) {
         Map<Class<? extends Capability<?>>, CapabilityProvider<?>> map = new HashMap<>();
         capProviders.forEach(value -> {
            CapabilityProvider<?> oldValue = map.put(value.getCapabilityType(), value);
            if (oldValue != null) {
               LOG.warn("overriding value {} for key {} with new value {}", oldValue, value.getClass(), value);
            }
         });
         this.map = Collections.unmodifiableMap(map);
      }

      /**
       * Returns the key set of the unmodifiable map, so it cannot be changed through this view.
       */
      public Set<Class<? extends Capability<?>>> capabilityTypesSet() {
         return map.keySet();
      }
   }
}
