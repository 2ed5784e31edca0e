/* Stand-in for the remote-call runtime's equality helper: deep equality that also compares
 * arrays element by element. */
package com.vmware.vim.vmomi.core.util;

import java.util.Objects;

public final class EqualityUtil {
   private EqualityUtil() {
   }

   public static boolean areEqual(Object a, Object b) {
      return Objects.deepEquals(a, b);
   }
}
