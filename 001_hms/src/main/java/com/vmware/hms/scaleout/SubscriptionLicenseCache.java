/*
 * Read-only view of the subscription license presence flag, where null means unknown.
 */
package com.vmware.hms.scaleout;

public interface SubscriptionLicenseCache {

   /**
    *
    * @return current subscription license present status or null if unknown
    */
   Boolean isLicensePresent();

}
