/* Stand-in for the data types of the host-settings offline depot service (Offline). */
package com.vmware.esx.settings.depots;

public interface OfflineTypes {

   /** How the depot content reaches the service; PUSH means it was uploaded beforehand. */
   enum SourceType {
      PUSH
   }

   /** One depot as listed by the service. */
   class Summary {
      private String description;
      private String ownerdata;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getOwnerdata() {
         return ownerdata;
      }

      public void setOwnerdata(String ownerdata) {
         this.ownerdata = ownerdata;
      }
   }

   /** Depot to create from an uploaded file. */
   class CreateSpec {
      private String description;
      private String ownerdata;
      private SourceType sourceType;
      private String fileId;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getOwnerdata() {
         return ownerdata;
      }

      public void setOwnerdata(String ownerdata) {
         this.ownerdata = ownerdata;
      }

      public SourceType getSourceType() {
         return sourceType;
      }

      public void setSourceType(SourceType sourceType) {
         this.sourceType = sourceType;
      }

      public String getFileId() {
         return fileId;
      }

      public void setFileId(String fileId) {
         this.fileId = fileId;
      }
   }
}
