/* Stand-in for the telemetry client library: tells whether the customer has agreed to the
 * experience improvement program, which every upload needs. */
package com.vmware.ph.config.ceip;

public interface CeipConfigProvider {
   boolean isCeipEnabled();
}
