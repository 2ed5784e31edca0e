/*
 * Persists one NIC of the source VM on the recovery side: its MAC address, network ID, parent
 * network ID and network name, linked to a SecondaryVirtualMachineEntity. This entity owns that
 * link, so setVm decides which VM the nic belongs to in the database; the VM's sourceVmNics list
 * is only the inverse view. The VM loads eagerly with each nic and is persisted or merged along
 * with it, but never removed with it.
 */
package com.vmware.hms.db.entities;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Entity that represents the NIC of the source VM. This entity maintains
 * the mac address, network details of the source VM's NIC.
 */
@Entity
@Table(indexes = {
   @Index(
         name = "Idx_SecNic_VM",
         columnList = "vm_movalue")})
public class SourceVmNicEntity {

   /**
    * Automatically generated identifier.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.TABLE)
   private int dbId;

   // Owning side of SecondaryVirtualMachineEntity.sourceVmNics; it is required, so setVm must be
   // called before the nic is persisted.
   @ManyToOne(
         optional = false,
         cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH },
         fetch = FetchType.EAGER)
   @JoinColumn(
         foreignKey = @ForeignKey(name = "FK_SecNic_VM"))
   private SecondaryVirtualMachineEntity vm;

   /**
    * Mac address of the nic.
    */
   @Column(nullable = false)
   private String mac;

   /**
    * Network ID of the NIC.
    */
   private String networkId;

   /**
    * The parent network ID of the NIC.
    */
   private String parentNetworkId;

   /**
    * Name of the network associated with the NIC.
    */
   private String networkName;

   /**
    * @return MAC address of the nic.
    */
   public String getMac() {
      return mac;
   }

   /**
    * @param mac The mac address to be set for this nic.
    */
   public void setMac(final String mac) {
      this.mac = mac;
   }

   /**
    * @return The Secondary VM this nic belongs to.
    */
   public SecondaryVirtualMachineEntity getVm() {
      return this.vm;
   }

   /**
    * @param vm The VM to be set for this nic.
    */
   public void setVm(final SecondaryVirtualMachineEntity vm) {
     // Sets only this side; the VM's sourceVmNics list is not updated, so a VM that is already
     // loaded does not show the nic until it is reloaded or its list is set.
     this.vm = vm;
   }

   /**
    * @return The network ID of the source VM's NIC.
    */
   public String getNetworkId() {
      return this.networkId;
   }

   /**
    * Sets the network ID of the source VM NIC.
    * @param networkId The network ID to be set.
    */
   public void setNetworkId(final String networkId) {
      this.networkId = networkId;
   }

   /**
    * @return The parent network ID of the source VM's NIC.
   */
   public String getParentNetworkId() {
      return this.parentNetworkId;
   }

  /**
   * Sets the parent network ID of the source VM NIC.
   * @param parentNetworkId The parent network ID to be set.
   */
   public void setParentNetworkId(final String parentNetworkId) {
      this.parentNetworkId = parentNetworkId;
   }

   /**
    * @return The name of the network associated with this nic.
    */
   public String getNetworkName() {
      return this.networkName;
   }

   /**
    * @param networkName The name of the network associated with this nic.
    */
   public void setNetworkName(final String networkName) {
      this.networkName = networkName;
   }
}
