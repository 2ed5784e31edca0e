/*
 * Value object for one VM whose storage moves: the VM's MOID, its new datastore by MOID and
 * location, and one DiskLocationChange per disk. MoveGroupEvent carries a list of these.
 */
package com.vmware.hms.event.sdrs;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonTypeName("VmLocationChange")
public class VmLocationChange {
   private String moId;
   private List <DiskLocationChange> disks;
   private String newDatastoreMoId;
   private String newDatastoreLocation;

   public VmLocationChange() {
      // Lint
   }

   /**
    * vmMoId is stored as moId. The disks list is kept as given, not copied, so later changes made
    * by the caller show through.
    */
   public VmLocationChange(String vmMoId, List <DiskLocationChange> disks,
         String newDatastoreMoId, String newDatastoreLocation) {
      moId = vmMoId;
      this.disks = disks;
      this.newDatastoreLocation = newDatastoreLocation;
      this.newDatastoreMoId = newDatastoreMoId;
   }

   public String getMoId() {
      return moId;
   }

   public List <DiskLocationChange> getDisks() {
      return disks;
   }

   public String getNewDatastoreMoId() {
      return newDatastoreMoId;
   }

   public String getNewDatastoreLocation() {
      return newDatastoreLocation;
   }

   @Override
   public String toString() {
      // The disks are printed with the list's own toString, so the DiskLocationChange entries
      // appear in brackets separated by commas, and a null list prints as null.
      String result = "\nVmLocationChange {" +
         "\nVM MO ID: " + moId +
         "\nNew Datastore Location: " + newDatastoreLocation +
         "\nNew Datastore MO ID: " + newDatastoreMoId +
         "\nDisks: " + disks +
         "\n}";
      return result;
   }
}
