/*
 * Maps a VM reference string to its replication tag, one row per VM. The reference is the primary
 * key and the caller assigns it. It has no setter, so it stays fixed after construction and only
 * the tag can change.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * JPA entity that represents the replication tag associated with the VM in vCenter.
 */
@Entity
public class VcVmReplicationTagEntity extends BaseEntity {

   @Id
   private String vmRef;

   @Column(length = 512)
   private String tag;

   public VcVmReplicationTagEntity() {
      super();
   }

   /**
    * Constructor.
    *
    * @param vmRef VM that owns the tag.
    * @param tag Replication tag.
    */
   public VcVmReplicationTagEntity(final String vmRef, final String tag) {
      this.vmRef = vmRef;
      this.tag = tag;
   }

   public void setTag(final String tag) {
      this.tag = tag;
   }

   public String getTag() {
      return this.tag;
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append(VcVmReplicationTagEntity.class.getSimpleName());

      result.append('[');
      // Prints both fields, with null values appended as "null".
      result.append("vmRef: ").append(vmRef);
      result.append("; tag: ").append(tag);
      result.append(']');

      return result.toString();
   }

}
