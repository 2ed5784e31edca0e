/*
 * Holds the process-wide VmodlContext that HmsPluginAdaptor installs. The getters throw
 * IllegalStateException until a context is set, and setVmodlContext rejects null.
 */
package com.vmware.hms.o11n;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class HmsPluginVmodlContext {

   /**
    * Static, so one context serves the whole class; the synchronized accessors lock on the class.
    */
   protected static VmodlContext _context;

   /**
    * Return the current {@link VmodlContext}.
    *
    * @return {@link VmodlContext}
    */
   public synchronized static VmodlContext getContext() {
      if (_context == null) {
         throw new IllegalStateException("Unable to get VmodlContext. HmsPluginVmodlContext not set.");
      }

      return _context;
   }

   /**
    * Set the {@link VmodlContext} to be used.
    *
    * @param context
    * {@link VmodlContext}
    */
   public synchronized static void setVmodlContext(final VmodlContext context) {
      if (context == null) {
         throw new IllegalArgumentException("VmodlContext can't be null");
      }

      _context = context;
   }

   /**
    * Resolves the VMODL type for a binding class through the context's type map, and throws
    * IllegalStateException if no context has been set.
    */
   public static VmodlType getVmodlType(final Class<?> clazz) {
      return getContext().getVmodlTypeMap().getVmodlType(clazz);
   }
}
