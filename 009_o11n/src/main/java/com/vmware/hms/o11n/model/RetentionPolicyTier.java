/*
 * Plain holder for one retention tier: a granularity in minutes and a slot count, both public
 * fields defaulting to 0.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

/*
 * This class represents a retention policy.
 */
@VsoObject(description = "Rettention policy for the replication")
public class RetentionPolicyTier {

   @VsoProperty
   public int granularityMinutes;

   @VsoProperty
   public int numSlots;
}
