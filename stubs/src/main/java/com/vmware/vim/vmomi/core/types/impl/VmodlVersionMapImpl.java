/* Stand-in for the remote-call runtime's version map: the version marker classes found under the
 * binding packages, looked up by class or by namespace and id. */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VmodlVersionMapImpl implements VmodlVersionMap {
   private final Map<Class<?>, VmodlVersionImpl> byClass = new ConcurrentHashMap<>();
   private volatile List<VmodlVersionImpl> all;

   public VmodlVersionMapImpl(VmodlContext context) {
   }

   @Override
   public VmodlVersion getVersion(Class<?> versionClass) {
      if (versionClass == null || versionClass.getPackage() == null
            || !versionClass.getPackage().getName().contains(".version")) {
         return null;
      }
      return byClass.computeIfAbsent(versionClass, VmodlVersionImpl::new);
   }

   private List<VmodlVersionImpl> all() {
      List<VmodlVersionImpl> result = all;
      if (result == null) {
         result = new ArrayList<>();
         for (String name : BindingClasses.classNamesUnder("com.vmware.vim.binding")) {
            if (name.matches(".*\\.version(\\.internal)?\\.version[0-9]+")) {
               Class<?> c = BindingClasses.load(name);
               if (c != null) {
                  result.add((VmodlVersionImpl) getVersion(c));
               }
            }
         }
         result.sort(Comparator.reverseOrder());
         all = result;
      }
      return result;
   }

   @Override
   public VmodlVersion findVersion(String namespace, String versionId) {
      return findVersion(namespace, versionId, true);
   }

   @Override
   public VmodlVersion findVersion(String namespace, String versionId, boolean includeInternal) {
      VmodlVersionImpl found = null;
      for (VmodlVersionImpl v : all()) {
         if (v.getNamespace().equals(namespace) && v.getVersionId().equals(versionId)
               && (includeInternal || !v.isInternal())) {
            // A public version is preferred to an internal one with the same id.
            if (found == null || found.isInternal()) {
               found = v;
            }
         }
      }
      return found;
   }

   @Override
   public List<VmodlVersion> getVersions(String namespace) {
      List<VmodlVersion> result = new ArrayList<>();
      for (VmodlVersionImpl v : all()) {
         if (namespace == null || v.getNamespace().equals(namespace)) {
            result.add(v);
         }
      }
      return result;
   }

   /** Newest version of a binding package, or null. */
   public VmodlVersion newestFor(String bindingPackage) {
      for (VmodlVersionImpl v : all()) {
         String ns = v.getNamespace().substring("urn:".length());
         String root = BindingClasses.BINDING_PREFIX + ns;
         if (bindingPackage.equals(root) || bindingPackage.startsWith(root + ".")) {
            return v;
         }
      }
      return null;
   }
}
