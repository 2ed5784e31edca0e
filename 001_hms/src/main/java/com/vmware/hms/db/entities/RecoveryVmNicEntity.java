/*
 * Stores one recovery NIC of a PrimaryVirtualMachineEntity, keyed by the VM's moValue and the
 * NIC's MAC address together. The constructor fills both the vm link and the key column from the
 * given VM. The nested PK class mirrors the two key fields so JPA can look rows up by composite
 * id. The constructor does not add the nic to the VM's recoveryVmNics list, so callers keep both
 * sides in step.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Entity that represents the nics of a primary entity. This entity maintains
 * a list of all the nics of one {@link PrimaryVirtualMachineEntity} object.
 */
@Entity
@Table(indexes = {
      @Index(
            name = "Idx_PrimNic_VM",
            columnList = "vm_moValue")})
@IdClass(RecoveryVmNicEntity.PK.class)
public class RecoveryVmNicEntity {

   // The key column and the join column below share this name, so both map to the same database
   // column.
   public static final String COLUMN_VM_MO_ID = "vm_moValue";

   @Id
   @Column(name = COLUMN_VM_MO_ID, nullable = false, length = 512)
   private String vmMoValue;

   /**
    * Mac address of the nic.
    */
   @Id
   private String mac;

   // Marked insertable=false and updatable=false, so the column is written only from vmMoValue;
   // the two must refer to the same VM.
   @ManyToOne(
         optional = false,
         cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
   @JoinColumn(
         name = COLUMN_VM_MO_ID,
         insertable = false,
         updatable = false,
         foreignKey = @ForeignKey(name = "FK_PrimNic_VM"))
   private PrimaryVirtualMachineEntity vm;

   /**
    * JPA demands an usable constructor. So it's here but annotated with
    * {@link Deprecated} too.
    * API users should use {@link RecoveryVmNicEntity#RecoveryVmNicEntity(PrimaryVirtualMachineEntity, String)}.
    */
   @Deprecated
   public RecoveryVmNicEntity() {

   }

   /**
    * @param vm Primary VM this nic belongs to.
    * @param mac MAC address of the nic.
    */
   public RecoveryVmNicEntity(final PrimaryVirtualMachineEntity vm, String mac) {
      this.vm = vm;
      // Copies the VM's moValue into the key field, and that field is what gets stored; a null vm
      // throws here.
      this.vmMoValue = vm.getMoValue();
      this.mac = mac;
   }

   /**
    * @return MAC address of the nic.
    */
   public String getMac() {
      return this.mac;
   }

   /**
    * @return Primary VM this nic belongs to.
    */
   public PrimaryVirtualMachineEntity getVm() {
      return this.vm;
   }

   /**
    * Primary key for nic entries.
    */
   public static class PK implements Serializable {
      private static final long serialVersionUID = 1L;

      private String vmMoValue;

      /**
       * Mac address of the nic.
       */
      private String mac;

      @Override
      public int hashCode() {
         // Adds the two string hashes; like equals, it throws a NullPointerException when either
         // key part is null.
         return vmMoValue.hashCode() + mac.hashCode();
      }

      @Override
      public boolean equals(final Object o) {
         if (o == this) {
            return true;
         }
         if (o == null) {
            return false;
         }
         if (! (o instanceof PK)) {
            return false;
         }
         final PK that = (PK) o;
         // Throws a NullPointerException if any key part is null.
         return that.mac.equals(this.mac) &&
               that.vmMoValue.equals(this.vmMoValue);
      }

      @Override
      public String toString() {
         StringBuilder result = new StringBuilder();
         result.append(PK.class.getSimpleName());

         result.append('[');
         result.append("vmMoValue: ").append(this.vmMoValue);
         result.append("; index: ").append(mac);
         result.append(']');

         return result.toString();
      }
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append(RecoveryVmNicEntity.class.getSimpleName());

      result.append('[');
      result.append("mac: ").append(mac);
      result.append("; vmMoValue: ").append(vmMoValue);
      result.append(']');

      return result.toString();
   }

}
