/* Stand-in for the helper library's program entry wrapper: runs the body; a failure is printed to
 * standard error and the program exits with status 1. */
package com.vmware.jvsl.run;

public abstract class ExceptionHandlerRunnable {

   public abstract void run() throws Exception;

   public static void withExceptionHandler(ExceptionHandlerRunnable runnable) {
      try {
         runnable.run();
      } catch (Exception e) {
         System.err.println("ERROR: " + e);
         e.printStackTrace(System.err);
         System.exit(1);
      }
   }
}
