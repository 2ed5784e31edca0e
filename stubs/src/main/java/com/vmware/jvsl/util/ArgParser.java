/* Stand-in for the helper library's command line parser: "-name value" pairs (also "-name=value"
 * and "--name"); a name followed by another name or by nothing is a flag with the value "". Words
 * that are no value of a name (a launcher line before the options) are skipped. Names
 * are kept without their dashes. Required names that are missing fail with
 * IllegalArgumentException naming them. */
package com.vmware.jvsl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArgParser {

   private final Map<String, String> args = new LinkedHashMap<>();

   public ArgParser(String[] arguments) {
      this(arguments, null);
   }

   public ArgParser(String[] arguments, String[] requiredArgs) {
      if (arguments != null) {
         for (int i = 0; i < arguments.length; i++) {
            final String a = arguments[i];
            if (a != null && !a.startsWith("-")) {
               // a word before the first name (the program and its launcher, e.g. "sudo -u vrms va-util.sh")
               continue;
            }
            if (a == null || a.length() < 2) {
               throw new IllegalArgumentException("Unexpected argument: " + a);
            }
            String name = a.startsWith("--") ? a.substring(2) : a.substring(1);
            String value = "";
            final int eq = name.indexOf('=');
            if (eq > 0) {
               value = name.substring(eq + 1);
               name = name.substring(0, eq);
            } else if (i + 1 < arguments.length && !isName(arguments[i + 1])) {
               value = arguments[++i];
            }
            args.put(name, value);
         }
      }
      if (requiredArgs != null) {
         final List<String> missing = new ArrayList<>();
         for (String r : requiredArgs) {
            if (!args.containsKey(r)) {
               missing.add(r);
            }
         }
         if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Missing required argument(s): " + String.join(", ", missing));
         }
      }
   }

   /** An argument is a name when it starts with "-" and is not a negative number. */
   private static boolean isName(String a) {
      return a != null && a.length() > 1 && a.startsWith("-") && !Character.isDigit(a.charAt(1));
   }

   /** The value of name, or null when it was not given. */
   public String getArg(String name) {
      return args.get(name);
   }

   /** The value of name, or defaultValue when it was not given. */
   public String getArg(String name, String defaultValue) {
      final String v = args.get(name);
      return v != null ? v : defaultValue;
   }

   /** Every name given, with its value, in the order given. */
   public Map<String, String> getArgs() {
      return Collections.unmodifiableMap(args);
   }
}
