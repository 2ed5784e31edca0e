/*
 * Compares two replication disk configurations of a virtual machine and sorts the result into
 * eight groups: disks with a changed device key, disks moved between the included and excluded
 * lists, included and excluded disks added or removed, and included disks whose storage profile or
 * destination datastore changed. The nested Calculator is built once from the full disk
 * inventories of both sides, indexed by device key. Each comparison resolves included Disk objects
 * and excluded keys through these indexes, so a disk missing from an inventory is silently
 * ignored. The result is a new HmsVmDifference whose getters return the groups. The device-key
 * pass runs first and changes the DiskInfo objects held in the first inventory, so those changes
 * stay in the Calculator for later calls.
 */
package com.vmware.hms.replication.utils;

import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class HmsVmDifference implements OneTypeDifference<VirtualMachine.VcReplicationVmSpec> {

   public static class Calculator implements OneTypeDifference.Calculator<VirtualMachine.VcReplicationVmSpec> {

      /**
       * Side 1 (current state) inventory, keyed by device key; its DiskInfo values are changed in
       * place by getDisksWithChangedDeviceKey.
       */
      private final Map<Integer, DiskInfo> allDisks1;
      private final Map<Integer, DiskInfo> allDisks2;

      public Calculator(Collection<DiskInfo> allDisks1, Collection<DiskInfo> allDisks2) {
         // Both inputs must be non-null, and a duplicate device key within one collection makes
         // the collector throw IllegalStateException.
         this.allDisks1 = getKeyIdentMap(allDisks1);
         this.allDisks2 = getKeyIdentMap(allDisks2);
      }

      /**
       * Calculates difference between the current disks of vm1 and the disks attached to the source vm (vm2). Disks
       * of the source VM whose uuid is among the currently excluded disks stay excluded; for the others an HMS disk is
       * created using {@link ConfigHelper#createHmsDisk}.
       * 
       * @param currentIncludedDisks list of disks included in vm1
       * @param currentExcludedDisks list of disk keys excluded in vm1
       * @param vcDisks disks attached to the source virtual machine (vm2)
       * @return difference representation
       */
      public HmsVmDifference calculateDifference(Disk[] currentIncludedDisks, int[] currentExcludedDisks,
            Map<DiskInfo, VirtualDisk> vcDisks) {
         List<Disk> newIncludedDisks = new ArrayList<>();
         List<Integer> newExcludedDisks = new ArrayList<>();

         // Every excluded key must exist in allDisks1, because the lookup result is dereferenced
         // without a null check; a null array fails in Arrays.stream.
         String[] currentExcludedDiskUuids = Arrays.stream(currentExcludedDisks)
               .mapToObj(allDisks1::get)
               .map(DiskInfo::getUuid)
               .toArray(String[]::new);

         vcDisks.forEach((info, virtualDisk) -> {

            // Matching is by uuid, not by key: if excluded key 2001 maps to uuid "u1" and a source
            // disk with uuid "u1" now has key 2002, then 2002 goes to the new excluded list.
            if (ArrayUtils.contains(currentExcludedDiskUuids, info.getUuid())) {
               newExcludedDisks.add(info.getDeviceKey());
            } else {
               // create the HMS disk
               newIncludedDisks.add(ConfigHelper.createHmsDisk(virtualDisk, null, null, null));
            }
         });

         // The vm1 state becomes side 1 and the source VM state becomes side 2, so the vcDisks
         // keys must be in allDisks2 or they are dropped.
         return calculateDifference(currentIncludedDisks, newIncludedDisks.toArray(new Disk[0]), currentExcludedDisks,
               newExcludedDisks.stream().mapToInt(i -> i).toArray());
      }

      @Override
      public HmsVmDifference calculateDifference(VirtualMachine.VcReplicationVmSpec t1,
            VirtualMachine.VcReplicationVmSpec t2) {
         // Each spec supplies its own included disks and excluded keys; side 1 is resolved through
         // allDisks1 and side 2 through allDisks2.
         return calculateDifference(t1.getDisks(), t2.getDisks(), t1.getExcludedDisks(), t2.getExcludedDisks());
      }

      /**
       * Calculates the difference between two disk configurations. Disks are identified by (uuid, device key), and
       * only disks known from the respective all-disks collection are considered. The result holds disks with changed
       * device key, disks moved between included and excluded lists, added and removed disks (included and
       * excluded), and included disks with changed storage profile or destination datastore.
       * 
       * @param includedDisks1 included disks of the current state
       * @param includedDisks2 included disks of the new state
       * @param excludedDiskKeys1 excluded disk keys of the current state
       * @param excludedDiskKeys2 excluded disk keys of the new state
       * @return difference representation
       */
      private HmsVmDifference calculateDifference(Disk[] includedDisks1, Disk[] includedDisks2, int[] excludedDiskKeys1,
            int[] excludedDiskKeys2) {
         HmsVmDifference d = new HmsVmDifference();

         // A null array gives an empty map, and duplicate resolved keys make toMap throw.
         Map<DiskInfo, Disk> includedDisksMap1 = this.getIncludedDisks(includedDisks1, allDisks1);
         Map<DiskInfo, Disk> includedDisksMap2 = this.getIncludedDisks(includedDisks2, allDisks2);
         Collection<DiskInfo> excludedDisks1 = this.getExcludedDisks(excludedDiskKeys1, allDisks1);
         Collection<DiskInfo> excludedDisks2 = this.getExcludedDisks(excludedDiskKeys2, allDisks2);

         // first detect disks with different keys (included and excluded).
         d.disksWithChangedDeviceKey = this.getDisksWithChangedDeviceKey(includedDisksMap1, includedDisksMap2,
               excludedDisks1, excludedDisks2);

         // Disks included on side 1 and excluded on side 2; the values are the side 1 Disk
         // objects.
         d.disksMovedToExcludedDisks = this.getDisksMovedToExcludedDisks(includedDisksMap1, excludedDisks2);

         d.excludedDisksMovedToDisks = this.getExcludedDisksMovedToDisks(excludedDisks1, includedDisksMap2);

         // Disks excluded on side 1 are left out here because excludedDisksMovedToDisks already
         // reports them.
         d.disksAdded = this.getDisksAdded(includedDisksMap1, includedDisksMap2, excludedDisks1);

         // Disks excluded on side 2 are left out here because disksMovedToExcludedDisks already
         // reports them.
         d.disksRemoved = this.getDisksRemoved(includedDisksMap1, includedDisksMap2, excludedDisks2);

         d.excludedDisksAdded = this.getExcludedDisksAdded(excludedDisks1, excludedDisks2, includedDisksMap1);

         d.excludedDisksRemoved = this.getExcludedDisksRemoved(excludedDisks1, excludedDisks2, includedDisksMap2);

         // Only disks included on both sides are compared, so a disk that is also added, removed
         // or moved never shows up here.
         d.updatedDisks = this.getUpdatedDisks(includedDisksMap1, includedDisksMap2);

         return d;
      }

      /**
       * Fresh DiskInfo copies are built so that the key rewrites later on never touch the caller's
       * objects.
       */
      static Map<Integer, DiskInfo> getKeyIdentMap(Collection<DiskInfo> diskIds) {
         return diskIds.stream().collect(
               Collectors.toMap(DiskInfo::getDeviceKey, info -> new DiskInfo(info.getUuid(), info.getDeviceKey())));
      }

      /**
       * Excluded keys with no inventory entry are skipped, and a null array gives an empty
       * collection.
       */
      private Collection<DiskInfo> getExcludedDisks(int[] excludedDiskKeys, Map<Integer, DiskInfo> keyIdentMap) {
         Collection<DiskInfo> disks = new ArrayList<>();
         if (excludedDiskKeys != null) {
            for (int excludedDiskKey : excludedDiskKeys) {
               DiskInfo diskInfo = keyIdentMap.get(excludedDiskKey);
               if (diskInfo != null) {
                  disks.add(diskInfo);
               }
            }
            return disks;
         }
         return disks;
      }

      /**
       * Each key is the inventory's own DiskInfo instance, not a copy, so the included maps and
       * the excluded collections share objects with allDisks1 and allDisks2.
       */
      private Map<DiskInfo, Disk> getIncludedDisks(Disk[] disks, Map<Integer, DiskInfo> keyIdentMap) {
         if (disks != null) {
            return Arrays.stream(disks)
                  .filter(disk -> keyIdentMap.containsKey(disk.getDeviceKey()))
                  .collect(Collectors.toMap(disk -> keyIdentMap.get(disk.getDeviceKey()), Function.identity()));
         }
         return new HashMap<>();
      }

      /**
       * Get disks with changed configuration. Changed configuration means changed storage profile or datastore
       * destination.
       * 
       * @param disks1 all disks of previous configuration.
       * @param disks2 all disks of new configuration.
       */
      Map<DiskInfo, Disk> getUpdatedDisks(Map<DiskInfo, Disk> disks1, Map<DiskInfo, Disk> disks2) {
         Map<DiskInfo, Disk> result = new HashMap<>();

         for (Map.Entry<DiskInfo, Disk> disk1Entry : disks1.entrySet()) {
            DiskInfo diskInfo = disk1Entry.getKey();
            Disk disk1 = disk1Entry.getValue();
            // A disk with no match on side 2 has been removed or moved and is handled by other
            // groups.
            Disk disk2 = disks2.get(diskInfo);

            if (disk2 == null) {
               continue;
            }

            // disk1 and disk2 have same disk id. Let's see if they have different configuration.
            ProfileId profile1 = disk1.getStorageProfileId();
            ProfileId profile2 = disk2.getStorageProfileId();

            // A missing destination counts as a null datastore, so two disks without a destination
            // compare only by profile.
            String dsMoId1 = disk1.getDestination() != null ? disk1.getDestination().getDatastore().getValue() : null;
            String dsMoId2 = disk2.getDestination() != null ? disk2.getDestination().getDatastore().getValue() : null;

            if (ConfigHelper.DiskUtils.equalStorageProfileIDs(profile1, profile2)
                  && Objects.equals(dsMoId1, dsMoId2)) {
               continue;
            } else {
               // The side 2 disk is stored so callers see the new settings; for example, the same
               // profile with datastore "ds-1" on side 1 and "ds-2" on side 2 yields an entry.
               result.put(diskInfo, disk2);
            }
         }

         return result;
      }

      private Map<DiskInfo, Disk> getDisksWithChangedDeviceKey(Map<DiskInfo, Disk> includedDisks1,
            Map<DiskInfo, Disk> includedDisks2, Collection<DiskInfo> excludedDisks1,
            Collection<DiskInfo> excludedDisks2) {

         // Included and excluded disks are pooled, so a key change is found even when the disk
         // also moves between lists.
         Set<DiskInfo> disks1All = new HashSet<>(includedDisks1.keySet());
         disks1All.addAll(excludedDisks1);

         Set<DiskInfo> disks2All = new HashSet<>(includedDisks2.keySet());
         disks2All.addAll(excludedDisks2);

         Map<DiskInfo, Disk> result = new HashMap<>();
         for (DiskInfo diskInfo : disks1All) {
            // Each side 1 disk is matched by a linear scan for an equal side 2 entry, which costs
            // time proportional to the product of both sizes.
            DiskInfo diskInfo2 = disks2All.stream().filter(d2 -> Objects.equals(d2, diskInfo)).findFirst().orElse(null);
            if (diskInfo2 != null) {
               if (diskInfo.getDeviceKey() != diskInfo2.getDeviceKey()) {
                  // An excluded side 2 disk has no Disk object, so a placeholder holding only the
                  // new key is used.
                  Disk disk2 = includedDisks2.get(diskInfo2);
                  if (disk2 == null) {
                     disk2 = new Disk();
                     disk2.setDeviceKey(diskInfo2.getDeviceKey());
                  }
                  // For example, key 2000 on side 1 and 2001 on side 2 leave both objects with
                  // device key 2001 and old key 2000; side 1 must take the old key from diskInfo2
                  // because its own key has already been overwritten.
                  diskInfo2.setOldDeviceKey(diskInfo.getDeviceKey());
                  diskInfo.setDeviceKey(diskInfo2.getDeviceKey());
                  diskInfo.setOldDeviceKey(diskInfo2.getOldDeviceKey());

                  result.put(diskInfo2, disk2);
               }
            }
         }
         return result;
      }

      Collection<DiskInfo> getExcludedDisksRemoved(Collection<DiskInfo> excludedDisks1,
            Collection<DiskInfo> excludedDisks2, Map<DiskInfo, Disk> disks2) {
         // A disk that was excluded, is no longer excluded and is not included on side 2 is gone
         // entirely; one that became included is in excludedDisksMovedToDisks instead.
         return ConfigHelper.CollectionUtils.difference(
               ConfigHelper.CollectionUtils.difference(excludedDisks1, excludedDisks2), disks2.keySet());
      }

      Collection<DiskInfo> getExcludedDisksAdded(Collection<DiskInfo> excludedDisks1,
            Collection<DiskInfo> excludedDisks2, Map<DiskInfo, Disk> disks1) {
         // An excluded disk that was included on side 1 is left out because
         // disksMovedToExcludedDisks reports it.
         return ConfigHelper.CollectionUtils.difference(
               ConfigHelper.CollectionUtils.difference(excludedDisks2, excludedDisks1), disks1.keySet());
      }

      Map<DiskInfo, Disk> getDisksRemoved(Map<DiskInfo, Disk> disks1, Map<DiskInfo, Disk> disks2,
            Collection<DiskInfo> excludedDisks2) {
         return ConfigHelper.CollectionUtils.subMap(disks1, ConfigHelper.CollectionUtils.difference(
               ConfigHelper.CollectionUtils.difference(disks1.keySet(), disks2.keySet()), excludedDisks2));
      }

      Map<DiskInfo, Disk> getDisksAdded(Map<DiskInfo, Disk> disks1, Map<DiskInfo, Disk> disks2,
            Collection<DiskInfo> excludedDisks1) {
         return ConfigHelper.CollectionUtils.subMap(disks2, ConfigHelper.CollectionUtils.difference(
               ConfigHelper.CollectionUtils.difference(disks2.keySet(), disks1.keySet()), excludedDisks1));
      }

      Map<DiskInfo, Disk> getExcludedDisksMovedToDisks(Collection<DiskInfo> excludedDisks1,
            Map<DiskInfo, Disk> disks2) {
         // The values come from side 2 because side 1 holds no Disk object for excluded entries.
         return ConfigHelper.CollectionUtils.subMap(disks2,
               ConfigHelper.CollectionUtils.intersection(excludedDisks1, disks2.keySet()));
      }

      Map<DiskInfo, Disk> getDisksMovedToExcludedDisks(Map<DiskInfo, Disk> disks1,
            Collection<DiskInfo> excludedDisks2) {

         Set<DiskInfo> setDisks = disks1.keySet();
         Set<DiskInfo> setExcluded = new HashSet<>(excludedDisks2);

         Set<DiskInfo> intersection = ConfigHelper.CollectionUtils.intersection(setDisks, setExcluded);

         return ConfigHelper.CollectionUtils.subMap(disks1, intersection);
      }

   }

   /**
    * Every group starts empty, so the getters of a fresh instance return empty collections; the
    * Calculator replaces each one with its own result, and the getters return these same objects.
    */
   private Map<DiskInfo, Disk> disksMovedToExcludedDisks = new HashMap<>();
   private Map<DiskInfo, Disk> excludedDisksMovedToDisks = new HashMap<>();
   private Map<DiskInfo, Disk> disksAdded = new HashMap<>();
   private Map<DiskInfo, Disk> disksRemoved = new HashMap<>();
   private Collection<DiskInfo> excludedDisksAdded = new LinkedList<>();
   private Collection<DiskInfo> excludedDisksRemoved = new LinkedList<>();
   private Map<DiskInfo, Disk> updatedDisks = new HashMap<>();
   private Map<DiskInfo, Disk> disksWithChangedDeviceKey = new HashMap<>();

   public Map<DiskInfo, Disk> getDisksMovedToExcludedDisks() {
      return disksMovedToExcludedDisks;
   }

   public Map<DiskInfo, Disk> getExcludedDisksMovedToDisks() {
      return excludedDisksMovedToDisks;
   }

   public Map<DiskInfo, Disk> getDisksAdded() {
      return disksAdded;
   }

   public Map<DiskInfo, Disk> getDisksRemoved() {
      return disksRemoved;
   }

   public Collection<DiskInfo> getExcludedDisksAdded() {
      return excludedDisksAdded;
   }

   public Collection<DiskInfo> getExcludedDisksRemoved() {
      return excludedDisksRemoved;
   }

   public Map<DiskInfo, Disk> getUpdatedDisks() {
      return updatedDisks;
   }

   public Map<DiskInfo, Disk> getDisksWithChangedDeviceKey() {
      return disksWithChangedDeviceKey;
   }
}
