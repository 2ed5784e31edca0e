/* Stand-in for the telemetry client library: a named link from one resource to another
 * resource's id. */
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

public class RelatedResource {
   private final String name;
   private final String resourceId;

   public RelatedResource(String name, String resourceId) {
      this.name = name;
      this.resourceId = resourceId;
   }

   public String getName() {
      return name;
   }

   public String getResourceId() {
      return resourceId;
   }

   @Override
   public String toString() {
      return name + "->" + resourceId;
   }
}
