/*
 * Persists a VM on the protected side with its protection group, connection and power state,
 * destination port and list of recovery NICs, and turns it into a VirtualMachine.Info for callers.
 * getInfo builds on the superclass result, rewrites the VM reference through the injected
 * MoRefFactory and adds the source and destination site UUIDs read through the group, so the group
 * and both of its sites must be reachable when it runs. The VM owns its RecoveryVmNicEntity rows:
 * every operation cascades to them and they are deleted when dropped from the list, while the
 * group is never removed with the VM.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.util.MoRefFactory;
import com.vmware.vim.binding.hms.VirtualMachine;

import java.util.ArrayList;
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
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * JPA entity that represents an VM. VM can be managed directly in vCenter and
 * is configured for replication by HMS.
 *
 */
@Entity
@Table(
   uniqueConstraints = @UniqueConstraint(name = "UK_PrimaryVm_VcVm", columnNames = "vcVmMoId"),
   indexes = {
      @Index(
            name = "Idx_PrimaryVM_Group",
            columnList = "group_movalue"),
      @Index(
            name = "PrimaryVirtualMachineEntityIdx_VmEntity_CfgDsUuid",
            columnList = "destconfigfilesdatastoreuuid"
      ),
      @Index(
            name = "PrimaryVirtualMachineEntityIdx_VmEntity_CfgDcMoid",
            columnList = "destconfigfilesdatacenter"
      )
})
@Configurable
public class PrimaryVirtualMachineEntity extends VirtualMachineEntity {
   private static final long serialVersionUID = 1L;

   // Spring injects this through @Configurable rather than the database loading it, and @Transient
   // keeps it out of persistence; getInfo dereferences it, so an instance that never received the
   // injection fails there with a NullPointerException.
   @Autowired
   @Transient
   MoRefFactory moRefFactory;

   // Kept unique across rows by UK_PrimaryVm_VcVm, so two entities cannot store the same value.
   @Column(nullable = false)
   private String vcVmMoId;

   // REMOVE is not cascaded to the group.
   @ManyToOne(
         optional = false,
         cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH },
         fetch = FetchType.LAZY)
   @JoinColumn(
         foreignKey = @ForeignKey(name = "FK_PrimaryVM_Group"))
   private PrimaryGroupEntity group;

   @Column(length = 32)
   private String connectionState;

   @Column(length = 32)
   private String powerState;

   @Column(nullable = false)
   private int destinationPort;

   // Final and created once in the constructor, so this list object is the one the persistence
   // provider tracks; removing an element deletes that nic row through orphanRemoval.
   @OneToMany(mappedBy = "vm", cascade = CascadeType.ALL, orphanRemoval = true)
   private final List<RecoveryVmNicEntity> recoveryVmNics;

   public PrimaryVirtualMachineEntity() {
      super();
      this.recoveryVmNics = new ArrayList<>();
   }

   @Override
   public VirtualMachine.Info getInfo() {
      final VirtualMachine.Info result = super.getInfo();

      // Replaces the VM reference in the superclass result with the one toLocalVc returns, before
      // the site UUIDs are added.
      result.setVm(moRefFactory.toLocalVc(result.getVm()));
      final PrimaryGroupEntity group = getGroupEntity();

      // Throws a NullPointerException if the group, its source site or that site's UUID is null;
      // the group is fetched lazily, so this access is where it gets loaded.
      final String sourceSiteUuid = group.getSourceSite().getUuid().toString();
      result.setSourceSiteUuid(sourceSiteUuid);

      final PeerSiteEntity destinationSite = group.getDestinationSite();
      final String destinationSiteUuid = destinationSite.getUuid().toString();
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

   public PrimaryGroupEntity getPrimaryGroup() {
      return this.group;
   }

   public void setPrimaryGroup(final PrimaryGroupEntity group) {
      this.group = group;
   }

   @Override
   public PrimaryGroupEntity getGroupEntity() {
      return this.group;
   }

   /**
    * @return The connection state of the VM.
    */
   public String getConnectionState() {
      return this.connectionState;
   }

   /**
    * @param connectionState The connection state of the VM.
    */
   public void setConnectionState(final String connectionState) {
      this.connectionState = connectionState;
   }

   /**
    * @return The power state of the VM.
    */
   public String getPowerState() {
      return this.powerState;
   }

   /**
    * @param powerState The power state of the VM.
    */
   public void setPowerState(final String powerState) {
      this.powerState = powerState;
   }

   public int getDestinationPort() {
      return this.destinationPort;
   }

   public void setDestinationPort(final int port) {
      this.destinationPort = port;
   }

   /**
    * @return list of all nics of this VM.
    */
   public List<RecoveryVmNicEntity> getRecoveryVmNics() {
      return this.recoveryVmNics;
   }

   /**
    * Sets the VM nics.
    *
    * @param recoveryVmNicEntities list of nics associated with this VM.
    */
   public void setRecoveryVmNics(final List<RecoveryVmNicEntity> recoveryVmNicEntities) {
      // Empties and refills the existing list instead of swapping the reference, so orphanRemoval
      // sees the nics that were dropped; null throws from addAll, and passing the list returned by
      // getRecoveryVmNics leaves it empty because it is cleared first.
      this.recoveryVmNics.clear();
      this.recoveryVmNics.addAll(recoveryVmNicEntities);
   }
}
