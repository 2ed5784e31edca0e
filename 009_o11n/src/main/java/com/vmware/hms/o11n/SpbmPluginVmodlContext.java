/*
 * Keeps its own static VmodlContext, independent of HmsPluginVmodlContext, under the same rules.
 * setVmodlContext rejects null, and getContext throws IllegalStateException until a context is
 * set.
 */
package com.vmware.hms.o11n;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class SpbmPluginVmodlContext {

   private static VmodlContext _context;

   /**
    * Return the current {@link VmodlContext}.
    *
    * @return {@link VmodlContext}
    */
   public static synchronized VmodlContext getContext() {
      if (_context == null) {
         throw new IllegalStateException("Unable to get VmodlContext. HmsPluginVmodlContext not set.");
      }
      return _context;
   }

   /**
    * Set the {@link VmodlContext} to be used.
    *
    * @param context
    *           {@link VmodlContext}
    */
   public static synchronized void setVmodlContext(final VmodlContext context) {
      if (context == null) {
         throw new IllegalArgumentException("VmodlContext can't be null");
      }

      _context = context;
   }

   /**
    * Type lookups throw IllegalStateException until setVmodlContext has been called here. After
    * that they use this class's context, not the HMS one.
    */
   public static VmodlType getVmodlType(final Class<?> clazz) {
      return getContext().getVmodlTypeMap().getVmodlType(clazz);
   }
}
