/*
 * Holds the three ident-spec strings of a disk instance, without any JPA mapping. It is set once
 * through the constructor and is read-only afterwards.
 */
package com.vmware.hms.db.entities;

public class DiskInstanceEntity {
   private String identSpecId;
   private String identSpecDatastoreUuid;
   private String identSpecPathName;

   public DiskInstanceEntity(String identSpecId, String identSpecDatastoreUuid, String identSpecPathName) {
      this.identSpecId = identSpecId;
      this.identSpecDatastoreUuid = identSpecDatastoreUuid;
      this.identSpecPathName = identSpecPathName;
   }

   public String getIdentSpecId() {
      return identSpecId;
   }

   public String getIdentSpecDatastoreUuid() {
      return identSpecDatastoreUuid;
   }

   public String getIdentSpecPathName() {
      return identSpecPathName;
   }
}
