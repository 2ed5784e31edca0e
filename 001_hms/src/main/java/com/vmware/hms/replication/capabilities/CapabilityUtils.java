/*
 * Combines capabilities in three stages and checks the provider setup. computeLocalCapabilities
 * runs every provider, computePairingCapabilities merges each local capability with the peer's
 * capability of the same class, and computeVmPairingCapabilities merges those pairing results with
 * a VM's capabilities. Each stage dispatches through a generic helper that casts one capability so
 * its own compute method receives the other side's value. validateCapProviders compares the
 * provider classes against DEFAULT_CAPABILITIES, and ClassKeyMap is the class-indexed store behind
 * every CapabilityMap.
 */
package com.vmware.hms.replication.capabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityUtils {
   private static final Logger LOG = LoggerFactory.getLogger(CapabilityUtils.class);

   // default values
   public static final Capability.CapabilityMap DEFAULT_CAPABILITIES = new Capability.CapabilityMap(Arrays.asList(
         new SubscriptionLicenseCapability(SubscriptionLicenseCapability.Enum.NONE),
         new ScaleOutModeCapability(false),
         new DsClusterTargetCapability(false),
         new HbrApplianceConfigurationCapability(true)
   ));



   public static Capability.CapabilityMap computeLocalCapabilities(CapabilityProvider.CapabilityProviderMap capProvidersMap) {
      List<Capability<?>> result = new ArrayList<>();
      // Providers run in HashMap order, so the list order is not fixed; CapabilityMap indexes the
      // results by class anyway.
      capProvidersMap.map.values().forEach(capProvider -> {
         Capability<?> cap = capProvider.computeCapability();
         // An exact class match is required: a provider that returns a subclass of its declared
         // type is rejected with IllegalStateException.
         if (cap.getClass() != capProvider.getCapabilityType()) {
            throw new IllegalStateException("CapabilityProvider " + capProvider + " produces bad capability type " + cap.getClass());
         }
         result.add(cap);
      });
      return new Capability.CapabilityMap(result);
   }


   /**
    * Computes pairing capabilities of the local site from the local capabilities and the capabilities of the peer site.
    *
    * @param localCaps is a CapabilityMap describing capabilities of the local site.
    * @param peerCaps  is a CapabilityMap from other site, describing capabilities of the other site.
    * @return new CapabilityMap, which describes local allowed subscription capabilities.
    */
   public static Capability.CapabilityMap computePairingCapabilities(
         Capability.CapabilityMap localCaps,
         Capability.CapabilityMap peerCaps,
         CapabilityContext ctx) {
      List<Capability<?>> result = new ArrayList<>();
      // Iterates the local classes only, so peer capabilities with no local counterpart are
      // ignored, while a local class the peer lacks aborts the whole computation.
      localCaps.map().keySet().forEach(clazz -> {
         Capability<?> localCap = localCaps.get(clazz);
         Capability<?> peerCap = peerCaps.get(clazz);
         if (peerCap == null) {
            throw new IllegalStateException("Unable to compute pairing capabilities: missing peer capability " + clazz.getSimpleName());
         }
         // For example, a local DsClusterTargetCapability of true paired with a peer value of true
         // gives true; a peer value of false would give false.
         Capability<?> pairingCap = computePairingCapability(localCap, peerCap, localCaps, peerCaps, ctx);
         result.add(pairingCap);
      });
      return new Capability.CapabilityMap(result);
   }

   /**
    * X ties the capability to its value type T so that the peer value can be passed in; the casts
    * are unchecked and rely on both arguments being of the same class, as they are when looked up
    * under the same key.
    */
   public static <T, X extends Capability<T>> Capability<T> computePairingCapability(Capability<?> localCap,
                                                                                     Capability<?> peerCap,
                                                                                     Capability.CapabilityMap allLocalCapabilities,
                                                                                     Capability.CapabilityMap allPeerCapabilities,
                                                                                     CapabilityContext ctx) {
      @SuppressWarnings("unchecked")
      X castedLocalCap = (X) localCap;
      return castedLocalCap.computePairingCapability(
              (T)peerCap.value(),
              allLocalCapabilities,
              allPeerCapabilities,
              ctx);
   }

   public static Capability.CapabilityMap computeVmPairingCapabilities(
         Capability.CapabilityMap pairingCaps,
         Capability.CapabilityMap vmCaps,
         CapabilityContext ctx) {
      List<Capability<?>> result = new ArrayList<>();
      // Iterates the VM's classes, so each VM capability is paired with the pairing capability of
      // the same class.
      vmCaps.map().keySet().forEach(clazz -> {
         Capability<?> pairingCap = pairingCaps.get(clazz);
         Capability<?> vmCap = vmCaps.get(clazz);
         if (pairingCap == null) {
            throw new IllegalStateException("Unable to compute VM pairing capabilities: missing pairing capability " + clazz.getSimpleName());
         }
         // The pairing capability, not the VM one, decides the result; it receives the VM
         // capability's value.
         Capability<?> vmPairingCap = computeVmPairingCapability(vmCap, pairingCap, pairingCaps, vmCaps, ctx);
         result.add(vmPairingCap);
      });
      return new Capability.CapabilityMap(result);
   }

   @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
   public static <T, X extends Capability<T>> Capability<T> computeVmPairingCapability(Capability<?> vmCap,
                                                                                       Capability<?> pairingCap,
                                                                                       Capability.CapabilityMap pairingCaps,
                                                                                       Capability.CapabilityMap vmCaps,
                                                                                       CapabilityContext ctx) {
      @SuppressWarnings("unchecked")
      X castedPairingCap = (X) pairingCap;
      return castedPairingCap.computeVmPairingCapability((T)vmCap.value(), pairingCaps, vmCaps, ctx);
   }

   public static void validateCapProviders(CapabilityProvider.CapabilityProviderMap capProviders) {
      // redundantSet ends as provided minus defaults and missingSet as defaults minus provided.
      // For example, providers for three of the four defaults plus one other class log a warning
      // naming the extra class and then throw naming the missing default.
      Set<Class<? extends Capability<?>>> redundantSet = new HashSet<>(capProviders.capabilityTypesSet());
      // A copy is needed because redundantSet is reduced on the next line, before missingSet has
      // used the full provided set.
      Set<Class<? extends Capability<?>>> redundantSet2 = new HashSet<>(redundantSet);
      Set<Class<? extends Capability<?>>> missingSet = new HashSet<>(DEFAULT_CAPABILITIES.map().keySet());
      redundantSet.removeAll(missingSet);
      missingSet.removeAll(redundantSet2);
      if (!redundantSet.isEmpty()) {
         LOG.warn("Redundant CapabilityProvider instances : {}", redundantSet.toString());
      }
      if (!missingSet.isEmpty()) {
         LOG.error("Missing CapabilityProvider instances : {}", missingSet.toString());
         throw new IllegalStateException("Missing CapabilityProvider instances : " + missingSet.toString());
      }
   }

   /**
    * Stores at most one value per runtime class.
    */
   static class ClassKeyMap<C> {
      protected final Map<Class<? extends C>, C> map;

      public ClassKeyMap() {
         this.map = new HashMap<>();
      }

      public ClassKeyMap(List<C> values) {
         Map<Class<? extends C>, C> map = new HashMap<>();
         values.forEach(value -> {
            @SuppressWarnings("unchecked")
            C oldValue = map.put((Class<? extends C>)value.getClass(), value);
            if (oldValue != null) {
               LOG.warn("overriding value {} for key {} with new value {}", oldValue, value.getClass(), value);
            }
         });
         // The list constructor produces an unmodifiable map; the no-argument constructor leaves
         // an empty HashMap.
         this.map = Collections.unmodifiableMap(map);
      }

      public <T extends C> T get(Class<T> type) {
         // Lookup is by exact class, so a subclass instance is not found under its parent class; a
         // missing key returns null because Class.cast accepts null.
         return type.cast(map.get(type));
      }

      public Map<Class<? extends C>, C> map() {
         return map;
      }

      @Override
      public String toString() {
         return getClass().getSimpleName() + "[" + map.toString() + "]";
      }
   }
}
