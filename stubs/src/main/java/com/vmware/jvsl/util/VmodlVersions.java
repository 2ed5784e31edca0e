/* Stand-in for the helper library's table of API versions: the version the server speaks to the
 * virtualization manager, the oldest manager or storage-policy versions that have a feature, and
 * the list of versions of a namespace between two version classes. The manager stand-in serves
 * the newest version, so every feature version here is at most that. */
package com.vmware.jvsl.util;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class VmodlVersions {

   private VmodlVersions() {
   }

   /** The version of the virtualization manager's API the server connects with. */
   public static Class<?> getVcVmodlVersion() {
      return com.vmware.vim.binding.vim.version.internal.version15.class;
   }

   public static Class<?> getMinDataSetsReplicationVersion() {
      return com.vmware.vim.binding.vim.version.version8.class;
   }

   public static Class<?> getMinVmcryptRefcntVmodlVersion() {
      return com.vmware.vim.binding.vim.version.version8.class;
   }

   public static Class<?> getMinVmcryptQueryCryptoKeyStatusVmodlVersion() {
      return com.vmware.vim.binding.vim.version.version8.class;
   }

   public static Class<?> getMinListKmsClustersVmodlVersion() {
      return com.vmware.vim.binding.vim.version.version8.class;
   }

   public static Class<?> getMinNativeKeyProviderVmodlVersion() {
      return com.vmware.vim.binding.vim.version.version8.class;
   }

   public static Class<?> getMinIntegrityProtectionVmodlVersion() {
      return com.vmware.vim.binding.vim.version.version8.class;
   }

   public static Class<?> getMinEncryptedReplicationVmodlVersion() {
      return com.vmware.vim.binding.vim.version.version8.class;
   }

   /** The oldest storage-policy API version that applies policies on datastores of type vsan. */
   public static Class<?> getMinApplyPolicySpecOnVsan() {
      return com.vmware.vim.binding.pbm.version.version2.class;
   }

   /**
    * The versions of newest's namespace from newest down to oldest (both included), newest first,
    * one per version id.
    */
   public static List<VmodlVersion> getVersionsBetween(Class<?> newest, Class<?> oldest) {
      final VmodlVersionMap map = VmodlVersionMap.Factory.getVmodlVersionMap();
      final VmodlVersion top = map.getVersion(newest);
      final VmodlVersion bottom = map.getVersion(oldest);
      final List<VmodlVersion> result = new ArrayList<>();
      if (top == null || bottom == null) {
         return result;
      }
      final Set<String> ids = new LinkedHashSet<>();
      for (VmodlVersion v : map.getVersions(top.getNamespace())) {
         if (top.isCompatible(v) && v.isCompatible(bottom) && ids.add(v.getVersionId())) {
            result.add(v);
         }
      }
      result.sort((a, b) -> a.isCompatible(b) ? (b.isCompatible(a) ? 0 : -1) : 1);
      return result;
   }
}
