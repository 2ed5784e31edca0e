/*
 * Static helpers for configuring VM replication: reading a VM's virtual disks from vCenter and
 * giving each one a disk UUID, finding storage profiles through PBM, editing a group's replication
 * spec in place, and combining an HMS VM spec with the current HBR config into a new
 * ReplicationConfigSpec and a Group.IdSpec. Disk data flows from the VM's ConfigInfo through
 * DiskUtils into VirtualDiskInfo records keyed by DiskIdent or by device key.
 * buildIdSpecFromNewSpec then joins those records with the disk replication IDs held in the HBR
 * spec. The singletons hold no state, and every vCenter call goes through the view passed in. The
 * UUID-setting steps reload the VM before they read its configuration again.
 */
package com.vmware.hms.replication.utils;

import com.vmware.hms.HmsException;
import com.vmware.hms.ManagedObjectImpl;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.ManagedObjectEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.RemoteSiteInt;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.ScaleOutModeCapability;
import com.vmware.hms.util.DatastoreRecommender;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.ManagedEntityHelper;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.hms.util.UuidHelper;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.CommonDiskUtils;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExcludedDiskSpec;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HbrServerDisabledFault;
import com.vmware.vim.binding.hms.fault.VmUnsupportedDiskType;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskType;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault.ReasonForFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.RawDiskMappingVer1BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.RawDiskVer2BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.SeSparseBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualIDEController;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Helper functions for replication configuration: specs, id-specs and the
 * virtual disks of replicated VMs.
 */
public class ConfigHelper {

   /**
    * Used with DORMANT_REPLICATION_RPO by isDormantReplication: a spec counts as dormant only when
    * its destination equals this string and its RPO equals that value.
    */
   private static final String DORMANT_REPLICATION_DESTINATION = "127.0.0.2";
   /**
    * Compared with ReplicationConfigSpec.getRpo() using ==, so only an exact zero matches.
    */
   private static final long DORMANT_REPLICATION_RPO = 0;

   /**
    * Uses the holder idiom: InstanceHolder is initialized on the first call, and JVM class
    * initialization guarantees that exactly one ConfigHelper is created, even when several threads
    * call at once.
    */
   public static ConfigHelper getInstance() {
      return ConfigHelper.InstanceHolder.instance;
   }

   private static class InstanceHolder {

      private static final ConfigHelper instance = new ConfigHelper();
   }

   /**
    * Changes found for a single VM of a {@link Group}.
    */
   public static class VmActionInfo {
      /** Disks whose destination is changed */
      Map<Integer,Disk> disksChangedDestination = new HashMap<>();
      /** Disks whose virtual disk type is changed */
      Map<Integer,Disk> disksChangedVirtualDiskType = new HashMap<>();
      /** Disks new for this replication */
      Map<Integer,Disk> disksNewToThisReplication = new HashMap<>();
      /** Disks which weren't changed */
      Map<Integer,Disk> disksUnchanged = new HashMap<>();

      /** Excluded disks new for this replication or which changed source location */
      Collection<Integer> disksExcluded = new LinkedList<>();
      /** Excluded disks which weren't changed */
      Collection<Integer> disksExcludedUnchanged = new LinkedList<>();
      /** Excluded disks which somehow changed status from non-excluded to excluded */
      Map<Integer,Disk> disksMovedFromActiveToExcluded = new HashMap<>();
      /** Excluded disks which somehow changed status from excluded to non-excluded */
      Map<Integer,Disk> disksMovedFromExcludedToActive = new HashMap<>();

      /** removed disks (known mainly by their deviceKey) */
      Collection<Integer> disksRemoved = new LinkedList<>();

      /** Set if {@link ReplicationConfigSpec#rpo} is supposed to be changed */
      boolean isSettingsRpoChanged;
      /** Set if {@link ReplicationConfigSpec#vmReplicationId} is supposed to be changed */
      boolean isSettingsNameChanged;

      /**
       * Like the other flags it starts as false and is package-private, so only code in this
       * package can set or read it.
       */
      boolean isSpecVmConfigurationFileLocationChanged;
   }

   /**
    * A helper functions, usually deals with virtual disks / devices.
    */
   public static class DiskUtils {

      /**
       * SCSI, IDE and SATA controllers are always accepted, and NVMe only when
       * nvmeControllersSupported is true. Any other controller type returns false. A null
       * controller also returns false, because instanceof is false for null.
       */
      public static boolean isSupportedControllerType(VirtualController controller,
            boolean nvmeControllersSupported) {
         if (controller instanceof VirtualSCSIController
               || controller instanceof VirtualIDEController
               || controller instanceof VirtualSATAController
               || (nvmeControllersSupported && controller instanceof VirtualNVMEController)) {
            return true;
         } else {
            return false;
         }
      }

      /**
       * Returns the disk settings with the given key, or null if there are none.
       */
      public static ReplicationConfigSpec.DiskSettings findDiskSettings(ReplicationConfigSpec replicationConfigSpec,
            int diskId) {
         // Linear scan that stops at the first settings entry whose key equals diskId.
         // replicationConfigSpec.disk must be non-null, because a for-each loop over a null array
         // throws NullPointerException.
         ReplicationConfigSpec.DiskSettings result = null;
         for (ReplicationConfigSpec.DiskSettings diskSettings : replicationConfigSpec.disk) {
            if (diskId == diskSettings.key) {
               result = diskSettings;
               break;
            }
         }
         return result;
      }

      /**
       * Convenience overload: it reads the VM's current ConfigInfo from vCenter and delegates to
       * the four-argument form, which may reload the VM.
       */
      public static Map<DiskIdent,VirtualDisk> getVirtualDisks(ManagedObjectReference vmRef,
            VcServerView vcView, Logger log)
            throws InterruptedException, ExecutionException, HmsException {
         ConfigInfo configInfo = getVmConfigInfo(vmRef, vcView);
         return getVirtualDisks(vmRef, configInfo, vcView, log);
      }

      /**
       * Works in two passes. It first rejects the VM when any file-backed disk has a base disk
       * type that isSupportedSourceDiskType refuses, because such a disk cannot receive a UUID.
       * Only then does ensureDiskUuidsSet run, and the map is built from the configuration it
       * returns. Disks that are not file-backed skip the type check but still appear in the
       * result.
       */
      public static Map<DiskIdent,VirtualDisk> getVirtualDisks(ManagedObjectReference vmRef,
            ConfigInfo configInfo, VcServerView vcView, Logger log)
            throws InterruptedException, ExecutionException, HmsException {
         Map<DiskIdent,VirtualDisk> disks = new HashMap<>();

         /*
          * Disk UUID which is required to identify disk cannot be created on
          * disks with unsupported disk type and thus HMS cannot identify such
          * type of disk.
          */
         for (VirtualDevice device : configInfo.getHardware().getDevice()) {
            if (device instanceof VirtualDisk) {
               VirtualDisk disk = (VirtualDisk) device;
               // getBaseDiskType follows the parent chain, so a snapshot child disk is judged by
               // the type of its base disk and not by its delta type.
               if (disk.getBacking() instanceof FileBackingInfo) {
                  VirtualDiskType diskType = getBaseDiskType((FileBackingInfo) disk.getBacking());
                  if (!isSupportedSourceDiskType(diskType)) {
                     // The exception carries the disk key and type so that getVimDisksInfo and
                     // getAdapterTypeInfo can turn it into a VmUnsupportedDiskType fault with a
                     // readable message.
                     throw new UnsupportedDiskTypeException("Unsupported disk type: " + diskType
                           + " for disk: " + disk.getKey(), disk.getKey(), diskType);
                  }
               }
            }
         }

         // ensureDiskUuidsSet may reload the VM and return a newer ConfigInfo. The keys below must
         // come from that newer config, because DiskIdent exposes the disk UUID and the earlier
         // config may still lack it.
         configInfo = ensureDiskUuidsSet(configInfo, vmRef, vcView, log);
         VirtualHardware hardware = configInfo.getHardware();

         for (VirtualDevice hardwareDevice : hardware.device) {
            if (hardwareDevice instanceof VirtualDisk) {
               VirtualDisk disk = (VirtualDisk) hardwareDevice;
               // If two disks produce equal DiskIdent keys, HashMap.put keeps only the later disk
               // in device order.
               disks.put(new DiskIdent(disk), disk);
            }
         }

         return disks;
      }

      /**
       * The same as {@link #getVirtualDisks(ManagedObjectReference, VcServerView, Logger)},
       * but uses the disk UUID as the key instead of the disk identity.
       */
      public static Map<String,VirtualDisk> getVirtualDiskUuids(ManagedObjectReference vmRef,
            VcServerView vcView, Logger log)
            throws InterruptedException, ExecutionException, HmsException {
         // Re-keys the DiskIdent map by DiskIdent.getUuid(). Two disks that report the same UUID
         // leave a single entry, and the value put last wins.
         Map<DiskIdent,VirtualDisk> diskIdents = getVirtualDisks(vmRef, vcView, log);

         Map<String,VirtualDisk> diskUudis = new HashMap<>();
         for (DiskIdent diskIdent : diskIdents.keySet()) {
            diskUudis.put(diskIdent.getUuid(), diskIdents.get(diskIdent));
         }

         return diskUudis;
      }

      /**
       * Returns the content ID of the disk backing.
       */
      public static String getDiskCid(VirtualDisk virtualDisk) throws HmsException {
         // Checks, in order, every backing class that exposes a content ID, and the first
         // instanceof match decides. A backing outside this list, such as RawDiskVer2BackingInfo,
         // raises HmsException naming the backing class instead of returning null.
         String diskCid = null;

         VirtualDevice.BackingInfo backing = virtualDisk.getBacking();
         if (backing instanceof VirtualDisk.FlatVer1BackingInfo) {
            diskCid = ((VirtualDisk.FlatVer1BackingInfo) backing).getContentId();
         } else if (backing instanceof VirtualDisk.LocalPMemBackingInfo) {
            diskCid = ((VirtualDisk.LocalPMemBackingInfo) backing).getContentId();
         } else if (backing instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            diskCid = ((VirtualDisk.RawDiskMappingVer1BackingInfo) backing).getContentId();
         } else if (backing instanceof VirtualDisk.SeSparseBackingInfo) {
            diskCid = ((VirtualDisk.SeSparseBackingInfo) backing).getContentId();
         } else if (backing instanceof VirtualDisk.SparseVer1BackingInfo) {
            diskCid = ((VirtualDisk.SparseVer1BackingInfo) backing).getContentId();
         } else if (backing instanceof VirtualDisk.SparseVer2BackingInfo) {
            diskCid = ((VirtualDisk.SparseVer2BackingInfo) backing).getContentId();
         } else if (backing instanceof VirtualDisk.FlatVer2BackingInfo) {
            diskCid = ((VirtualDisk.FlatVer2BackingInfo) backing).getContentId();
         } else {
            throw new HmsException("Couldn't get the content ID for disk with key "
                  + virtualDisk.getKey() + " - unsupported disk backing: "
                  + backing.getClass().getSimpleName());
         }

         return diskCid;
      }

      /**
       * Get disk crypto key
       *
       * @param virtualDisk
       *           Input virtual disk
       * @return Crypto key used for disk encryption, if any
       */
      public static CryptoKeyId getDiskCryptoKey(VirtualDisk virtualDisk) {
         // Only SeSparse, SparseVer2 and FlatVer2 backings are asked for a key ID. Every other
         // backing type yields null without an error.
         CryptoKeyId diskKey = null;
         VirtualDevice.BackingInfo backing = virtualDisk.getBacking();
         if (backing instanceof VirtualDisk.SeSparseBackingInfo) {
            diskKey = ((VirtualDisk.SeSparseBackingInfo) backing).getKeyId();
         } else if (backing instanceof VirtualDisk.SparseVer2BackingInfo) {
            diskKey = ((VirtualDisk.SparseVer2BackingInfo) backing).getKeyId();
         } else if (backing instanceof VirtualDisk.FlatVer2BackingInfo) {
            diskKey = ((VirtualDisk.FlatVer2BackingInfo) backing).getKeyId();
         }
         return diskKey;
      }

      /**
       * Returns all virtual disks of the given VM configuration.
       */
      public static VirtualDisk[] getVirtualDisks(ConfigInfo configInfo) {
         // Keeps device order and drops every device that is not a VirtualDisk. The result is an
         // empty array, never null, when the VM has no disks.
         ArrayList<VirtualDisk> vDisks = new ArrayList<>();

         VirtualHardware vHardware = configInfo.getHardware();
         VirtualDevice[] devices = vHardware.getDevice();
         for (int i = 0; i < devices.length; i++) {
            if (devices[i] instanceof VirtualDisk) {
               VirtualDisk vDisk = (VirtualDisk) devices[i];
               vDisks.add(vDisk);
            }
         }

         return vDisks.toArray(new VirtualDisk[0]);
      }

      /**
       * Returns the virtual disks of the given VM configuration keyed by device key.
       */
      public static Map<Integer,VirtualDisk> getVirtualDisksByDeviceKey(ConfigInfo configInfo) {
         // Built on getVirtualDisks(ConfigInfo). If a device key repeated, the later disk would
         // replace the earlier one.
         VirtualDisk[] disks = getVirtualDisks(configInfo);
         Map<Integer,VirtualDisk> result = new HashMap<>();
         for (VirtualDisk disk : disks) {
            result.put(disk.getKey(), disk);
         }
         return result;
      }

      /**
       * Expects a file-backed disk; any other backing fails the cast with ClassCastException. The
       * datastore moref comes straight from the backing. The datastore-path string is split by
       * PathHelper into a folder path and a file name. A ParseException is converted into a
       * runtime fault, so callers need not declare it.
       */
      public static DatastorePath getBackingFileLocation(VirtualDisk disk) {
         DatastorePath path = new DatastorePath();
         VirtualDevice.FileBackingInfo diskBacking = (VirtualDevice.FileBackingInfo) disk
               .getBacking();
         path.setDatastore(diskBacking.getDatastore());

         /* Split the full path into parts. */
         PathHelper.PathComponents pc = null;
         try {
            pc = PathHelper.splitDatastorePath(diskBacking.getFileName());
         } catch (ParseException pe) {
            throw FaultFactory.convertToRuntimeFault(pe);
         }
         path.setPath(pc.getPath());
         path.setFileName(pc.getFileName());
         return path;
      }

      /**
       * Makes sure all disks of the VM have a disk UUID. First lets
       * {@link VirtualDiskManager#setVirtualDiskUuid} generate one, then sets
       * an HMS generated UUID for the disks still lacking it.
       */
      public static ConfigInfo ensureDiskUuidsSet(ConfigInfo initialConfig,
            ManagedObjectReference vmRef, VcServerView vcView, final Logger log)
            throws InterruptedException, ExecutionException, HmsException {
         // A null initialConfig means the caller has no config yet, so the current one is read
         // from vCenter. An already complete config is returned untouched, without any reload.
         ConfigInfo currentConfig = initialConfig;
         if (currentConfig == null) {
            currentConfig = getVmConfigInfo(vmRef, vcView);
         }
         List<VirtualDisk> disksToProcess = getDisksWithoutUuid(currentConfig);
         if (disksToProcess.isEmpty()) {
            log.info("All the disks of VM " + vmRef.getValue() + " have disk UUID set");
            return currentConfig;
         }
         // First round: each disk lacking a UUID is sent an empty string, so VirtualDiskManager
         // chooses the value. Failures are only logged, because the next round handles whatever
         // disks are still without a UUID.
         for (VirtualDisk disk : disksToProcess) {
            log
            .info("Calling VirtualDiskManager to generate and set disk UUID for disk device "
                  + disk.getKey() + " of VM " + vmRef.getValue());
            try {
               setDiskUuid(vcView, disk, ""/* diskUuid */);
            } catch (Exception e) {
               log
               .warn("An attempt to set disk UUID for disk device " + disk.getKey()
               + " by passing zero length string to "
                     + "VirtualDiskManager failed",
                     e);
            }
         }
         // The reload has to come before the new read, so that the config read next shows the
         // UUIDs just written to the disk files and not the VM's earlier view.
         reloadVm(vmRef, vcView);
         currentConfig = getVmConfigInfo(vmRef, vcView);
         disksToProcess = getDisksWithoutUuid(currentConfig);
         if (disksToProcess.isEmpty()) {
            log.info("VirtualDiskManager has successfully set UUIDs for the disks of VM "
                  + vmRef.getValue());
            return currentConfig;
         }
         // Second round: each remaining disk gets its own UUID from IdGenerator. Here a failure is
         // not caught, so it leaves the method as HmsException or ExecutionException.
         for (VirtualDisk disk : disksToProcess) {
            String uuid = IdGenerator.getInstance().generateDiskUuid();
            log.info("Calling VirtualDiskManager to set HMS generated disk UUID " + uuid
                  + " for disk device " + disk.getKey() + " of VM " + vmRef.getValue());
            setDiskUuid(vcView, disk, uuid);
         }
         reloadVm(vmRef, vcView);
         currentConfig = getVmConfigInfo(vmRef, vcView);
         // Final check after a second reload. Any disk still without a UUID makes the whole call
         // fail with a runtime fault, so a caller never receives a config that contains such a
         // disk.
         disksToProcess = getDisksWithoutUuid(currentConfig);
         if (!disksToProcess.isEmpty()) {
            String msg = "HMS can not set disk UUID for disks of VM : " + vmRef;
            throw FaultFactory.newHmsRuntimeFault(msg);
         }
         return currentConfig;
      }

      /**
       * Returns the disks whose backing has no disk UUID.
       */
      public static List<VirtualDisk> getDisksWithoutUuid(ConfigInfo configInfo) {
         // Both null and empty UUIDs count as missing. getDiskUUID returns an empty string for
         // backing types it does not read, so disks with such backings are always listed here.
         VirtualHardware hardware = configInfo.getHardware();

         List<VirtualDisk> disksWithoutUuid = new LinkedList<>();
         for (VirtualDevice device : hardware.device) {
            if (device instanceof VirtualDisk) {
               VirtualDisk disk = (VirtualDisk) device;
               String diskUuid = DiskUtils.getDiskUUID(disk.getBacking());
               if (diskUuid == null || diskUuid.isEmpty()) {
                  disksWithoutUuid.add(disk);
               }
            }
         }
         return disksWithoutUuid;
      }

      /**
       * Creates a new VirtualMachine stub on every call and reads its config property. Nothing is
       * cached, so each call sees the current state in vCenter.
       */
      public static ConfigInfo getVmConfigInfo(ManagedObjectReference vmRef, VcServerView vcView) {
         com.vmware.vim.binding.vim.VirtualMachine vmStub = vcView.createStub(
               com.vmware.vim.binding.vim.VirtualMachine.class, vmRef);
         return vmStub.getConfig();
      }

      /**
       * Builds a PBM ServerObjectRef of type virtualMachine from the moref value and the server
       * GUID. It returns the ID of the storage profile found for that ref, or null when there is
       * none.
       */
      public static ProfileId getVmProfileId(ManagedObjectReference vmRef, PbmServerView pbm,
            ResourceTypeEnum profileType)
            throws PBMFault {
         ProfileManager pm = pbm.getPbmProfileManager();
         ProfileId profileId = queryAssociatedProfile(pm, new ServerObjectRef(
               ServerObjectRef.ObjectType.virtualMachine.toString(), vmRef.getValue(), vmRef
                     .getServerGuid()), profileType);
         return profileId;
      }

      /**
       * Same reference as getVmProfileId, but returns the whole Profile instead of only its ID.
       */
      public static Profile getVmProfile(ManagedObjectReference vmRef, PbmServerView pbm,
            ResourceTypeEnum profileType)
            throws PBMFault {
         ProfileManager pm = pbm.getPbmProfileManager();
         return queryProfile(pm, new ServerObjectRef(
               ServerObjectRef.ObjectType.virtualMachine.toString(), vmRef.getValue(), vmRef
                     .getServerGuid()), profileType);
      }

      /**
       * A disk is addressed by the key "<VM moref value>:<device key>". For example, VM value
       * vm-42 and disk key 2000 give "vm-42:2000", with object type virtualDiskId.
       */
      public static ProfileId getVmDiskProfileId(ManagedObjectReference vmRef, int diskKey,
            PbmServerView pbm, ResourceTypeEnum profileType)
            throws PBMFault {
         ProfileManager pm = pbm.getPbmProfileManager();
         ProfileId profileId = queryAssociatedProfile(pm, new ServerObjectRef(
               ServerObjectRef.ObjectType.virtualDiskId.toString(), vmRef.getValue() + ":"
                     + diskKey, vmRef.getServerGuid()), profileType);
         return profileId;
      }

      /**
       * Unwraps queryProfile and returns null when no storage profile is associated with pbmRef.
       */
      public static ProfileId queryAssociatedProfile(ProfileManager pm, ServerObjectRef pbmRef,
            ResourceTypeEnum profileType) throws PBMFault {
         ProfileId profileId = null;
         Profile profile = queryProfile(pm, pbmRef, profileType);
         if (null != profile){
            profileId = profile.getProfileId();
         }
         return profileId;
      }

      /**
       * Query the associate profile for given reference.
       *
       * Return the first Storage Profile on the list of associated profiles;
       * profiles of other types are skipped.
       *
       * @param pm
       * @param pbmRef reference to VM or VM disk
       * @return the storage Profile found, or null
       * @throws PBMFault
       */
      public static Profile queryProfile(ProfileManager pm, ServerObjectRef pbmRef,
                                         ResourceTypeEnum profileType) throws PBMFault {
         // retrieveContent is called only when PBM returned IDs. Otherwise profiles stays null,
         // and findProfileIdByType turns that into a null result.
         Profile[] profiles = null;

         // query associated profile.
         ProfileId[] profileIDs = pm.queryAssociatedProfile(pbmRef);
         if (profileIDs != null) {
            profiles = pm.retrieveContent(profileIDs);
         }

         return findProfileIdByType(profiles, ResourceTypeEnum.STORAGE);
      }

      /**
       * Get the first profile on the list whose resource type is
       * {@link ResourceTypeEnum#STORAGE}.
       *
       * @param profiles
       * @param profileType {@link ResourceTypeEnum}
       * @return the storage Profile, or null
       */
      public static Profile findProfileIdByType(Profile[] profiles,
                                                ResourceTypeEnum profileType) {

         // A null profile array gives null at once. An empty array falls through the loop and also
         // gives null.
         if (profiles == null) {
            return null;
         }

         Profile result = null;

         // select first storage profile
         for (Profile profile : profiles) {
            // Only CapabilityBasedProfile carries a resource type, so other kinds of profile are
            // skipped. The type name is compared as a string with STORAGE.toString(). The loop
            // stops at the first match, so the order of the input decides which storage profile
            // wins.
            if (profile instanceof CapabilityBasedProfile) {
               CapabilityBasedProfile capProf = ((CapabilityBasedProfile) profile);
               ResourceType resourceType = capProf.getResourceType();
               String typeName = resourceType.getResourceType();
               boolean isStorageProfile = ResourceTypeEnum.STORAGE.toString().equals(typeName);
               if (isStorageProfile) {
                  result = profile;
                  break;
               }
            }
         }

         return result;
      }

      /**
       * Compare the profileId
       *
       * @param p1
       * @param p2
       * @return true if p1 and p2 refer to same storage profile.
       */
      public static boolean equalStorageProfileIDs(ProfileId p1, ProfileId p2) {
         // The identity check comes first, so two nulls compare equal. A single null is unequal.
         // Otherwise the unique-ID strings decide, compared through StringUtil.equalStrings.
         if (p1 == p2) {
            return true;
         }
         if (p1 == null || p2 == null) {
            return false;
         }

         return StringUtil.equalStrings(p1.getUniqueId(), p2.getUniqueId());
      }

      /**
       * VirtualDiskManager addresses a disk by file path plus datacenter, so the datacenter that
       * owns the disk's datastore is looked up first. A backing that is not file-based is reported
       * as HmsException naming its dynamic type.
       */
      public static void setDiskUuid(VcServerView vcView, VirtualDisk disk, String diskUuid)
            throws HmsException, ExecutionException {
         FileBackingInfo fileBacking = null;
         try {
            fileBacking = (FileBackingInfo) disk.getBacking();
         } catch (ClassCastException e) {
            throw new HmsException(
                  "Unexpected disk device backing. Device key:" + disk.getKey() + ". Backing type:"
                        + disk.getBacking().getDynamicType());
         }
         String diskFileName = fileBacking.getFileName();
         ManagedObjectReference datastoreRef = fileBacking.getDatastore();
         ManagedObjectReference datacenterRef = ManagedEntityHelper.getDatacenter(vcView, datastoreRef);
         setDiskUuid(vcView, diskFileName, datacenterRef, diskUuid);
      }

      /**
       * Variant for a disk chain that was already queried. The UUID is written to the path of
       * element 0 of the chain, and the VirtualDiskManager stub is created inside the helper.
       */
      public static void setDiskUuid(VcServerView vcView, ManagedObjectReference dc, String diskUuid,
                                     VirtualDiskManager.VirtualDiskInfo[] virtualDiskChain)
            throws HmsException, ExecutionException {
         String baseDiskPath = getBaseDiskPath(virtualDiskChain);
         setDiskUuidHavingBaseDiskPath(vcView, baseDiskPath, dc, diskUuid, null /*vdmStub*/);
      }

      /**
       * Queries the chain with parents included to find the base disk path, then writes the UUID
       * to that path. Any failure from either step, HmsException included, reaches the caller
       * wrapped in ExecutionException.
       */
      public static void setDiskUuid(VcServerView vcView, String diskPath,
            ManagedObjectReference dc, String diskUuid)
            throws HmsException, ExecutionException {
         VirtualDiskManager vdmStub = vcView.createStub(VirtualDiskManager.class,
               vcView.getConnectionContext().getSic().getVirtualDiskManager());

         try {
            String baseDiskPath = getBaseDiskPath(vcView, diskPath, dc, vdmStub);
            setDiskUuidHavingBaseDiskPath(vcView, baseDiskPath, dc, diskUuid, vdmStub);
         } catch (Exception e) {
            throw new ExecutionException(e);
         }
      }

      /**
       * diskUuid must be non-null. An empty value is passed through as is, so VirtualDiskManager
       * generates the UUID itself. Any other value is converted by
       * UuidHelper.packetToDiskMgrFormat into the manager's format. A null stub is replaced by one
       * for the session's VirtualDiskManager.
       */
      private static void setDiskUuidHavingBaseDiskPath(VcServerView vcView, String baseDiskPath,
                                                        ManagedObjectReference dc, String diskUuid, VirtualDiskManager vdmStub)
            throws HmsException, ExecutionException {
         String uuidInDiskMgrFormat = diskUuid.isEmpty() ? diskUuid : UuidHelper
               .packetToDiskMgrFormat(diskUuid);
         if (vdmStub == null) {
            vdmStub = vcView.createStub(VirtualDiskManager.class,
                  vcView.getConnectionContext().getSic().getVirtualDiskManager());
         }
         try {
            vdmStub.setVirtualDiskUuid(baseDiskPath, dc, uuidInDiskMgrFormat);
         } catch (Exception e) {
            throw new ExecutionException(e);
         }
      }

      /**
       * Defaults includeParents to true, so the result describes the whole chain and not only the
       * named disk.
       */
      public static VirtualDiskManager.VirtualDiskInfo[] queryVirtualDiskInfo(VcServerView vcView, String diskPath,
                                                           ManagedObjectReference dc, VirtualDiskManager vdmStub)
            throws Exception {
         return queryVirtualDiskInfo(vcView, diskPath, dc, vdmStub, true);
      }

      /**
       * Starts the asynchronous query task and blocks in VcTaskMonitor.waitForTask until it
       * finishes. The task result is returned as the info array, and a failed task surfaces as the
       * thrown Exception.
       */
      public static VirtualDiskManager.VirtualDiskInfo[] queryVirtualDiskInfo(VcServerView vcView, String diskPath,
                                                           ManagedObjectReference dc, VirtualDiskManager vdmStub, boolean includeParents)
            throws Exception {
         if (vdmStub == null) {
            vdmStub = vcView.createStub(VirtualDiskManager.class,
                  vcView.getConnectionContext().getSic().getVirtualDiskManager());
         }
         ManagedObjectReference taskRef = vdmStub.queryVirtualDiskInfo(diskPath, dc, includeParents);
         return VcTaskMonitor.waitForTask(vcView, taskRef, "Querying virtual disk info " + diskPath);
      }

      /**
       * Formats the datastore path of the replica destination stored in the DiskEntity. It then
       * queries that disk's chain, parents included, in the datacenter that owns the destination
       * datastore.
       */
      public static VirtualDiskManager.VirtualDiskInfo[] resolveVirtualDiskChain(DiskEntity diskEntity, VcServerView userView) throws Exception{
         DatastorePath path = diskEntity.getDisk().getDestination();
         String diskPath =
               PathHelper.formatDatastorePath(userView.getConnectionContext()
                           .getVmomiClient(), path.getDatastore(), path.getPath(),
                     path.getFileName());
         ManagedObjectReference dc = ManagedEntityHelper.getDatacenter(userView, path.getDatastore());
         return queryVirtualDiskInfo(userView, diskPath, dc, null);
      }

      /**
       * Requires a non-empty chain: element 0's unit name is used as the base disk path, and an
       * empty array would throw ArrayIndexOutOfBoundsException.
       */
      private static String getBaseDiskPath(VirtualDiskManager.VirtualDiskInfo[] virtualDiskChain) {
         return virtualDiskChain[0].getUnit().getName();
      }

      private static String getBaseDiskPath(VcServerView vcView, String diskPath,
                                            ManagedObjectReference dc, VirtualDiskManager vdmStub) throws Exception {
         VirtualDiskManager.VirtualDiskInfo[] info = queryVirtualDiskInfo(vcView, diskPath, dc, vdmStub);
         return getBaseDiskPath(info);
      }

      /**
       * Asks vCenter to reload the VM, so that later reads of its config see changes made to its
       * disk files, such as new disk UUIDs.
       */
      public static void reloadVm(ManagedObjectReference vmRef, VcServerView vcView) {
         com.vmware.vim.binding.vim.VirtualMachine vmStub = vcView.createStub(
               com.vmware.vim.binding.vim.VirtualMachine.class, vmRef);
         vmStub.reload();
      }

      /**
       * A null disks array gives null instead of an exception, unlike SpecMutator.findDisk. The
       * first disk with the matching device key is returned.
       */
      public static Disk findDisk(VirtualMachine.VcReplicationVmSpec vmSpec, int diskKey) {
         if (vmSpec.getDisks() == null) {
            return null;
         }
         for (Disk disk : vmSpec.getDisks()) {
            if (diskKey == disk.getDeviceKey()) {
               return disk;
            }
         }
         return null;
      }

      /**
       * Reads only the int array from getExcludedDisks. Keys held only in getExcludedDiskSpecs are
       * not seen until patchVcSpec copies them over.
       */
      public static boolean findExcludedDisk(VirtualMachine.VcReplicationVmSpec vmSpec, int diskKey) {
         if (vmSpec.getExcludedDisks() == null) {
            return false;
         }
         for (int key : vmSpec.getExcludedDisks()) {
            if (diskKey == key) {
               return true;
            }
         }
         return false;
      }

      /**
       * Special method used mainly to extract disk configuration, which
       * can contain both formats (array of ids and array of {@link ExcludedDiskSpec}).
       *
       * @param vmSpec input object
       * @return array of ints
       */
      public static int[] extractExcludedDisks(VirtualMachine.VcReplicationVmSpec vmSpec) {
         // ExcludedDiskSpecs take priority whenever the array is present, even if the int array
         // has entries too. For example, specs with keys 2001 and 2002 give [2001, 2002]. No specs
         // and a null int array give an empty array, so the result is never null.
         int[] excludedDisksArray = vmSpec.getExcludedDiskSpecs() != null ?
               Arrays.stream(vmSpec.getExcludedDiskSpecs()).mapToInt(ExcludedDiskSpec::getKey).toArray() :
               vmSpec.getExcludedDisks();
         return excludedDisksArray != null ? excludedDisksArray : new int[0];
      }

      /**
       * Get info of all disks of the given VM, keyed by disk identity.
       */
      public static Map<DiskIdent,VirtualDiskInfo> getVimDisksInfo(
            ManagedObjectReference vmRef, String vmName, VcServerView vcView, Logger log)
            throws InterruptedException, HmsException, ExecutionException, VmUnsupportedDiskType {
         // Turns the internal UnsupportedDiskTypeException into the API fault
         // VmUnsupportedDiskType. Its message names the VM, the disk type and the device key the
         // user must remove.
         Collection<VirtualDisk> virtualDisks;
         try {
            virtualDisks = getVirtualDisks(vmRef, vcView, log).values();
         } catch (UnsupportedDiskTypeException ue) {
            String errorMsg = "Virtual machine '" + vmName
                  + "' has an unsupported type of disk '" + ue.getDiskType()
                  + "'. Remove the disk with device key '" + ue.getDiskKey() + "' and try again.";
            VmUnsupportedDiskType fault = new VmUnsupportedDiskType(null, vmRef.getValue(), vmName,
                  ue.getDiskType().toString(), ue.getDiskKey());
            fault.setMessage(errorMsg);
            throw fault;
         }

         // Each record is keyed by its own getDiskIdent(), which is built from the VirtualDiskInfo
         // and not from the VirtualDisk.
         Map<DiskIdent,VirtualDiskInfo> res = new HashMap<>();
         for (VirtualDisk virtualDisk : virtualDisks) {
            VirtualDiskInfo vimDiskInfo = getVimDiskInfo(virtualDisk);
            res.put(vimDiskInfo.getDiskIdent(), vimDiskInfo);
         }

         return res;
      }

      public static VirtualDiskInfo getVimDiskInfo(VirtualDisk virtualDisk) throws HmsException {

         // Copies the device key, capacity in KB, datastore, file name, UUID, type and crypto key
         // into a new record. The datastore and file name need a file-backed disk; any other
         // backing raises HmsException naming the device key.
         VirtualDiskInfo vimDiskInfo = new VirtualDiskInfo();
         vimDiskInfo.setKey(virtualDisk.getKey());
         vimDiskInfo.setCapacity(virtualDisk.getCapacityInKB());
         virtualDisk.getDeviceInfo();
         BackingInfo backing = virtualDisk.getBacking();
         FileBackingInfo fileBacking = null;
         try {
            fileBacking = (FileBackingInfo) backing;
         } catch (ClassCastException e) {
            throw new HmsException("Unable to get backing info for device with key:"
                  + vimDiskInfo.getKey(), e);
         }
         vimDiskInfo.setDatastore(fileBacking.getDatastore());
         vimDiskInfo.setFileName(fileBacking.getFileName());
         vimDiskInfo.setUuid(getDiskUUID(backing));
         // The type comes from the disk's own backing, not from the base of its chain as in
         // getBaseDiskType.
         vimDiskInfo.setType(CommonDiskUtils.getDiskType(backing));
         vimDiskInfo.setVmDiskKey(getDiskCryptoKey(virtualDisk));

         return vimDiskInfo;
      }

      /**
       * Get the adapter type of all disks of the given VM, keyed by disk
       * device key. Every disk gets the default adapter type.
       */
      public static Map<Integer,String> getAdapterTypeInfo(ManagedObjectReference vmRef,
            String vmName, VcServerView vcView,
            Logger log)
            throws InterruptedException, HmsException, VmUnsupportedDiskType, ExecutionException {
         // Reads the disks only for their keys, and raises VmUnsupportedDiskType the same way
         // getVimDisksInfo does. Every key is mapped to AdapterTypeFinder.DEFAULT_ADAPTER_TYPE,
         // whatever controller the disk is attached to.
         Collection<VirtualDisk> virtualDisks;
         try {
            virtualDisks = getVirtualDisks(vmRef, vcView, log).values();
         } catch (UnsupportedDiskTypeException ue) {
            String errorMsg = "Virtual machine '" + vmName
                  + "' has an unsupported type of disk '" + ue.getDiskType()
                  + "'. Remove the disk with device key '" + ue.getDiskKey() + "' and try again.";
            VmUnsupportedDiskType fault = new VmUnsupportedDiskType(null, vmRef.getValue(), vmName,
                  ue.getDiskType().toString(), ue.getDiskKey());
            fault.setMessage(errorMsg);
            throw fault;
         }

         Map<Integer,String> res = new HashMap<>();
         for (VirtualDisk virtualDisk : virtualDisks) {
            res.put(virtualDisk.getKey(), AdapterTypeFinder.DEFAULT_ADAPTER_TYPE);
         }

         return res;
      }

      /**
       * Starts with an empty string, so backings without a UUID field, such as SparseVer1,
       * FlatVer1 or a device that is not a disk, return empty and not null. Callers test for both
       * null and empty.
       */
      public static String getDiskUUID(BackingInfo backing) {
         String uuid = "";
         if (backing instanceof VirtualDisk.SparseVer2BackingInfo) {
            uuid = ((VirtualDisk.SparseVer2BackingInfo) backing).getUuid();
         } else if (backing instanceof FlatVer2BackingInfo) {
            uuid = ((FlatVer2BackingInfo) backing).getUuid();
         } else if (backing instanceof RawDiskVer2BackingInfo) {
            uuid = ((RawDiskVer2BackingInfo) backing).getUuid();
         } else if (backing instanceof RawDiskMappingVer1BackingInfo) {
            uuid = ((RawDiskMappingVer1BackingInfo) backing).getUuid();
         } else if (backing instanceof SeSparseBackingInfo){
            uuid = ((SeSparseBackingInfo) backing).getUuid();
         }
         return uuid;
      }

      /**
       * Follows getParent() up the chain recursively until it reaches a backing with no parent, or
       * a backing type whose parent is not read here, and returns that last backing. For a child C
       * whose parent is P, where P's parent is B and B has none, the result is B.
       */
      public static VirtualDisk.FileBackingInfo getBaseDisk(VirtualDisk.FileBackingInfo backingInfo) {
         Object o = null;
         if (backingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo) {
            o = ((VirtualDisk.RawDiskMappingVer1BackingInfo)backingInfo).getParent();
         } else if (backingInfo instanceof VirtualDisk.FlatVer2BackingInfo) {
            o = ((VirtualDisk.FlatVer2BackingInfo)backingInfo).getParent();
         } else if (backingInfo instanceof VirtualDisk.SeSparseBackingInfo) {
            o = ((VirtualDisk.SeSparseBackingInfo)backingInfo).getParent();
         } else if (backingInfo instanceof VirtualDisk.SparseVer2BackingInfo) {
            o = ((VirtualDisk.SparseVer2BackingInfo)backingInfo).getParent();
         }

         return o == null ? backingInfo : getBaseDisk((VirtualDisk.FileBackingInfo) o);
      }
      /**
       * Returns the disk type of the base disk of the backing chain.
       * @param backing disk file backing
       * @return type of the base disk
       */
      public static VirtualDiskType getBaseDiskType(FileBackingInfo backing) {
            // Classifies the disk by its base backing, so a snapshot delta on top of a thin base
            // disk counts as thin.
            FileBackingInfo baseDiskBacking = getBaseDisk(backing);
         return CommonDiskUtils.getDiskType(baseDiskBacking);
      }

      /**
       * Element 0 is taken as the base. Its type string must be an exact VirtualDiskType constant
       * name, or valueOf throws IllegalArgumentException.
       */
      public static VirtualDiskType getBaseDiskType(VirtualDiskManager.VirtualDiskInfo[] virtualDiskChain) {
         return VirtualDiskType.valueOf(virtualDiskChain[0].getDiskType());
      }

      /**
       * An unknown type name counts as unsupported instead of throwing. For example, "thin" gives
       * true and "foo" gives false.
       */
      public static boolean isSupportedDestinationDiskType(String diskType) {
         try {
                  return isSupportedDestinationDiskType(VirtualDiskType.valueOf(diskType));
            } catch (IllegalArgumentException e) {
                  return false;
            }
         }

      /**
       * Accepts six types. Every other VirtualDiskType constant returns false.
       */
      public static boolean isSupportedDestinationDiskType(VirtualDiskType diskType) {
            switch (diskType) {
            case preallocated:
            case thin:
            case seSparse:
            case rdm:
            case eagerZeroedThick:
            case thick:
               return true;
            default:
               return false;
            }
         }

      /**
       * Accepts the same six types as isSupportedDestinationDiskType. getVirtualDisks uses it to
       * reject a VM before any disk UUID is set.
       */
      public static boolean isSupportedSourceDiskType(VirtualDiskType diskType) {
            switch (diskType) {
            case preallocated:
            case thin:
            case seSparse:
            case rdm:
            case eagerZeroedThick:
            case thick:
               return true;
            default:
               return false;
            }
         }

      /**
       * Only rdm is changed, and it becomes thick. Every other source type is kept, so a thin
       * source gets a thin replica by default.
       */
      public static VirtualDiskType getDefaultDestinationDiskType(VirtualDiskType sourceDiskType) {
         VirtualDiskType destinationDiskType = sourceDiskType;
         switch (sourceDiskType) {
            case rdm:
               destinationDiskType = VirtualDiskType.thick;
               break;
            default:
         }
            return destinationDiskType;
         }

      /**
       * Prefers the stored destination file name. When that is null, empty or only whitespace, it
       * falls back to the file-name part of the source datastore path, so a source ending in
       * dir/disk.vmdk yields disk.vmdk.
       */
      public static String getDestinationDiskFileName(DiskEntity diskEntity) throws ParseException {
         String diskFileName = diskEntity.getDestinationDiskFileName();
         if (StringUtils.isBlank(diskFileName)) {
            PathHelper.PathComponents pc = PathHelper.splitDatastorePath(diskEntity.getSourceDiskFileName());
            diskFileName = pc.getFileName();
         }
         return diskFileName;
      }

      /**
       * Same cast as in getVimDiskInfo, but a backing that is not file-based surfaces as an
       * unchecked RuntimeException naming the device key.
       */
      public static VirtualDisk.FileBackingInfo getDiskFileBacking(VirtualDisk virtualDisk) {
         BackingInfo backingInfo = virtualDisk.getBacking();
         VirtualDisk.FileBackingInfo fileBacking = null;
         try {
            fileBacking = (VirtualDisk.FileBackingInfo)backingInfo;
         } catch (ClassCastException e) {
            throw new RuntimeException(
                  "Unable to get backing info for device with key:" + virtualDisk.getKey(), e);
         }
         return fileBacking;
      }

       /**
        * Maps a VirtualDiskType name to an HBR allocation type: preallocated, rdm and thick give
        * thick; eagerZeroedThick gives thickEagerZeroed; thin, seSparse and any other constant
        * give thin. A name that is not a constant makes valueOf throw IllegalArgumentException.
        */
       public static String getDiskAllocationType(String diskType) {
         DiskSpec.AllocationType result;
         switch (VirtualDiskType.valueOf(diskType)) {
            case preallocated:
            case rdm:
            case thick:
               result = DiskSpec.AllocationType.thick;
               break;
            case eagerZeroedThick:
               result = DiskSpec.AllocationType.thickEagerZeroed;
               break;
            default:
               result = DiskSpec.AllocationType.thin;
               break;
         }
         return result.toString();
       }

      /**
       * Mutable record of one disk's key, capacity in KB, UUID, file name, type, crypto key and
       * datastore. getVimDiskInfo fills it and buildIdSpecFromNewSpec reads it.
       */
      public static class VirtualDiskInfo {
         private int key;
         private long capacity;
         private String uuid;
         private String fileName;
         private VirtualDiskType type;
         private CryptoKeyId vmDiskKey;
         private ManagedObjectReference dsRef;

         /**
          * Builds a new DiskIdent from this record on every call. getVimDisksInfo uses it as the
          * map key.
          */
         public DiskIdent getDiskIdent() {
            return new DiskIdent(this);
         }

         public int getKey() {
            return key;
         }

         public void setKey(int key) {
            this.key = key;
         }

         public long getCapacity() {
            return capacity;
         }

         public void setCapacity(long capacity) {
            this.capacity = capacity;
         }

         public String getUuid() {
            return uuid;
         }

         public void setUuid(String uuid) {
            this.uuid = uuid;
         }

         public String getFileName() {
            return fileName;
         }

         public void setFileName(String fileName) {
            this.fileName = fileName;
         }

         public VirtualDiskType getType() {
            return type;
         }

         public void setType(VirtualDiskType type) {
            this.type = type;
         }

         public CryptoKeyId getVmDiskKey(){
            return vmDiskKey;
         }

         public void setVmDiskKey(CryptoKeyId vmDiskKey){
            this.vmDiskKey = vmDiskKey;
         }

         public  ManagedObjectReference getDatastore(){
            return dsRef;
         }

         public void setDatastore(ManagedObjectReference dsRef){
            this.dsRef = dsRef;
         }
      }
   }

   /**
    * Helpers which modify a replication spec in place.
    */
   public static class SpecMutator {

      /**
       * Same holder idiom as ConfigHelper.getInstance: one lazily created SpecMutator, created
       * safely across threads.
       */
      public static SpecMutator getInstance() {
         return ConfigHelper.SpecMutator.InstanceHolder.instance;
      }

      private static class InstanceHolder {

         private static final SpecMutator instance = new SpecMutator();
      }

      /**
       * Removes a disk from the VM of the group.
       */
      public void removeDiskFromVm(Group.VcReplicationSpec spec, String moIdVm, int diskId) {
         // Finds the VM and the Disk object first, because removeDisk matches by the disk's
         // deviceKey. The VM's array is replaced with a shorter copy and not edited in place.
         VirtualMachine.VcReplicationVmSpec vm = findVm(spec, moIdVm);
         Disk disk = findDisk(vm, diskId);
         Disk[] disks = vm.getDisks();
         Disk[] newDisks = removeDisk(disk, disks);
         vm.setDisks(newDisks);
      }

      /**
       * Add a disk to the VM of the group.
       */
      public void addDiskToVm(Group.VcReplicationSpec spec, String moIdVm, Disk disk) {
         // Appends the disk to the end of a copy that is one element longer. The VM must be in the
         // spec and its disks array must be non-null. An existing disk with the same key is not
         // checked for.
         VirtualMachine.VcReplicationVmSpec vm = findVm(spec, moIdVm);
         Disk[] disks = vm.getDisks();
         Disk[] newDisks = Arrays.copyOf(disks, disks.length + 1);
         newDisks[newDisks.length - 1] = disk;
         vm.setDisks(newDisks);
      }

      /**
       * Adds a disk to the {@link VirtualMachine.VcReplicationVmSpec#getExcludedDisks()}
       */
      public void addExcludedDiskToVm(Group.VcReplicationSpec spec, String moIdVm, int diskId) {
         // Same append-on-copy scheme as addDiskToVm, applied to the int array of excluded keys,
         // which must be non-null.
         VirtualMachine.VcReplicationVmSpec vm = findVm(spec, moIdVm);
         int[] excludedDisks = vm.getExcludedDisks();
         int[] newExcludedDisks = Arrays.copyOf(excludedDisks, excludedDisks.length + 1);
         newExcludedDisks[newExcludedDisks.length - 1] = diskId;
         vm.setExcludedDisks(newExcludedDisks);
      }

      public void removeExcludedDiskFromVm(Group.VcReplicationSpec spec,
            String moIdVm, int diskId) {
         // Replaces the excluded array with a copy that is one element shorter, built by
         // removeExcludedDisk.
         VirtualMachine.VcReplicationVmSpec vm = findVm(spec, moIdVm);
         int[] excludedDisks = vm.getExcludedDisks();
         int[] newExcludedDisks = removeExcludedDisk(diskId, excludedDisks);
         vm.setExcludedDisks(newExcludedDisks);
      }

      /**
       * Removes first, then appends to the excluded list. If the disk was active, it ends up in
       * exactly one of the two lists.
       */
      public void moveFromDisksToExcluded(Group.VcReplicationSpec spec, String moIdVm, int diskId) {
         removeDiskFromVm(spec, moIdVm, diskId);
         addExcludedDiskToVm(spec, moIdVm, diskId);
      }

      /**
       * Takes the whole Disk because the active list needs its full settings, while the excluded
       * list keeps only the device key.
       */
      public void moveFromExcludedToDisks(Group.VcReplicationSpec spec, String moIdVm, Disk disk) {
         removeExcludedDiskFromVm(spec, moIdVm, disk.deviceKey);
         addDiskToVm(spec, moIdVm, disk);
      }

      /**
       * Copies all entries but the match in one pass, with j one step ahead of i once the match
       * has been passed. For keys [2000, 2001, 2002], removing 2001: i=0 copies 2000; at i=1, j
       * lands on 2001 and skips to 2, copying 2002. A match in the last slot is never reached and
       * is dropped by the shorter length.
       */
      private Disk[] removeDisk(Disk disk, Disk[] disks) {
         Disk[] newDisks = new Disk[disks.length - 1];
         for (int i = 0, j = 0; i < newDisks.length; i++) {
            if (disks[j].deviceKey == disk.deviceKey) {
               j++;
            }

            newDisks[i] = disks[j];
            j++;
         }

         return newDisks;
      }

      /**
       * Same skip-one copy as removeDisk, but on plain int keys. For [5, 7, 9], removing 5 gives
       * [7, 9].
       */
      private int[] removeExcludedDisk(int diskId, int[] excludedDisks) {
         int[] newDisks = new int[excludedDisks.length - 1];
         for (int i = 0, j = 0; i < newDisks.length; i++) {
            if (excludedDisks[j] == diskId) {
               j++;
            }

            newDisks[i] = excludedDisks[j];
            j++;
         }

         return newDisks;
      }

      /**
       * @return the VM with the given MoID.
       */
      public VirtualMachine.VcReplicationVmSpec findVm(Group.VcReplicationSpec spec, String moIdVm) {
         // Compares moIdVm with each VM moref's value string and returns the first match, or null
         // when no VM has that MoID.
         VirtualMachine.VcReplicationVmSpec res = null;

         for (VirtualMachine.VcReplicationVmSpec vm : spec.getVms()) {
            if (moIdVm.equals(vm.getVm().getValue())) {
               res = vm;
               break;
            }
         }

         return res;
      }

      /**
       * @return the disk with the given deviceKey from the VM.
       */
      public Disk findDisk(VirtualMachine.VcReplicationVmSpec vm, int diskId) {
         // vm.getDisks() must be non-null. Returns the first disk with the device key, or null.
         Disk res = null;

         for (Disk disk : vm.getDisks()) {
            if (diskId == disk.deviceKey) {
               res = disk;
               break;
            }
         }

         return res;
      }
   }

   /**
    * Boxes each int into a new LinkedList in array order. An empty array gives an empty list.
    */
   public static List<Integer> toList(int[] arr) {
      LinkedList<Integer> linkedList = new LinkedList<>();
      for (int value : arr) {
         linkedList.add(value);
      }
      return linkedList;
   }

   public static class CollectionUtils {

      /**
       * Keeps exactly the keys in keysToLeave. A key that is absent from map still appears in the
       * result, mapped to null, because HashMap allows null values.
       */
      static <K,V> Map<K,V> subMap(Map<K,V> map, Set<K> keysToLeave) {
         Map<K,V> subMap = new HashMap<>();
         for (K key : keysToLeave) {
            V value = map.get(key);
            subMap.put(key, value);
         }
         return subMap;
      }

      /**
       * Returns a new HashSet, so duplicates collapse and order is lost. Neither input is changed.
       */
      static <T> Set<T> intersection(Collection<T> c1, Collection<T> c2) {
         Set<T> intersection = new HashSet<>(c1);
         intersection.retainAll(c2);
         return intersection;
      }

      /**
       * Elements of c1 that are not in c2. For example, [1, 2, 2, 3] minus [2] gives {1, 3}.
       */
      static <T> Set<T> difference(Collection<T> c1, Collection<T> c2) {
         Set<T> difference = new HashSet<>(c1);
         difference.removeAll(c2);
         return difference;
      }
   }

   /**
    * Returns the index of the id spec of the given VM, or -1.
    */
   public static int findIndex(Group.IdSpec[] specs, String vmMoId) {
      // The first id spec with an equal vmMoId wins. Returns -1 when none matches or when specs is
      // empty.
      int idx = -1;
      for (int i = 0; i < specs.length; i++) {
         if (vmMoId.equals(specs[i].vmMoId)) {
            idx = i;
            break;
         }
      }
      return idx;
   }

   /**
    * Find the required idx by disk's {@link DiskInfo}, or -1.
    */
   public static int findIndex(Group.IdSpec.IdSpecDisk[] specs, DiskInfo diskId) {
      // Each candidate is wrapped in a new DiskInfo and compared with equals, so what counts as a
      // match follows DiskInfo.equals.
      int idx = -1;
      for (int i = 0; i < specs.length; i++) {
         if (diskId.equals(new DiskInfo(specs[i]))) {
            idx = i;
            break;
         }
      }
      return idx;
   }

   /**
    * Note that in diskSettings we use Disk.deviceKey only.
    */
   public static ReplicationConfigSpec buildReplicationConfigSpec(long rpo,
         boolean isQuiesceGuestEnabled, boolean isNetworkCompressionEnabled,
         boolean dataSetsReplicationEnabled,
         VirtualMachine.VcReplicationVmSpec hmsVm, ReplicationConfigSpec currentHbrSpec,
         String replicationId, boolean isPaused) {

      // Builds a new spec and leaves currentHbrSpec unchanged. The disk list follows hmsVm's disks
      // in order. Generation, network encryption, certificate thumbprint, destination and port
      // values are copied from the current spec. RPO, quiesce, compression, data-set replication
      // and the VM replication ID come from the arguments.
      ReplicationConfigSpec newSpec = new ReplicationConfigSpec();

      // unique IDs for the disks
      Disk[] vmDisks = hmsVm.getDisks();
      ReplicationConfigSpec.DiskSettings[] newDisks =
            new ReplicationConfigSpec.DiskSettings[vmDisks.length];
      // A disk keeps its existing diskReplicationId when the current spec has settings with the
      // same device key, so disks already replicated keep their ID. Only disks new to the spec get
      // a generated ID. Excluded disks are not in getDisks() and get no settings.
      for (int i = 0; i < vmDisks.length; i++) {
         Disk vmDisk = vmDisks[i];
         ReplicationConfigSpec.DiskSettings newDisk = new ReplicationConfigSpec.DiskSettings();
         newDisk.setKey(vmDisk.getDeviceKey());

         // if disk replication id exists use it, otherwise create it
         String diskReplicationId = null;
         if (currentHbrSpec.disk != null) {
            for (ReplicationConfigSpec.DiskSettings currentDisk : currentHbrSpec.disk) {
               if (currentDisk.getKey() == vmDisk.getDeviceKey()) {
                  diskReplicationId = currentDisk.getDiskReplicationId();
                  break;
               }
            }
         }
         if (diskReplicationId == null) {
            diskReplicationId = IdGenerator.getInstance().generateUniqueReplicatedDiskID();
         }
         newDisk.setDiskReplicationId(diskReplicationId);

         newDisks[i] = newDisk;
      }

      newSpec.setDisk(newDisks);
      // The generation is copied unchanged from the current spec; it is not advanced here.
      newSpec.setGeneration(currentHbrSpec.getGeneration());
      newSpec.setRpo(rpo);
      newSpec.setQuiesceGuestEnabled(isQuiesceGuestEnabled);
      newSpec.setNetCompressionEnabled(isNetworkCompressionEnabled);
      newSpec.setDataSetsReplicationEnabled(dataSetsReplicationEnabled);
      newSpec.setNetEncryptionEnabled(currentHbrSpec.getNetEncryptionEnabled());
      newSpec.setRemoteCertificateThumbprint(currentHbrSpec.getRemoteCertificateThumbprint());
      newSpec.setVmReplicationId(replicationId);

      // Destination
      newSpec.setDestination(currentHbrSpec.getDestination());
      newSpec.setPort(currentHbrSpec.getPort());

      // Encrypted destination
      newSpec.setEncryptionDestination(currentHbrSpec.getEncryptionDestination());
      newSpec.setEncryptionPort(currentHbrSpec.getEncryptionPort());

      // preserve pause state
      if (isPaused) {
         // The new spec is paused exactly when isPaused is true; the paused state of
         // currentHbrSpec is not read.
         newSpec.setPaused(isPaused);
      } else {
         newSpec.setPaused(false);
      }

      return newSpec;
   }

   /**
    * Builds ID-Spec (generation - Id's) from API conformant VC-Replication-Spec.
    * <p>
    * The order of Disk - IdSpecDisk is kept the same; the excluded disks
    * follow the replicated ones.
    */
   public static Group.IdSpec buildIdSpecFromNewSpec(VirtualMachine.VcReplicationVmSpec hmsVm,
         ReplicationConfigSpec hbrSpec,
         ServerRegistryHms serverRegistry, Logger log, boolean isAdminUser)
         throws InterruptedException, HmsException, ExecutionException, VmUnsupportedDiskType {

      // Reads the VM name, hardware version and VM crypto key from the local vCenter, then one
      // VirtualDiskInfo per disk. getVimDisksInfo may set missing disk UUIDs as a side effect. The
      // view is looked up again through getLocalVcView for each call.
      Group.IdSpec idSpec = null;

      ManagedObjectReference morVm = hmsVm.getVm();
      String vmMoId = morVm.getValue();
      String vmReplicationId = hbrSpec.getVmReplicationId();
      String vmInstanceUuid = null;
      Collection<Group.IdSpec.IdSpecDisk> diskIdSpecs = new LinkedList<>();

      com.vmware.vim.binding.vim.VirtualMachine vcVmStub = getLocalVcView(serverRegistry, isAdminUser)
            .createStub(com.vmware.vim.binding.vim.VirtualMachine.class, morVm);
      String vmName = vcVmStub.getName();
      // query config-info
      ConfigInfo configInfo = vcVmStub.getConfig();

      String vmVirtualHardwareVersion = configInfo.getVersion();
      CryptoKeyId vmKey = configInfo.getKeyId();
      Map<DiskIdent,DiskUtils.VirtualDiskInfo> diskIdentInfoMap =
            DiskUtils.getVimDisksInfo(morVm, vmName, getLocalVcView(serverRegistry, isAdminUser), log);
      /* Converting disk info to a map with disk device key as primary key */
      Map<Integer,DiskUtils.VirtualDiskInfo> infoMap = new HashMap<>();
      // Re-keys the disk info by device key, because both Disk and DiskSettings identify disks
      // only by device key.
      for (DiskIdent diskId : diskIdentInfoMap.keySet()){
         infoMap.put(diskId.getDeviceKey(), diskIdentInfoMap.get(diskId));
      }

      Map<Integer,String> adapterTypeMap = DiskUtils.getAdapterTypeInfo(morVm, vmName,
            getLocalVcView(serverRegistry, isAdminUser), log);

      // disks of the VM
      for (Disk disk : hmsVm.disks) {
         int key = disk.getDeviceKey();

         // Every device key in hmsVm must still exist on the VM; a missing key yields null info
         // here.
         DiskUtils.VirtualDiskInfo info = infoMap.get(key);
         long capacityInKB = info.getCapacity();
         String sourceDiskFileName = info.getFileName();
         String diskUUID = info.getUuid();
         CryptoKeyId vmDiskKey = info.getVmDiskKey();
         String diskType = null;
         // An explicit virtualDiskType in the request wins. Otherwise the source type mapped by
         // getDefaultDestinationDiskType is used, so an rdm source becomes thick.
         if (disk.getVirtualDiskType() != null) {
            diskType = disk.getVirtualDiskType();
         } else {
            diskType = DiskUtils.getDefaultDestinationDiskType(info.getType()).toString();
         }
         String adapterType = adapterTypeMap.get(key);

         // find the diskReplicationId corresponding to the deviceKey
         for (ReplicationConfigSpec.DiskSettings diskSettings : hbrSpec.disk) {
            // Joins on device key. A disk without matching settings in hbrSpec gets no IdSpecDisk
            // and is left out of the result.
            if (diskSettings.key == key) {
               String diskReplicationId = diskSettings.diskReplicationId;
               diskIdSpecs.add(new Group.IdSpec.IdSpecDisk(key, diskReplicationId, capacityInKB, sourceDiskFileName,
                     diskUUID, diskType, adapterType, vmDiskKey));
               break;
            }
         }
      }

      // excluded disks of the VM
      for (int excludedDiskKey : hmsVm.getExcludedDisks()) {
         // Excluded disks also get an IdSpecDisk, with the default destination type and a newly
         // generated replication ID on every call, because hbrSpec has no settings for them. They
         // are appended after the replicated disks.
         DiskUtils.VirtualDiskInfo info = infoMap.get(excludedDiskKey);
         Group.IdSpec.IdSpecDisk excludedDiskSpec = new Group.IdSpec.IdSpecDisk();
         excludedDiskSpec.setKey(excludedDiskKey);
         excludedDiskSpec.setSourceDiskUUID(info.getUuid());
         excludedDiskSpec.setCapacityInKB(info.getCapacity());
         excludedDiskSpec.setSourceDiskFileName(info.getFileName());
         excludedDiskSpec.setDestinationDiskType(
               DiskUtils.getDefaultDestinationDiskType(info.getType()).toString());
         String adapterType = adapterTypeMap.get(excludedDiskKey);
         excludedDiskSpec.setAdapterType(adapterType);
         excludedDiskSpec.setDiskReplicationId(IdGenerator.getInstance().generateUniqueReplicatedDiskID());
         diskIdSpecs.add(excludedDiskSpec);
      }

      // The isChangeTrackingEnabled slot is passed as null. The disks are in collection order:
      // replicated disks first, then excluded ones.
      idSpec = new Group.IdSpec(vmMoId, vmName, vmInstanceUuid, vmVirtualHardwareVersion,
            vmReplicationId,
            null, // isChangeTrackingEnabled
            diskIdSpecs.toArray(new Group.IdSpec.IdSpecDisk[0]), vmKey);

      return idSpec;
   }


   /**
    * Admin callers get the admin view cast to VcServerView, and other callers get the user view.
    * Any failure, including a failed cast, is wrapped in HmsException.
    */
   public static VcServerView getLocalVcView(ServerRegistryHms serverRegistry, boolean isAdminUser)
         throws HmsException {
      VcServerView vcView = null;

      try {
         VcServer vcServer = serverRegistry.getLocalVcServer();
         vcView = isAdminUser ? (VcServerView) vcServer.getAdminView() : vcServer.getVcUserView();
      } catch (Exception e) {
         throw new HmsException("Error getting local VC view", e);
      }
      return vcView;
   }


   /**
    * Deletes the given disk through VirtualDiskManager. The disk is addressed by its formatted
    * datastore path and the parent datacenter from datastoreInfoMap. The method blocks until the
    * delete task ends, and task errors propagate as the thrown Exception.
    */
   public void removePlaceholderDiskFile(DatastoreInfoMap datastoreInfoMap,
         String datastoreMoid,
         String path, String diskFileName, VcServerView vcView)
         throws Exception {
      ManagedObjectReference vdmMoRef =
            vcView.getConnectionContext().getSic().getVirtualDiskManager();
      VirtualDiskManager diskMgr =
            vcView.createStub(VirtualDiskManager.class, vdmMoRef);

      String diskPath =
            PathHelper.formatDatastorePath(vcView.getConnectionContext()
                  .getVmomiClient(), datastoreMoid, path,
                  diskFileName);

      ManagedObjectReference dcRef = datastoreInfoMap
            .getParentDatacenter(datastoreMoid);
      ManagedObjectReference deleteTaskMor =
            diskMgr.deleteVirtualDisk(diskPath, dcRef);
      VcTaskMonitor.waitForTask(vcView, deleteTaskMor,
            "Delete virtual disk  " + diskPath);
   }

   /**
    * Makes two remote calls on the HMS view: the group's info yields the target HBR server moref
    * from its settings, and a second stub fetches that server's extended info.
    */
   public static HbrServer.ExtendedInfo getHbrServerInfo(ManagedObjectReference groupRef,
         HmsServerView hmsView) throws InterruptedException, ExecutionException {
      Group secondaryGroup = hmsView.createStub(Group.class, groupRef);
      Group.Info remoteInfo = secondaryGroup.getInfo();

      ManagedObjectReference hbrRef = remoteInfo.getSettings().getTargetHbrServer();
      HbrServer hbrServer = hmsView.createStub(HbrServer.class, hbrRef);
      return hbrServer.getInfo();
   }


   /**
    * Combines getMoIds and moIds2MoRefs, so the references keep the order of the entities.
    */
   public List<ManagedObjectReference> getMoRefs(
         Collection<? extends ManagedObjectEntity> moEntities,
         Class<ManagedObject> clazz) {
      return moIds2MoRefs(getMoIds(moEntities), clazz);
   }

   /**
    * One moref value per entity, in iteration order; duplicates are kept.
    */
   public List<String> getMoIds(Collection<? extends ManagedObjectEntity> moEntities) {
      List<String> moIds = new ArrayList<>();
      for (ManagedObjectEntity entity : moEntities) {
         moIds.add(entity.getMoValue());
      }

      return moIds;
   }

   /**
    * Maps VC VM MoID to name. A later entity with the same MoID overwrites the earlier name.
    */
   public Map<String,String> getVcVmNamesByMoId(List<? extends VirtualMachineEntity> virtualMachines) {
      Map<String,String> vcVmNamesByMoId = new HashMap<>();
      for (VirtualMachineEntity virtualMachineEntity : virtualMachines) {
         vcVmNamesByMoId.put(virtualMachineEntity.getVcVmMoId(),
               virtualMachineEntity.getName());
      }

      return vcVmNamesByMoId;
   }

   /**
    * The VMODL type name is resolved from clazz once and shared by every reference built in the
    * loop.
    */
   public List<ManagedObjectReference> moIds2MoRefs(Collection<String> moIds,
         Class<ManagedObject> clazz) {
      List<ManagedObjectReference> moRefs = new ArrayList<>();
      String vmodlTypeName = ManagedObjectImpl.getVmodlTypeName(clazz);
      for (String moId : moIds) {
         ManagedObjectReference mor = new MoRef(vmodlTypeName, moId);
         moRefs.add(mor);
      }
      return moRefs;
   }

   /**
    * Parses a time serialized like 2016-06-16 16:11:56 +0000 into a calendar.
    *
    * @param hbrTime which is like 2016-06-16 16:11:56 +0000
    * @return the Calendar
    * @throws ParseException
    */
   public static Calendar hbrTimeToCalendar(String hbrTime) throws ParseException {
      // A new SimpleDateFormat is created on every call because that class is not thread-safe. The
      // pattern requires a numeric zone offset such as +0000, and a mismatch throws
      // ParseException. The returned calendar is in the default time zone but holds the same
      // instant.
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      Date time = df.parse(hbrTime);
      Calendar timestamp = Calendar.getInstance();
      timestamp.setTime(time);
      return timestamp;
   }

   /**
    * String representations of replication specs.
    */
   public static class Strings {

      /**
       * Holder idiom again; the private constructor below leaves this as the only way to obtain an
       * instance.
       */
      public static Strings getInstance() {
         return ConfigHelper.Strings.InstanceHolder.instance;
      }

      private static class InstanceHolder {

         public static final Strings instance = new Strings();
      }

      private Strings() {}

      /**
       * Prints the class name and hashCode so that separate instances can be told apart in traces.
       * Then it prints the settings, and for a VcReplicationSpec also its VMs on a new line.
       */
      public String toString(Group.Spec o) {
         StringBuilder sb = new StringBuilder();
         sb.append(Group.Spec.class.getName());
         if (o == null) {
            sb.append(" = null");
         } else {
            // hash id identifies the instance in traces
            sb.append("@");
            sb.append(o.hashCode());

            sb.append(" | ");
            sb.append(StringUtil.indent(toString(o.settings), 1, false));
            if (o instanceof Group.VcReplicationSpec) {
               Group.VcReplicationSpec spec = (Group.VcReplicationSpec) o;
               sb.append(StringUtil.newLine);
               sb.append(" | ");
               sb.append(toString(spec.vms));
            }
         }

         return sb.toString();
      }

      /**
       * s must be non-null. Null fields inside it print as "null" through StringBuilder.append.
       */
      public String toString(Group.Settings s) {
         StringBuilder objString = new StringBuilder(200);
         objString.append("com.vmware.vim.binding.hms.Group.Settings ");
         objString.append(", name = ");
         objString.append(s.name);
         objString.append(", rpo = ");
         objString.append(s.rpo);
         objString.append(", quiesceGuestEnabled = ");
         objString.append(s.quiesceGuestEnabled);
         objString.append(", networkCompressionEnabled = ");
         objString.append(s.networkCompressionEnabled);
         objString.append(", version = ");
         objString.append(s.version);
         objString.append(", targetHbrServer = " + s.targetHbrServer);
         return objString.toString();
      }

      /**
       * A null array prints as "= null". Otherwise it prints a size count followed by each VM in
       * brackets. A closing "]" is appended in both cases.
       */
      public String toString(VirtualMachine.VcReplicationVmSpec[] o) {

         StringBuilder sb = new StringBuilder();
         sb.append(VirtualMachine.VcReplicationVmSpec[].class.getName());

         if (o != null) {
            sb.append(" size = " + o.length);

            for (VirtualMachine.VcReplicationVmSpec vm : o) {
               sb.append(", [");
               sb.append(toString(vm));
               sb.append("]");
            }
         } else {
            sb.append(" = null");
         }

         sb.append("]");
         return sb.toString();
      }

      /**
       * o must be non-null. Prints the VM moref, config file location, disks and the int array of
       * excluded keys; excludedDiskSpecs are not printed.
       */
      public String toString(VirtualMachine.VcReplicationVmSpec o) {
         StringBuilder sb = new StringBuilder();
         sb.append(VirtualMachine.VcReplicationVmSpec.class.getName());

         sb.append(", vm = " + o.vm);
         sb.append(", configFileLocation = " + toString(o.configFileLocation));
         sb.append(", disks = ");
         sb.append(toString(o.disks));

         sb.append(", excludedDisks = ");
         sb.append(Arrays.toString(o.excludedDisks));

         return sb.toString();
      }

      public String toString(Disk[] o) {
         StringBuilder sb = new StringBuilder();

         sb.append(Disk[].class.getName());
         if (o != null) {
            sb.append(" size = " + o.length);

            for (Disk d : o) { // Disk - deviceKey
               sb.append(", [");
               sb.append(toString(d));
               sb.append("]");
            }
         } else {
            sb.append("null");
         }

         sb.append("]");
         return sb.toString();
      }

      /**
       * Prints only deviceKey, destination, useOfflineCopy and virtualDiskType; other disk fields,
       * such as the storage profile, are left out.
       */
      public String toString(Disk o) {
         StringBuilder sb = new StringBuilder(200);
         sb.append(Disk.class.getName());
         sb.append(" deviceKey = ");
         sb.append(o.deviceKey);
         sb.append(", destination = ");
         sb.append(toString(o.destination));

         sb.append(", useOfflineCopy = ");
         sb.append(o.useOfflineCopy);

         sb.append(", virtualDiskType = ");
         sb.append(o.virtualDiskType);

         return sb.toString();
      }

      /**
       * Null-safe: a null path prints "= null" and not a NullPointerException.
       */
      public String toString(DatastorePath o) {
         StringBuilder sb = new StringBuilder(200);
         sb.append(DatastorePath.class.getName());
         if (o == null) {
            sb.append(" = null");
         } else {
            sb.append(": datastore = ");
            sb.append(o.datastore); // moref
            sb.append(", path = ");
            sb.append(o.path);
            sb.append(", fileName = ");
            sb.append(o.fileName);
         }

         return sb.toString();
      }
   }

   /**
    * Zero is accepted for both start and count; only negative values fail. start is checked first,
    * so when both are negative the fault names start.
    */
   public static void validatePagingRange(int start, int count)
         throws InvalidArgument {
      if (start < 0) {
         InvalidArgument fault = new InvalidArgument("start");
         fault.setMessage("Start parameter " + start + " is invalid. Please provide positive number.");
         throw fault;
      }

      if (count < 0) {
         InvalidArgument fault = new InvalidArgument("count");
         fault.setMessage("Count parameter " + count
               + " is invalid. Please provide positive number.");
         throw fault;
      }
   }

   /**
    * Collects one MAC per VirtualEthernetCard, in device order; other devices are ignored.
    */
   public static List<String> getVmNicMacs(ConfigInfo vmConfigInfo) {
      List<String> macs = new LinkedList<>();
      for (VirtualDevice device : vmConfigInfo.getHardware().getDevice()) {
         if (device instanceof VirtualEthernetCard) {
            VirtualEthernetCard nic = (VirtualEthernetCard) device;
            String mac = nic.getMacAddress();
            macs.add(mac);
         }
      }
      return macs;
   }

   /**
    * The flag on the first chain entry decides. When vCenter leaves it unset, only a datastore
    * type exactly equal to "VVOL" counts as supporting native snapshots. dsType must then be
    * non-null.
    */
   public static Boolean getNativeSnapshotSupported(VirtualDiskManager.VirtualDiskInfo[] virtualDiskChain,
                                                    String dsType, VcServerView view) {
      Boolean nativeSnapshotSupported =
            virtualDiskChain[0].isNativeSnapshotSupported();
      if (nativeSnapshotSupported == null) {
         // If the property is null, consult the datastore type to determine
         // if native snapshots are supported.
         nativeSnapshotSupported = dsType.equals("VVOL") ? true : false;
      }
      return nativeSnapshotSupported;
   }

   /**
    * A decommissioned server is logged and rejected with HbrServerDisabledFault, which carries its
    * address, port, name and UUID. Otherwise the method returns without effect.
    */
   public static void checkHbrDisabledAndThrow(HbrServerEntity entity, Logger log)
         throws HbrServerDisabledFault {
      if (entity.isDecommissioned()) {
         HbrServerDisabledFault fault = new HbrServerDisabledFault(null, entity.getServerAddress(),
               entity.getServerPort(), entity.getServerName(), entity.getUuid().toString());
         fault.setMessage("The specified VR Server '" + entity.getHbrServerName()
               + "' is disabled for new replications.");
         log.error("Error", fault);
         throw fault;
      }
   }

   /**
    * Joins names with ", " and no trailing separator. VMs a, b and c give "a, b, c", and an empty
    * list gives an empty string.
    */
   public static String getVmNamesListAsString(
         List<ManagedObjectNameAndReference> vms) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (ManagedObjectNameAndReference vm : vms) {
         if (first) {
            first = false;
         } else {
            sb.append(", ");
         }
         sb.append(vm.getName());
      }
      return sb.toString();
   }

   /**
    * Both the destination and an RPO of exactly zero must match. A spec with that destination but
    * any other RPO is treated as an ordinary replication.
    */
   public static boolean isDormantReplication(ReplicationConfigSpec configSpec) {
      if (DORMANT_REPLICATION_DESTINATION.equals(configSpec.getDestination()) && configSpec
            .getRpo() == DORMANT_REPLICATION_RPO) {
         return true;
      }
      return false;
   }

   /**
    * A ReplicationVmConfigFault whose reason is replicationNotEnabled counts as "no dormant
    * replication" and returns false. Every other fault or exception is wrapped in HmsException
    * naming the VM.
    */
   public static boolean dormantReplicationExists(HbrManager hbrManager,
                                                  ManagedObjectReference vcVmRef)
         throws HmsException {
      try {
         ReplicationConfigSpec replicationConfigSpec =
               hbrManager.retrieveReplicationConfig(vcVmRef);
         if (!isDormantReplication(replicationConfigSpec)) {
            return false;
         }
         return true;
      } catch (ReplicationVmConfigFault e) {
         if (ReasonForFault.replicationNotEnabled.toString().equals(e.getReason())) {
            return false;
         }
         throw new HmsException(
               "Exception occurred while retrieving dormant replication configuration for VM["
                     + vcVmRef + "]", e);
      } catch (Exception e) {
         throw new HmsException(
               "Exception occurred while retrieving dormant replication configuration for VM["
                     + vcVmRef + "]", e);
      }
   }

   /**
    * Without a destination, the disk replicates to the source disk's own datastore and folder.
    * With one, a datastore-cluster destination is converted by createDsClusterPath. Offline copy
    * and skipping UUID validation are both turned off.
    */
   public static Disk createHmsDisk(VirtualDisk vmDisk, DatastorePath destination,
                                    ProfileId storageProfileId, String virtualDiskType) {
      Disk disk = new Disk();
      disk.setDeviceKey(vmDisk.getKey());
      disk.setSkipDiskUuidValidation(false);
      disk.setUseOfflineCopy(false);

      DatastorePath sourceDiskLocation = DiskUtils.getBackingFileLocation(vmDisk);
      if (destination == null) {
         disk.setDestination(sourceDiskLocation);
      } else {
         disk.setDestination(createDsClusterPath(destination));
      }
      // The file name is always set to the source file name. When no cluster is involved, this
      // DatastorePath is the caller's own destination object, so its file name changes too.
      disk.getDestination().setFileName(sourceDiskLocation.getFileName());
      disk.setStorageProfileId(storageProfileId);
      disk.setVirtualDiskType(virtualDiskType);
      return disk;
   }

   /**
    * When DatastoreRecommender returns a cluster ID, the result is an ExtendedDatastorePath built
    * from a Datastore moref whose value is empty and a StoragePod moref for that cluster. Path and
    * file name are kept. Otherwise the destination object itself is returned.
    */
   private static DatastorePath createDsClusterPath(DatastorePath destination) {
      String dsCluster = DatastoreRecommender.getDsCluster(destination);
      if (dsCluster == null) {
         return destination;
      }
      MoRef emptyDsMoRef = new MoRef(Datastore.class, "");
      MoRef dsClusterMoRef = new MoRef(StoragePod.class, dsCluster);
      return new ExtendedDatastorePath(emptyDsMoRef, destination.getPath(),
            destination.getFileName(), dsClusterMoRef);

   }

   /**
    * Targets a vSAN object by its ID, with object type vsanObjectId. The profile is referred to by
    * its unique-ID string, so profileId must be non-null.
    */
   public static AssociateAndApplyProfileSpec createApplyProfileSpecOnVsan(
         String vsanObjectId, ProfileId profileId) {
      AssociateAndApplyProfileSpec applyProfileSpec = new AssociateAndApplyProfileSpec();

      ServerObjectRef entity = new ServerObjectRef();
      entity.setObjectType(ServerObjectRef.ObjectType.vsanObjectId.name());
      entity.setKey(vsanObjectId);
      applyProfileSpec.setEntity(entity);

      DefinedProfileSpec definedProfileSpec = new DefinedProfileSpec();
      definedProfileSpec.setProfileId(profileId.getUniqueId());
      applyProfileSpec.setProfile(definedProfileSpec);
      return applyProfileSpec;
   }

   /**
    * Normalises each VM so that getExcludedDisks holds every excluded key, copied from
    * excludedDiskSpecs when present. After this, findExcludedDisk and the SpecMutator methods see
    * every excluded disk.
    */
   public static void patchVcSpec(Group.VcReplicationSpec configSpec) {
      for (VirtualMachine.VcReplicationVmSpec spec : configSpec.getVms()) {
         spec.setExcludedDisks(DiskUtils.extractExcludedDisks(spec));
      }
   }

   /**
    * Whether scale-out mode is possible for this replication: the pairing must
    * support outgoing scale-out replications, and the HBR agent on the VM's
    * host must be running and support scale-out.
    */
   public static boolean isScaleOutModePossible(SiteManagerInt siteManager, ServerRegistryHms serverRegistry, UUID destinationSiteUuid,
         ManagedObjectReference vmMoRef, String groupMoId, Logger log) {
      // All three checks run, and are logged, even when an earlier one already fails. The log line
      // therefore shows the state of each condition, not only the first failure.
      boolean outgoingScaleOutReplications = pairingSupportsOutgoingScaleOutReplications(siteManager, destinationSiteUuid);
      ManagedObjectReference vcVmHostRef = getVirtualMachineHostRef(serverRegistry, vmMoRef);
      boolean isHbrAgentServiceRunning = isHbrAgentServiceRunning(serverRegistry, vcVmHostRef);
      boolean hbrAgentSupportsScaleOut = hbrAgentSupportsScaleOut(serverRegistry, vcVmHostRef);

      boolean scaleOutModePossible = outgoingScaleOutReplications && isHbrAgentServiceRunning
            && hbrAgentSupportsScaleOut;
      // For example, with no pairing support and a running agent without scale-out support, the
      // message reads "pairing <uuid> doesn't support outgoing scale-out replications; hbr agent
      // at host <host> is running and has no scale-out support".
      String msg = "pairing " + destinationSiteUuid + " does" + (outgoingScaleOutReplications ? "" :
            "n't") + " support outgoing scale-out replications" + "; hbr agent at host "
            + vcVmHostRef.getValue() + " is " + (isHbrAgentServiceRunning ? "" : "not ") + "running"
            + " and has " + (hbrAgentSupportsScaleOut ? "" : "no ") + "scale-out support";
      log.info("{} : {}", groupMoId, msg);

      return scaleOutModePossible;
   }

   /** If the pairing with the other site supports outgoing scale-out replications.
    *
    * @param siteManager
    * @param destinationSiteUuid
    * @return
    */
   private static boolean pairingSupportsOutgoingScaleOutReplications(SiteManagerInt siteManager, UUID destinationSiteUuid) {
      // Finds the paired remote site by UUID and asks whether its pairing capabilities allow
      // outgoing scale-out replications.
      RemoteSiteInt peerHms = siteManager.findRemoteSiteByUuid(destinationSiteUuid);
      ReplicationCapabilities pairingCaps = peerHms.getPairingCapabilities();
      return pairingCaps.capability(ScaleOutModeCapability.class).outgoing();
   }

   /**
    * Asks through the admin VC gateway whether the HBR agent on the given host supports scale-out,
    * whatever the caller's own privileges are.
    */
   private static boolean hbrAgentSupportsScaleOut(ServerRegistryHms serverRegistry, ManagedObjectReference vcVmHostRef) {
      return serverRegistry.getAdminVcGateway().getHbrAgentScaleOutSupport(vcVmHostRef, false);
   }

   private static boolean isHbrAgentServiceRunning(ServerRegistryHms serverRegistry, ManagedObjectReference vcVmHostRef) {
      // Goes through the admin VC gateway's encryption utilities to learn whether the HBR agent
      // service on the host is running.
      return serverRegistry.getAdminVcGateway().getEncryptionUtils().isHbrAgentServiceRunning(vcVmHostRef);
   }

   private static ManagedObjectReference getVirtualMachineHostRef(ServerRegistryHms serverRegistry, ManagedObjectReference vmMoRef) {
      // Resolves the host that currently runs the VM through the admin VC gateway; the host checks
      // above depend on this reference.
      return serverRegistry.getAdminVcGateway().getVirtualMachineHostRef(vmMoRef);
   }
}
