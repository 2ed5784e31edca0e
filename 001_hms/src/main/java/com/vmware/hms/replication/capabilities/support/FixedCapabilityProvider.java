/*
 * Wraps one Capability object as a CapabilityProvider that hands back that same object on every
 * computeCapability call and reports its runtime class as the capability type. The static factory
 * turns a list of capabilities into one provider per element, in the same order.
 */
package com.vmware.hms.replication.capabilities.support;

import com.vmware.hms.replication.capabilities.Capability;
import com.vmware.hms.replication.capabilities.CapabilityProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link CapabilityProvider} that always provides a fixed {@link Capability} object.
 *
 * @param <T> the capability type that this interface provides.
 */
public class FixedCapabilityProvider<T extends Capability<?>> implements CapabilityProvider<T> {

   private final T capability;

   public FixedCapabilityProvider(T capability) {
      this.capability = capability;
   }

   @Override
   public T computeCapability() {
      return capability;
   }

   @SuppressWarnings("unchecked")
   @Override
   public Class<T> getCapabilityType() {
      // The unchecked cast reports the concrete runtime class of the held object, so an instance
      // of a subclass yields the subclass rather than the declared bound of T.
      return (Class<T>) capability.getClass();
   }

   @Override
   public String toString() {
      return FixedCapabilityProvider.class.getSimpleName() + "[" + capability + "]";
   }

   public static List<CapabilityProvider<?>> createCapabilityProviders(List<Capability<?>> capabilities) {
      final List<CapabilityProvider<?>> capProviders = new ArrayList<>();
      for (Capability<?> cap : capabilities) {
         capProviders.add(new FixedCapabilityProvider<>(cap));
      }
      return capProviders;
   }
}
