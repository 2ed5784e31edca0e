/*
 * Persists which secondary datastore a primary datastore maps to for a given secondary site. The
 * primary datastore and secondary site together form the embedded primary key, so each primary
 * datastore has at most one target per site. The setters write straight into that key object.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * Maps source datastores to destination datastores
 * 
 */
@Entity
public class DatastoreMappingEntity extends BaseEntity implements Serializable {

   /**
    * Composite key; JPA compares keys through equals and hashCode, so both use the same two
    * fields.
    */
   @Embeddable
   private static class MappingKey implements Serializable {
      private String primaryDatastoreMoid;
      private String secondarySiteMoid;

      private static final long serialVersionUID = 1L;
      @Override
      public int hashCode() {
         // Equal keys give equal hashes, since both fields feed the sum; the factor 41 makes
         // swapped values such as (a, b) and (b, a) hash differently unless their hashes match.
         return primaryDatastoreMoid.hashCode() + secondarySiteMoid.hashCode() * 41;
      }
      
      @Override
      public boolean equals(Object other) {
         if (other == this) {
            return true;
         }
         
         if (!(other instanceof MappingKey)) {
            return false;
         }
         
         MappingKey otherKey = (MappingKey) other;
         // Each field is compared with null handling, and the non-short-circuit & combines the
         // results, so both fields are always examined.
         boolean equals = true;
         if (primaryDatastoreMoid == null) {
            equals = (otherKey.primaryDatastoreMoid == null);
         } else {
            equals = primaryDatastoreMoid.equals(otherKey.primaryDatastoreMoid);
         }
         
         if (secondarySiteMoid == null) {
            equals = equals & (otherKey.secondarySiteMoid == null);
         } else {
            equals = equals & secondarySiteMoid.equals(otherKey.secondarySiteMoid);
         }
         return equals;
      }
   }
   
   @EmbeddedId
   MappingKey primaryMapping = new MappingKey();

   private String secondaryDatastoreMoid;
   
   private static final long serialVersionUID = 1L;
   
   public void setPrimaryDatastoreMoid(String primaryDatastoreMoid) {
      this.primaryMapping.primaryDatastoreMoid = primaryDatastoreMoid;
   }

   public String getPrimaryDatastoreMoid() {
      return this.primaryMapping.primaryDatastoreMoid;
   }

   public void setSecondarySiteMoid(String secondarySiteMoid) {
      this.primaryMapping.secondarySiteMoid = secondarySiteMoid;
   }

   public String getSecondarySiteMoid() {
      return this.primaryMapping.secondarySiteMoid;
   }
   
   public void setSecondaryDatastoreMoid(String secondaryDatastoreMoid) {
      this.secondaryDatastoreMoid = secondaryDatastoreMoid;
   }

   public String getSecondaryDatastoreMoid() {
      return this.secondaryDatastoreMoid;
   }
}
