/*
 * Holds two process-wide VmodlContext instances, each settable once, and chooses between them for
 * a given class. The setters use double-checked locking on the class over volatile fields, so a
 * second set from any thread throws IllegalStateException. Lookup tries the main context's type
 * map and falls back to the SDRS context.
 */
package com.vmware.hms.util.vmodl;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * singleton VmodlContext wrapper for HMS-SDRS and HMS-VMODL
 */
public class HmsVmodlContext {
   private static Logger LOG = LoggerFactory.getLogger(HmsVmodlContext.class);

   private static volatile VmodlContext hmsVmodlContext;
   private static volatile VmodlContext hmsSdrsVmodlContext;

   /**
    * The unlocked check is a fast rejection. The check repeated inside the lock stops two racing
    * threads from both setting the field. Passing null leaves the field unset, so a later call can
    * still set it.
    */
   public static void setHmsVmodlContext(final VmodlContext vmodlContext) {
      if (hmsVmodlContext != null) {
         throw new IllegalStateException("already set");
      }
      synchronized (HmsVmodlContext.class) {
         if (hmsVmodlContext != null) {
            throw new IllegalStateException("already set");
         }
         hmsVmodlContext = vmodlContext;
         LOG.info("setHmsVmodlContext: " + vmodlContext);
      }
   }

   public static void setHmsSdrsVmodlContext(final VmodlContext vmodlContext) {
      if (hmsSdrsVmodlContext != null) {
         throw new IllegalStateException("already set");
      }
      synchronized (HmsVmodlContext.class) {
         if (hmsSdrsVmodlContext != null) {
            throw new IllegalStateException("already set");
         }
         hmsSdrsVmodlContext = vmodlContext;
         LOG.info("hmsSdrsVmodlContext: " + vmodlContext);
      }
   }

   /**
    * Returns the main context when its type map knows clazz, otherwise the SDRS context, without
    * checking that context. setHmsVmodlContext must have run first.
    */
   public static VmodlContext getVmodlContextByClass(Class<?> clazz) {
      VmodlType t = hmsVmodlContext.getVmodlTypeMap().getVmodlType(clazz);
      if (t != null) {
         return hmsVmodlContext;
      }
      return hmsSdrsVmodlContext;
   }
}
