/* Stand-in for the session library's record of this site (the local server). */
package com.vmware.jvsl.sessions.db.entitites;

import com.vmware.jvsl.sessions.net.TrustMethod;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class LocalServerEntity extends VmomiServerEntityBase {
   /** Named dbId: the server's tables refer to this record through "<relation>_dbid" columns. */
   @Id
   @GeneratedValue
   private Long dbId;

   private TrustMethod trustMethod;

   /** Schema version of the database this record lives in. */
   private String dbVersion;

   /** Counts the changes of this record that were announced in events. */
   private long aggregateVersion;

   public Long getId() {
      return dbId;
   }

   public String getDbVersion() {
      return dbVersion;
   }

   public void setDbVersion(String dbVersion) {
      this.dbVersion = dbVersion;
   }

   public long getAggregateVersion() {
      return aggregateVersion;
   }

   /** Counts one more announced change. @return the new version */
   public long updateAggregateVersion() {
      return ++aggregateVersion;
   }

   public TrustMethod getTrustMethod() {
      return trustMethod;
   }

   public void setTrustMethod(TrustMethod trustMethod) {
      this.trustMethod = trustMethod;
   }
}
