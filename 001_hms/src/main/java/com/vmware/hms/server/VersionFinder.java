/*
 * Looks up the VMODL version mapped to a class in one fixed context and returns it paired with
 * that context.
 */
package com.vmware.hms.server;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class VersionFinder {
   private final VmodlContext hmsVmodlContext;

   public static class Result {
      final VmodlVersion vmodlVersion;
      final VmodlContext vmodlContext;
      public Result(VmodlVersion vmodlVersion, VmodlContext vmodlContext) {
         this.vmodlVersion = vmodlVersion;
         this.vmodlContext = vmodlContext;
      }
      public VmodlVersion getVmodlVersion() {
         return vmodlVersion;
      }
      public VmodlContext getVmodlContext() {
         return vmodlContext;
      }
   }

   public VersionFinder(VmodlContext hmsVmodlContext) {
      this.hmsVmodlContext = hmsVmodlContext;
   }

   public Result findVersion(Class clazz) {
      // Returns null when the context's version map has no entry for the class, so callers must
      // check for null before using the Result.
      VmodlVersion result = hmsVmodlContext.getVmodlVersionMap().getVersion(clazz);
      if (result != null) {
         return new Result(result, hmsVmodlContext);
      }
      return null;
   }
}
