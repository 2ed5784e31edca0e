/* Stand-in for the helper library's unchecked carrier of a checked exception (the cause), so it can
 * pass through code that does not declare it; fault unpacking looks through it. */
package com.vmware.jvsl.util;

public class ExceptionAdapter extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ExceptionAdapter(Throwable cause) {
      super(cause);
   }

   public ExceptionAdapter(String message, Throwable cause) {
      super(message, cause);
   }
}
