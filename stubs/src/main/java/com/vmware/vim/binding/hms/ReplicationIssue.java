/* Stand-in for the replication server's generated API (hms): ReplicationIssue, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class ReplicationIssue extends Issue {
   public String destinationSiteUuid;
   public String sourceSiteUuid;

   public String getDestinationSiteUuid() {
      return destinationSiteUuid;
   }
   public void setDestinationSiteUuid(String destinationSiteUuid) {
      this.destinationSiteUuid = destinationSiteUuid;
   }
   public String getSourceSiteUuid() {
      return sourceSiteUuid;
   }
   public void setSourceSiteUuid(String sourceSiteUuid) {
      this.sourceSiteUuid = sourceSiteUuid;
   }
}
