/* Stand-in for the helper library's disk helpers: the virtual disk type a disk backing stands for
 * (thin, eager-zeroed or lazy-zeroed thick flat disks, space-efficient sparse, sparse, raw device
 * mappings in virtual or physical compatibility); null for other backings. */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskType;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.RawDiskMappingVer1BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.SeSparseBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.SparseVer2BackingInfo;

public final class CommonDiskUtils {

   private CommonDiskUtils() {
   }

   public static VirtualDiskType getDiskType(BackingInfo backing) {
      if (backing instanceof FlatVer2BackingInfo) {
         final FlatVer2BackingInfo flat = (FlatVer2BackingInfo) backing;
         if (Boolean.TRUE.equals(flat.getThinProvisioned())) {
            return VirtualDiskType.thin;
         }
         if (Boolean.TRUE.equals(flat.getEagerlyScrub())) {
            return VirtualDiskType.eagerZeroedThick;
         }
         return VirtualDiskType.preallocated;
      }
      if (backing instanceof SeSparseBackingInfo) {
         return VirtualDiskType.seSparse;
      }
      if (backing instanceof SparseVer2BackingInfo) {
         return VirtualDiskType.sparse2Gb;
      }
      if (backing instanceof RawDiskMappingVer1BackingInfo) {
         return "physicalMode".equals(compatibilityMode(backing)) ? VirtualDiskType.rdmp : VirtualDiskType.rdm;
      }
      return null;
   }

   /** The mapping's compatibility mode, when the binding carries it. */
   private static Object compatibilityMode(Object rdmBacking) {
      try {
         return rdmBacking.getClass().getMethod("getCompatibilityMode").invoke(rdmBacking);
      } catch (ReflectiveOperationException e) {
         return null;
      }
   }
}
