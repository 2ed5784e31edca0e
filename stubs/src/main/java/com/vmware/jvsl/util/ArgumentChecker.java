/* Stand-in for the helper library's argument checker: collects the failures of several checks and
 * reports them together as one IllegalArgumentException (optionally logging them first). */
package com.vmware.jvsl.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class ArgumentChecker {

   private final List<String> failures = new ArrayList<>();

   /** Records message when condition is false. */
   public ArgumentChecker addCheck(boolean condition, String message) {
      if (!condition) {
         failures.add(message);
      }
      return this;
   }

   /** Records "<name> cannot be null" when value is null. */
   public ArgumentChecker addCheckNotNull(Object value, String name) {
      return addCheck(value != null, name + " cannot be null");
   }

   private String message() {
      return "Invalid argument(s): " + String.join("; ", failures);
   }

   /** Throws IllegalArgumentException naming every failed check, if any failed. */
   public void checkAndThrow() {
      if (!failures.isEmpty()) {
         throw new IllegalArgumentException(message());
      }
   }

   /** Logs the failed checks at the given level, if any failed; returns whether all passed. */
   public boolean checkAndLog(Logger log, Level level) {
      if (failures.isEmpty()) {
         return true;
      }
      Slf4jUtil.log(log, level, message());
      return false;
   }

   /** Logs the failed checks as an error and throws, if any failed. */
   public void checkLogErrorAndThrow(Logger log) {
      if (!failures.isEmpty()) {
         final IllegalArgumentException e = new IllegalArgumentException(message());
         log.error(e.getMessage(), e);
         throw e;
      }
   }
}
