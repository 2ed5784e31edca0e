/*
 * Pairs an IssueEntity with the UUIDs of its source and destination sites, as a plain bean with a
 * no-argument constructor, getters and setters.
 */
package com.vmware.hms.db.view;

import com.vmware.hms.db.entities.IssueEntity;

import java.util.UUID;

public class ReplicationIssueView {

   private IssueEntity issueEntity;
   private UUID sourceSiteUuid;
   private UUID destinationSiteUuid;

   public ReplicationIssueView(){
   }

   /**
    * Parses both site ids with UUID.fromString, which throws IllegalArgumentException for text
    * that is not a UUID and NullPointerException for null.
    */
   public ReplicationIssueView(IssueEntity issueEntity, String sourceSiteUuid, String destinationSiteUuid){
      this.issueEntity = issueEntity;
      this.sourceSiteUuid = UUID.fromString(sourceSiteUuid);
      this.destinationSiteUuid = UUID.fromString(destinationSiteUuid);
   }

   public IssueEntity getIssueEntity() {
      return issueEntity;
   }

   public void setIssueEntity(IssueEntity issueEntity) {
      this.issueEntity = issueEntity;
   }

   public UUID getSourceSiteUuid() {
      return sourceSiteUuid;
   }

   public void setSourceSiteUuid(UUID sourceSiteUuid) {
      this.sourceSiteUuid = sourceSiteUuid;
   }

   public UUID getDestinationSiteUuid() {
      return destinationSiteUuid;
   }

   public void setDestinationSiteUuid(UUID destinationSiteUuid) {
      this.destinationSiteUuid = destinationSiteUuid;
   }

}
