/*
 * Collects the replication settings of one virtual machine from its stored entity, with each
 * location given as a datastore managed-object id plus a path, and turns them into a
 * VirtualMachineSpec whose locations use datastore UUIDs instead. The static factory copies the VM
 * identity, the config-file location and every disk that is not excluded into a new instance.
 * buildVmConfigSpec then resolves each datastore moid through a DatastoreInfoMap and builds one
 * ident for the config files and one DiskSpec per replicated disk. Between those two steps, the
 * setters can move the config-file location.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.util.LocationHelper;
import com.vmware.hms.util.PathHelper;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class SecondaryVirtualMachineMoIdBasedSpec {

   private String hmsVmMoValue;

   private String sourceVcVmMoId;

   private String name;

   private String replicationId;

   private ProfileId storageProfileId;

   private String configFilesDatastoreMoid;

   private String configFilesPath;

   /**
    * Holds only the non-excluded disks when built by the factory. The getter returns this same
    * list, so any change a caller makes to it shows up in the next buildVmConfigSpec call.
    */
   private List<DestinationDiskMoIdBasedSpec> replicatedDisks;

   @Autowired
   private SiteManagerInt siteManager;

   public SecondaryVirtualMachineMoIdBasedSpec(String hmsVmMoValue, String sourceVcVmMoId, String name,
         String replicationId, ProfileId storageProfileId, String configFilesDatastoreMoid, String configFilesPath,
         List<DestinationDiskMoIdBasedSpec> replicatedDisks) {

      this.hmsVmMoValue = hmsVmMoValue;
      this.sourceVcVmMoId = sourceVcVmMoId;
      this.name = name;
      this.replicationId = replicationId;
      this.storageProfileId = storageProfileId;
      this.configFilesDatastoreMoid = configFilesDatastoreMoid;
      this.configFilesPath = configFilesPath;
      this.replicatedDisks = replicatedDisks;
   }

   public String getHmsVmMoValue() {
      return hmsVmMoValue;
   }

   public String getSourceVcVmMoId() {
      return sourceVcVmMoId;
   }

   public String getName() {
      return name;
   }

   public String getReplicationId() {
      return replicationId;
   }

   public ProfileId getStorageProfileId() {
      return storageProfileId;
   }

   public String getConfigFilesDatastoreMoid() {
      return configFilesDatastoreMoid;
   }

   /**
    * buildVmConfigSpec reads the moid through its getter, so a value set here before that call
    * decides the datastore UUID used for the config-file location.
    */
   public void setConfigFilesDatastoreMoid(String configFilesDatastoreMoid) {
      this.configFilesDatastoreMoid = configFilesDatastoreMoid;
   }

   public String getConfigFilesPath() {
      return configFilesPath;
   }

   /**
    * Takes effect the same way as the datastore setter: the next buildVmConfigSpec call uses this
    * path.
    */
   public void setConfigFilesPath(String configFilesPath) {
      this.configFilesPath = configFilesPath;
   }

   public List<DestinationDiskMoIdBasedSpec> getReplicatedDisks() {
      return replicatedDisks;
   }

   /**
    * Walks vmEntity.getDisks() in order and keeps each non-excluded disk, so with three disks of
    * which the second is excluded, the result holds the first and the third in that order. The
    * replicationId comes from the caller, not from the entity.
    */
   public static SecondaryVirtualMachineMoIdBasedSpec buildVmMoIdBasedSpec(String replicationId,
         VirtualMachineEntity vmEntity) {

      List<DestinationDiskMoIdBasedSpec> replicatedDisks = new ArrayList<>();
      for (DiskEntity diskEntity : vmEntity.getDisks()) {

         // Excluded disks get no entry, so they never produce a DiskSpec later.
         if (!diskEntity.isExcluded()) {
            DestinationDiskMoIdBasedSpec diskMoIdBasedSpec = new DestinationDiskMoIdBasedSpec(
                  diskEntity.getDeviceKey(),
                  diskEntity.getReplicatedDiskId(),
                  diskEntity.getDestinationDatastoreMoid(),
                  diskEntity.getDestinationPath(),
                  diskEntity.getDestinationDiskFileName(),
                  diskEntity.isNativeSnapshotSupported(),
                  diskEntity.getContentId(),
                  diskEntity.getAllocationType(),
                  diskEntity.getCapacityInBytes());

            replicatedDisks.add(diskMoIdBasedSpec);
         }
      }

      return new SecondaryVirtualMachineMoIdBasedSpec(vmEntity.getMoValue(), vmEntity.getVcVmMoId(), vmEntity.getName(),
            replicationId, vmEntity.getStorageProfileId(), vmEntity.getConfigFilesDatastoreMoid(),
            vmEntity.getConfigFilesPath(), replicatedDisks);
   }

   /**
    * Every location in the result is built from a datastore UUID, which the map looks up from the
    * moid held here, and from a path normalized by PathHelper.backSlashToSlash. The config files
    * and each disk are resolved separately, so disks may sit on datastores other than the config
    * files.
    */
   public VirtualMachineSpec buildVmConfigSpec(DatastoreInfoMap datastoreInfoMap, SecondaryGroupEntity entity) {
      VirtualMachineSpec vmSpec = new VirtualMachineSpec();

      // Set vmConfig ident spec

      IdentSpec configFilesIdentSpec = new IdentSpec();
      // The config-file ident uses the replication id as its id, while each disk ident below uses
      // that disk's replicated disk id.
      configFilesIdentSpec.setId(getReplicationId());

      String configFileDatastoreUUID = datastoreInfoMap.getDatastoreUuid(getConfigFilesDatastoreMoid());
      configFilesIdentSpec
            .setLocation(LocationHelper.createHostLocation(configFileDatastoreUUID,
                  PathHelper.backSlashToSlash(getConfigFilesPath())));
      vmSpec.setVirtualMachineIdent(configFilesIdentSpec);

      // Set DiskSpecs for the replicated disks

      List<DiskSpec> diskSpecs = new ArrayList<>();
      for (DestinationDiskMoIdBasedSpec diskMoIdBasedSpec : getReplicatedDisks()) {

         String diskDatastoreUUID = datastoreInfoMap.getDatastoreUuid(diskMoIdBasedSpec.getDatastoreMoid());

         DiskSpec diskSpec = new DiskSpec();

         IdentSpec diskIdentSpec = new IdentSpec();
         diskIdentSpec.setId(diskMoIdBasedSpec.getReplicatedDiskId());

         // Adds a separator only when one is missing, so path "vm/dir" or "vm/dir/" with file
         // "d.vmdk" both give "vm/dir/d.vmdk". A converted path that is empty gives "/d.vmdk".
         String diskFilePath = PathHelper.backSlashToSlash(diskMoIdBasedSpec.getPath());
         if (!diskFilePath.endsWith("/")) {
            diskFilePath += '/';
         }
         diskFilePath += diskMoIdBasedSpec.getDiskFileName();
         diskIdentSpec
               .setLocation(LocationHelper.createHostLocation(diskDatastoreUUID, diskFilePath));
         diskSpec.setDiskIdent(diskIdentSpec);
         // The snapshot flag, content id, allocation type and capacity are copied from the disk
         // spec unchanged.
         diskSpec.setUseNativeSnapshots(diskMoIdBasedSpec.isNativeSnapshotSupported());
         diskSpec.setContentId(diskMoIdBasedSpec.getContentId());
         diskSpec.setAllocationType(diskMoIdBasedSpec.getAllocationType());
         diskSpec.setCapacity(diskMoIdBasedSpec.getCapacity());

         diskSpecs.add(diskSpec);
      }

      // Keeps the order of the disk list. An empty list gives an empty array, not null.
      vmSpec.setReplicatedDisks(diskSpecs.toArray(new DiskSpec[0]));

      return vmSpec;

   }

}
