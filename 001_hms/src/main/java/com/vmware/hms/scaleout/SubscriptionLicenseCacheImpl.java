/*
 * Holds the license flag in an atomic reference that starts as null; the package-private setter
 * returns the previous value so the writer can detect changes.
 */
package com.vmware.hms.scaleout;

import java.util.concurrent.atomic.AtomicReference;

public class  SubscriptionLicenseCacheImpl  implements SubscriptionLicenseCache {

   private final AtomicReference<Boolean> cache = new AtomicReference<Boolean>(null);

   @Override
   public Boolean isLicensePresent() {
      return cache.get();
   }

   Boolean getAndSetLicensePresent(Boolean val) {
      return cache.getAndSet(val);
   }
}
