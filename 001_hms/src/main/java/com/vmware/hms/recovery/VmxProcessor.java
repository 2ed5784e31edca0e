/*
 * Base for processors that rewrite VMX file contents. Subclasses receive the config files path and
 * the full file text and return the new text. The shared helper splits one line into a key and a
 * value. It tries the quoted form first and falls back to the unquoted form. Lines that match
 * neither, such as blank lines or lines starting with "#", yield null.
 */
package com.vmware.hms.recovery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VMX file processor base class
 */
public abstract class VmxProcessor {
   protected static final Logger log = LoggerFactory.getLogger("hms.recovery");

   protected static class VmxKeyValue {
      private String key;
      private String value;

      public VmxKeyValue(String key, String value) {
         super();
         this.key = key;
         this.value = value;
      }
      public String getKey() {
         return key;
      }

      public String getValue() {
         return value;
      }
   }

   /**
    * The key starts with a character other than "#" or whitespace. The value runs from the first
    * quote to the last quote on the line, because the group is greedy. For a = "b" "c" the value
    * is b" "c.
    */
   private final static Pattern nameValueRegex = Pattern
         .compile("^\\s*([^#\\s][^\\s]*)\\s*=\\s*\"(.*)\".*$");

   // Fallback for values written without quote symbols.
   private final static Pattern nameValueRegexNoQuotes = Pattern
         .compile("^\\s*([^#\\s][^\\s]*)\\s*=\\s*([^\"#][^\"#]*).*$");

   /**
    * Parse input line and return key and value
    * @param line
    * @return key and value, or null if the line does not match
    */
   protected VmxKeyValue getVmxKeyValue(String line) {
      Matcher m = nameValueRegex.matcher(line);
      if (m.matches()) {
         return new VmxKeyValue(m.group(1), m.group(2));
      } else {
         m = nameValueRegexNoQuotes.matcher(line);
         if (m.matches()) {
            return new VmxKeyValue(m.group(1), m.group(2));
         }
      }
      return null;
   }

   /**
    * Process VMX config file
    * @param configFilesPath
    * @param configContents
    * @return new string written to vmx file.
    */
   public abstract String process(String configFilesPath,
         String configContents);
}
