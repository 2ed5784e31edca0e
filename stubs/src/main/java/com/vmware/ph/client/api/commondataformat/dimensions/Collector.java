/* Stand-in for the telemetry client library: who uploads (collector id and instance id). */
package com.vmware.ph.client.api.commondataformat.dimensions;

public class Collector {
   private final String collectorId;
   private final String collectorInstanceId;

   public Collector(String collectorId, String collectorInstanceId) {
      this.collectorId = collectorId;
      this.collectorInstanceId = collectorInstanceId;
   }

   public String getCollectorId() {
      return collectorId;
   }

   public String getCollectorInstanceId() {
      return collectorInstanceId;
   }

   @Override
   public String toString() {
      return collectorId + "/" + collectorInstanceId;
   }
}
