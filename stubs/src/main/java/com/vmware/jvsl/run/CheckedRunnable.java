/* Stand-in for the helper library's checked-exception adapter: runs a body that may throw checked
 * exceptions, passing them on unchecked (RuntimeExceptions as they are, others wrapped). */
package com.vmware.jvsl.run;

public abstract class CheckedRunnable {

   public abstract void run() throws Exception;

   public static void withoutChecked(CheckedRunnable runnable) {
      try {
         runnable.run();
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
