/*
 * JPA entity that records one key, identified by key id and key provider id, as belonging to one
 * host, plus an addOk flag that is its only mutable state. The three string fields together form a
 * composite primary key. The nested PK class that @IdClass names mirrors them field for field.
 * Both constructors take keyId before keyProviderId, which differs from the field order, so
 * callers must pass arguments in that order.
 */
package com.vmware.hms.vmcrypt.hks;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

@Entity
@IdClass(HostKeyEntity.PK.class)
public class HostKeyEntity {

   @Id
   private String hostId;

   @Id
   private String keyProviderId;

   @Id
   private String keyId;

   /**
    * Starts as false and changes only through setAddOk; it is not part of the key, so updating it
    * never changes which row this is.
    */
   private boolean addOk;

   @Deprecated // for JPA
   public HostKeyEntity() {
   }

   public HostKeyEntity(String hostId, String keyId, String keyProviderId) {
      this.hostId = hostId;
      this.keyProviderId = keyProviderId;
      this.keyId = keyId;
   }

   public String getHostId() {
      return hostId;
   }

   public String getKeyProviderId() {
      return keyProviderId;
   }

   public String getKeyId() {
      return keyId;
   }

   public boolean isAddOk() {
      return addOk;
   }

   public void setAddOk(boolean addOk) {
      this.addOk = addOk;
   }

   public static class PK implements Serializable {

      private static final long serialVersionUID=1L;

      private String hostId;
      private String keyProviderId;
      private String keyId;

      @Deprecated // for JPA
      public PK() {
      }

      public PK(String hostId, String keyId, String keyProviderId) {
         this.hostId = hostId;
         this.keyProviderId = keyProviderId;
         this.keyId = keyId;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         PK pk = (PK) o;
         return Objects.equals(hostId, pk.hostId) && Objects.equals(keyProviderId, pk.keyProviderId) && Objects
               .equals(keyId, pk.keyId);
      }

      @Override
      public int hashCode() {
         return Objects.hash(hostId, keyProviderId, keyId);
      }

   }

   @Override
   public String toString() {
      return new StringBuilder("HostKeyEntity[")
            .append("hostId=").append(hostId).append("; ")
            .append("keyProviderId=").append(keyProviderId).append("; ")
            .append("keyId=").append(keyId).append("; ")
            .append("addOk=").append(addOk)
            .append(']')
            .toString();
   }
}
