/* Stand-in for the remote-call runtime's type system: the known API versions. */
package com.vmware.vim.vmomi.core.types;

import java.util.List;

public interface VmodlVersionMap {
   VmodlVersion getVersion(Class<?> versionClass);

   VmodlVersion findVersion(String namespace, String versionId);

   VmodlVersion findVersion(String namespace, String versionId, boolean includeInternal);

   List<VmodlVersion> getVersions(String namespace);

   final class Factory {
      private Factory() {
      }

      public static VmodlVersionMap getVmodlVersionMap() {
         return VmodlContext.getContext().getVmodlVersionMap();
      }
   }
}
