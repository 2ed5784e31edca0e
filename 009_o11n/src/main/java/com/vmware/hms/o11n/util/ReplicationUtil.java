/*
 * Maps between the plugin's VirtualDiskFormat values, vSphere VirtualDiskType names and
 * user-facing labels, builds retention tiers for point-in-time copies, and resolves storage
 * profiles through a ProfileManager. The string ids are the names of
 * VirtualDiskManager.VirtualDiskType constants plus the extra id same_as_source. The format
 * methods, the label method and getSupportedDiskFormats all work over that same set of five ids.
 * All methods are static and share no mutable state.
 */
package com.vmware.hms.o11n.util;

import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.model.DiskType;
import com.vmware.hms.o11n.model.Inventory;
import com.vmware.hms.o11n.model.StorageProfile;
import com.vmware.hms.o11n.model.VirtualDiskFormat;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

import org.apache.commons.lang.ArrayUtils;

public class ReplicationUtil {
   private static final String ROBO_SECONDARY_SUFFIX = "_SECONDARY";
   private static final int MINUTES_PER_DAY = 24 * 60; // There are 1440 minutes in 24 hours.

   /**
    * Disk type id meaning keep the source disk's format; it is not a VirtualDiskType name, so each
    * mapping method handles it as a separate case.
    */
   public static final String SAME_AS_SOURCE_DISK_TYPE = "same_as_source";
   public static final String SAME_AS_SOURCE_DISK_TYPE_LABEL = "Same as source";

   public static final String THIN_DISK_TYPE_LABEL = "Thin provision";
   public static final String THICK_LAZY_DISK_TYPE_LABEL = "Thick provision lazy zeroed";
   public static final String THICK_EAGER_DISK_TYPE_LABEL = "Thick provision eager zeroed";
   public static final String NATIVE_THICK_DISK_TYPE_LABEL = "Native thick";


   /**
    * Calculates how many minutes should wait till next snapshot is taken.
    *
    * @param instancesOrMinutes - number of instances per 24H
    * @return the MPIT granularity
    */
   public static int calcMpitGranularity(int instancesOrMinutes) {
      // Integer division truncates, so 4 instances give 360 minutes and 7 give 205, while 0 throws
      // ArithmeticException; the result is the spacing of instances spread evenly over one day.
      return MINUTES_PER_DAY / instancesOrMinutes;
   }

   /**
    * Derives the format from the two flags of a flat version 2 backing, with a null flag read as
    * false: neither set gives FLAT, only eagerlyScrub gives THICK, only thinProvisioned gives
    * THIN, and both set, or any other kind of backing, gives SAME_AS_SOURCE.
    */
   public static VirtualDiskFormat getVirtualDiskFormat(VirtualDevice virtualDisk) {
      if (virtualDisk.getBacking() != null && virtualDisk.getBacking() instanceof VirtualDisk.FlatVer2BackingInfo) {
         final VirtualDisk.FlatVer2BackingInfo backingInfo = (VirtualDisk.FlatVer2BackingInfo) virtualDisk.getBacking();

         final boolean eagerlyScrub =  backingInfo.getEagerlyScrub() != null && backingInfo.getEagerlyScrub();
         final boolean thinProvisioned = backingInfo.getThinProvisioned() != null &&  backingInfo.getThinProvisioned();

         if (eagerlyScrub && thinProvisioned) {
            return VirtualDiskFormat.SAME_AS_SOURCE;
         } else if (eagerlyScrub) {
            return VirtualDiskFormat.THICK;
         } else if (thinProvisioned) {
            return VirtualDiskFormat.THIN;
         } else {
            return VirtualDiskFormat.FLAT;
         }
      } else {
         return VirtualDiskFormat.SAME_AS_SOURCE;
      }
   }

   /**
    * Maps a VirtualDiskType name to a format; null or the same_as_source id means SAME_AS_SOURCE,
    * while any other unknown name throws the runtime exception built by ExceptionsDecorator.
    */
   public static VirtualDiskFormat getVirtualDiskFormat(String virtualDiskType) {
      if (virtualDiskType == null || SAME_AS_SOURCE_DISK_TYPE.equals(virtualDiskType)) {
         return VirtualDiskFormat.SAME_AS_SOURCE;
      }
      if (VirtualDiskManager.VirtualDiskType.thin.name().equals(virtualDiskType)) {
         return VirtualDiskFormat.THIN;
      } else if (VirtualDiskManager.VirtualDiskType.preallocated.name().equals(virtualDiskType)) {
         return VirtualDiskFormat.FLAT;
      } else if (VirtualDiskManager.VirtualDiskType.eagerZeroedThick.name().equals(virtualDiskType)) {
         return VirtualDiskFormat.THICK;
      } else if (VirtualDiskManager.VirtualDiskType.thick.name().equals(virtualDiskType)) {
         return VirtualDiskFormat.NATIVE_THICK;
      } else {
         throw ExceptionsDecorator.getRuntimeException("Unknown disk format {0}", virtualDiskType);
      }
   }

   /**
    * Inverse of the string overload for the four vSphere types, with SAME_AS_SOURCE mapped to the
    * same_as_source id; a null format throws NullPointerException from the switch itself.
    */
   public static String getVirtualDiskType(VirtualDiskFormat diskFormat) {
      switch (diskFormat) {
         case SAME_AS_SOURCE:
            return SAME_AS_SOURCE_DISK_TYPE;
         case FLAT:
            return VirtualDiskManager.VirtualDiskType.preallocated.name();
         case THICK:
            return VirtualDiskManager.VirtualDiskType.eagerZeroedThick.name();
         case NATIVE_THICK:
            return VirtualDiskManager.VirtualDiskType.thick.name();
         case THIN:
            return VirtualDiskManager.VirtualDiskType.thin.name();
         default:
            throw ExceptionsDecorator.getRuntimeException("Unsupported disk type {0}", diskFormat);
      }
   }

   /**
    * Each tier keeps the given number of instances per day for the given days: 4 instances over 3
    * days give granularityMinutes 360 and numSlots 12.
    */
   public static Group.RetentionPolicy.Tier createRetentionTier(int instances, int days) {
      final Group.RetentionPolicy.Tier tier = new Group.RetentionPolicy.Tier();
      tier.granularityMinutes = calcMpitGranularity(instances);
      tier.numSlots = instances * days;
      return tier;
   }

   /**
    * Creates the list of {@link DiskType}s supported by the vSphere solution.
    * @param inventory the inventory the disk types are added to
    * @return the ELEMENTS list
    */
   public static DiskType[] getSupportedDiskFormats(Inventory inventory, IDeployment deployment) {
      // The array order is the order in which the choices are returned, with same as source first;
      // each call builds five new DiskType objects.
      final DiskType[] ELEMENTS = new DiskType[5];

      ELEMENTS[0] = new DiskType(SAME_AS_SOURCE_DISK_TYPE_LABEL, SAME_AS_SOURCE_DISK_TYPE, inventory, deployment);
      ELEMENTS[1] = new DiskType(THICK_LAZY_DISK_TYPE_LABEL, VirtualDiskManager.VirtualDiskType.preallocated.name(), inventory, deployment);
      ELEMENTS[2] = new DiskType(THICK_EAGER_DISK_TYPE_LABEL, VirtualDiskManager.VirtualDiskType.eagerZeroedThick.name(), inventory, deployment);
      ELEMENTS[3] = new DiskType(THIN_DISK_TYPE_LABEL, VirtualDiskManager.VirtualDiskType.thin.name(), inventory, deployment);
      ELEMENTS[4] = new DiskType(NATIVE_THICK_DISK_TYPE_LABEL, VirtualDiskManager.VirtualDiskType.thick.name(), inventory, deployment);

      for (DiskType t : ELEMENTS) {
         // Every call registers its newly built elements under the DiskType key of the given
         // inventory.
         inventory.addToInventory("DiskType", t);
      }

      return ELEMENTS;
   }

   /**
    * Returns the label for a disk type id; null and same_as_source both give the same-as-source
    * label, and any unknown id throws.
    */
   public static String getDiskTypeName(String diskTypeId) {
      if (diskTypeId == null || SAME_AS_SOURCE_DISK_TYPE.equals(diskTypeId)) {
         return SAME_AS_SOURCE_DISK_TYPE_LABEL;
      } else if (VirtualDiskManager.VirtualDiskType.thin.name().equals(diskTypeId)) {
         return THIN_DISK_TYPE_LABEL;
      } else if (VirtualDiskManager.VirtualDiskType.preallocated.name().equals(diskTypeId)) {
         return THICK_LAZY_DISK_TYPE_LABEL;
      } else if (VirtualDiskManager.VirtualDiskType.eagerZeroedThick.name().equals(diskTypeId)) {
         return THICK_EAGER_DISK_TYPE_LABEL;
      } else if (VirtualDiskManager.VirtualDiskType.thick.name().equals(diskTypeId)) {
         return NATIVE_THICK_DISK_TYPE_LABEL;
      } else {
         throw ExceptionsDecorator.getRuntimeException("Unknown disk format {0}", diskTypeId);
      }
   }

   /**
    * Finds {@link StorageProfile} by <code>storageProfileId</code>.
    * @param storageProfileId the storage profile ID
    * @param profileManager the {@link ProfileManager}
    * @return the <code>StorageProfile</code>
    */
   public static StorageProfile getStorageProfile(String storageProfileId, ProfileManager profileManager) {
      // No id, or the default policy id, is answered locally without a call to the profile
      // manager.
      if (storageProfileId == null || "dsbrowser.defaultStoragePolicy".equals(storageProfileId)) {
         return constructDefaultStorageProfile();
      }
      final ProfileId[] profileIds = new ProfileId[] {new ProfileId(storageProfileId)};
      // Asks for exactly one profile; ArrayUtils.isEmpty treats a null answer like an empty one,
      // so both fall back to the default profile.
      final Profile[] profiles = profileManager.retrieveContent(profileIds);
      if (ArrayUtils.isEmpty(profiles)) {
         return constructDefaultStorageProfile();
      }
      // Only the first returned profile's name is used, paired with the id the caller passed in
      // rather than one read from the profile.
      return new StorageProfile(profiles[0].getName(), storageProfileId, null, null);
   }

   public static StorageProfile constructDefaultStorageProfile() {
      // This id must stay equal to the literal checked in getStorageProfile, so that the default
      // profile passed back by id resolves to itself without a server call.
      return new StorageProfile("Datastore Default", "dsbrowser.defaultStoragePolicy", null, null);
   }
}
