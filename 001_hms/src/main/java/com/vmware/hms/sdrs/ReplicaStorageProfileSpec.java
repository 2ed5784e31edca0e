/*
 * Collects the storage profile for a secondary group's VM and, for each disk, a profile plus a
 * flag for native snapshot support. The VM profile and disk records are filled in after
 * construction, and the disk map keeps insertion order and is exposed read-only.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Spec for VM and corresponding Disks' profiles.
 */
public class ReplicaStorageProfileSpec {

   private final String secondaryGroupMoId;
   private ProfileId vmProfileId;
   private final Map<DiskInfo, Map.Entry<ProfileId, Boolean>> diskProfileMap = new LinkedHashMap<>();


   public ReplicaStorageProfileSpec(String secondaryGroupMoId) {
      this.secondaryGroupMoId = secondaryGroupMoId;
   }

   public String getSecondaryGroupMoId() {
      return this.secondaryGroupMoId;
   }

   public void setVmProfileId(ProfileId vmProfileId) {
      this.vmProfileId = vmProfileId;
   }

   public ProfileId getVmProfileId() {
      return this.vmProfileId;
   }

   public void addDiskProfileRecord(DiskInfo diskInfo, ProfileId profileId, boolean nativeSnapshotsSupported) {
      // A repeated DiskInfo key replaces the earlier record but keeps its original position in the
      // map.
      this.diskProfileMap.put(diskInfo, new ImmutablePair<>(profileId, nativeSnapshotsSupported));
   }

   public Map<DiskInfo, Map.Entry<ProfileId, Boolean>> getDiskProfileMap() {
      return Collections.unmodifiableMap(this.diskProfileMap);
   }

   /**
    * True when neither a VM profile nor any disk record was set, for example a spec built with
    * only a group MoId.
    */
   public boolean isEmptySpec() {
      return vmProfileId == null && diskProfileMap.isEmpty();
   }
}
