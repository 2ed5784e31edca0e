/*
 * Persists the recovery-side record of a replicated VM: its secondary group, the references of the
 * placeholder, test-recovered and recovered VMs, the folder and resource pool to recover into, the
 * source VM's NICs and the time of the last optimize operation. getInfo extends the superclass
 * result with the source and destination site UUIDs read through the group. SourceVmNicEntity.vm
 * owns the NIC relation, so a nic is linked to this VM only when its vm field points here; the
 * list on this side loads eagerly and every operation cascades to it. The group is never removed
 * with the VM.
 */
package com.vmware.hms.db.entities;

import com.vmware.vim.binding.hms.VirtualMachine;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * JPA entity that represents an VM. VM is configured to be recovered to this
 * site.
 */
@Entity
@Table(indexes = {
   @Index(
         name = "Idx_SecVM_Group",
         columnList = "group_movalue"),
   @Index(
         name = "SecondaryVirtualMachineEntityIdx_VmEntity_CfgDsUuid",
         columnList = "destconfigfilesdatastoreuuid"
   ),
   @Index(
         name = "SecondaryVirtualMachineEntityIdx_VmEntity_CfgDcMoid",
         columnList = "destconfigfilesdatacenter"
   )
})
public class SecondaryVirtualMachineEntity extends VirtualMachineEntity {
   private static final long serialVersionUID = 1L;

   // Required on insert; unlike the primary entity, no unique constraint is declared on it.
   @Column(nullable = false)
   private String vcVmMoId;

   // REMOVE is not cascaded to the group.
   @ManyToOne(
         optional = false,
         cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH },
         fetch = FetchType.LAZY)
   @JoinColumn(
         foreignKey = @ForeignKey(name = "FK_SecVM_Group"))
   private SecondaryGroupEntity group;

   /**
    * The managed object reference value of the recovery VM associated with
    * this placeholder.
    */
   private String recoveryVmMoId;

   /**
    * The path to the placeholder VM's config file.
    */
   private String recoveryPlaceholderVmPath;

   /**
    * The managed object reference value of the test recovered VM associated
    * with this placeholder.
    */
   private String testRecoveryVmMoId;

   /**
    * The managed object reference value of the recovered VM associated with
    * this placeholder.
    */
   @Column(nullable = true)
   private String recoveredVmMoId;

   /**
    * The moref of the folder in which VMs will be recovered.
    */
   @Column(nullable = true)
   private String recoveryFolderMoId;

   /**
    * The moref of the resource pool in which VMs will be recovered.
    */
   @Column(nullable = true)
   private String recoveryResourcePoolMoId;

   /**
    * The source NIC entities associated with this VM.
    */
   @OneToMany(mappedBy = "vm", cascade = CascadeType.ALL,
              fetch = FetchType.EAGER)
   private List<SourceVmNicEntity> sourceVmNics;

   /**
    * Timestamp when last optimize operation was initiated on this vm.
    */
   private LocalDateTime optimizeReprotectConfiguredTime;

   // Leaves sourceVmNics null; the provider fills it on load, or setSourceVmNics sets it.
   public SecondaryVirtualMachineEntity() {
      super();
   }

   @Override
   public VirtualMachine.Info getInfo() {
      // Starts from the superclass result and only adds the two site UUIDs, without rewriting the
      // VM reference the way the primary entity does.
      VirtualMachine.Info result = super.getInfo();

      // Reads the group field directly, while the destination step goes through getGroupEntity;
      // both return the same object. A null group, site or UUID throws a NullPointerException.
      final String sourceSiteUuid = this.group.getSourceSite().getUuid().toString();
      result.setSourceSiteUuid(sourceSiteUuid);

      final SecondaryGroupEntity group = getGroupEntity();
      final String destinationSiteUuid = group.getDestinationSite().getUuid().toString();
      result.setDestinationSiteUuid(destinationSiteUuid);

      return result;
   }

   @Override
   public void setVcVmMoId(final String vcVmMoId) {
      this.vcVmMoId = vcVmMoId;
   }

   @Override
   public String getVcVmMoId() {
      return this.vcVmMoId;
   }

   public SecondaryGroupEntity getSecondaryGroup() {
      return this.group;
   }

   // The group mapping is not optional, so this must be called before the entity is persisted.
   public void setSecondaryGroup(final SecondaryGroupEntity group) {
      this.group = group;
   }

   // Returns the same field as getSecondaryGroup, with the narrower type the superclass contract
   // allows.
   @Override
   public SecondaryGroupEntity getGroupEntity() {
      return this.group;
   }

   /**
    * @return The managed object reference value of the recovery VM.
    */
   public String getRecoveryVmMoId() {
      return this.recoveryVmMoId;
   }

   /**
    * Sets the managed object reference value of the recovery VM.
    * @param recoveryVmMoId string value of the managed object reference.
    */
   public void setRecoveryVmMoId(final String recoveryVmMoId) {
      this.recoveryVmMoId = recoveryVmMoId;
   }

   /**
    * @param testRecoveryVmMoId The managed object reference value of the test
    * recovery VM.
    */
   public void setTestRecoveryVmMoId(final String testRecoveryVmMoId) {
      this.testRecoveryVmMoId = testRecoveryVmMoId;
   }

   /**
    * @return The managed object reference value of the test recovery VM.
    */
   public String getTestRecoveryVmMoId() {
      return this.testRecoveryVmMoId;
   }

   public String getRecoveryPlaceholderVmPath() {
      return this.recoveryPlaceholderVmPath;
   }

   public void setRecoveryPlaceholderVmPath(final String recoveryPlaceholderVmPath) {
      this.recoveryPlaceholderVmPath = recoveryPlaceholderVmPath;
   }

   /**
    * @return The managed object reference value of the actual recovered VM.
    */
   public String getRecoveredVmMoId() {
      return this.recoveredVmMoId;
   }

   /**
    * @param recoveredVmMoId The managed object reference value of the actual
    * recovered VM.
    */
   public void setRecoveredVmMoId(final String recoveredVmMoId) {
      this.recoveredVmMoId = recoveredVmMoId;
   }

   /**
    * @return The moref of the folder in which the VMs will be recovered.
    */
   public String getRecoveryFolderMoId() {
      return this.recoveryFolderMoId;
   }

   /**
    * @param recoveryFolderMoId A vCenter moref of the folder object to recover
    * the VMs in.
    */
   public void setRecoveryFolderMoId(final String recoveryFolderMoId) {
      this.recoveryFolderMoId = recoveryFolderMoId;
   }

   /**
    * @return The moref of the resource pool in which VMs will be recovered.
    */
   public String getRecoveryResourcePoolMoId() {
      return this.recoveryResourcePoolMoId;
   }

   /**
    * @param recoveryResourcePoolMoId A vCenter moref of the resource pool in
    * which VMs will be recovered.
    */
   public void setRecoveryResourcePoolMoId(final String recoveryResourcePoolMoId) {
      this.recoveryResourcePoolMoId = recoveryResourcePoolMoId;
   }

   /**
    * @return The list of source NIC entities associated with this VM.
    */
   public List<SourceVmNicEntity> getSourceVmNics() {
      // Returns the live list, which stays null on a new entity until setSourceVmNics runs; adding
      // a nic to it does not link that nic unless the nic's vm field also points to this entity.
      return this.sourceVmNics;
   }

   /**
    * @param sourceVmNics The list of NIC entities associated with this VM.
    */
   public void setSourceVmNics(final List<SourceVmNicEntity> sourceVmNics) {
      // Replaces the list reference without touching each nic's vm field; the mapping has no
      // orphanRemoval, so nics left out of the new list are not deleted by this call.
      this.sourceVmNics = sourceVmNics;
   }

   /**
    * @return Timestamp when last optimize operation was initiated on this vm.
    */
   public LocalDateTime getOptimizeReprotectConfiguredTime() {
      return this.optimizeReprotectConfiguredTime;
   }

   /**
    * @param optimizeReprotectSavedTime The timestamp to be set.
    */
   public void setOptimizeReprotectConfiguredTime(
         final LocalDateTime optimizeReprotectSavedTime) {
      // Stores the given timestamp as it is; null clears it.
      this.optimizeReprotectConfiguredTime = optimizeReprotectSavedTime;
   }
}
