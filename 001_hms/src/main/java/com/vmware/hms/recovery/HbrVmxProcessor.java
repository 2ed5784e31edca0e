/*
 * Rewrites the text of a VMX file line by line, dropping or editing selected entries. process
 * parses each line with the inherited getVmxKeyValue and passes parsed lines, wrapped in an
 * HbrProcessContext, through a chain of checks. The first check that claims a line decides whether
 * the line is removed or replaced. uuid.location lines are removed only after
 * setRemoveUuidLocation(true).
 */
package com.vmware.hms.recovery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class HbrVmxProcessor extends VmxProcessor {

   /**
    * Matches blank lines and lines whose first non-space character is '#'. These lines pass
    * through without the unrecognized-line warning.
    */
   private static final Pattern commentLine = Pattern.compile("^\\s*#.*$|^\\s*$");
   private static final Pattern hbrFilterKey = Pattern.compile("^hbr_filter\\..*$");
   private static final Pattern scsiHbrFilterKey = Pattern.compile("^\\s*scsi\\d+:\\d+\\.hbr_filter\\..*$");
   /**
    * matches() must cover the whole key, so only keys that end exactly in '.filters' qualify, such
    * as scsi0:1.filters.
    */
   private static final Pattern scsiFiltersKey = Pattern.compile("^scsi\\d+:\\d+\\.filters");
   private static final Pattern ideHbrFilterKey = Pattern.compile("^\\s*ide\\d+:\\d+\\.hbr_filter\\..*$");
   private static final Pattern ideFiltersKey = Pattern.compile("^ide\\d+:\\d+\\.filters");

   private static final Pattern hbrFilterOnly = Pattern.compile("^\\s*hbr_filter\\s*$");
   /**
    * Applied to the whole line, not to the value. With the first branch, 'scsi0:0.filters =
    * "hbr_filter,vflash"' ends as '"vflash"'. With the second, '"a,hbr_filter,b"' becomes '"a,b"'.
    * With the third, '"a, hbr_filter"' becomes '"a"'.
    */
   private static final Pattern hbrFilterAlso = Pattern.compile(
           "(?<=\")\\s*hbr_filter\\s*,\\s*|\\s*hbr_filter\\s*,|,\\s*hbr_filter\\s*(?=\")");
   /**
    * Does the same removal for a list without quotes. The last branch keeps a trailing comment, so
    * 'ide0:0.filters = a,hbr_filter # x' becomes 'ide0:0.filters = a # x'.
    */
   private static final Pattern hbrFilterAlsoNoQuotes = Pattern.compile(
           "^\\s*hbr_filter\\s*,\\s*|\\s*hbr_filter\\s*,|,\\s*hbr_filter\\s*$|,\\s*hbr_filter(?=\\s*#)");

   private static final Pattern checkPointStateKey = Pattern.compile("^\\s*checkpoint\\.vmState\\s*$");
   private static final Pattern checkPointReadOnlyKey = Pattern.compile("^\\s*checkpoint\\.vmState\\.readOnly\\s*$");
   private static final Pattern snapshotHelperKey = Pattern.compile("^\\s*snapshot\\.helperUID\\s*$");
   private static final Pattern uuidLocationKey = Pattern.compile("^\\s*uuid\\.location\\s*$");

   // XXX is this the right way to do it? What happens when BIOS-UUID are the same for
   // two different source VMs?

   private boolean removeUuidLocation = false;

   public void setRemoveUuidLocation(boolean v) {
      removeUuidLocation = v;
   }

   /**
    * Holds per-line state shared by the checks and process. skipLine means the line is dropped,
    * and newline holds replacement text, which stays null unless a check sets it.
    */
   private static class HbrProcessContext {
      private String line;
      private VmxProcessor.VmxKeyValue keyValue;
      private boolean skipLine;
      private String newline;

      public HbrProcessContext(String line, VmxProcessor.VmxKeyValue keyValue) {
         this.line = line;
         this.keyValue = keyValue;
         this.skipLine = false;
      }

      public String getLine() {
         return line;
      }

      public VmxProcessor.VmxKeyValue getKeyValue() {
         return keyValue;
      }

      public boolean isSkipLine() {
         return skipLine;
      }

      public void skipLine() {
         this.skipLine = true;
      }

      public String getNewline() {
         return newline;
      }

      public void setNewline(String newline) {
         this.newline = newline;
      }
   }

   /**
    * Returns true when it claims the line. hbr_filter keys at top level or under a scsi or ide
    * disk are dropped. A filters value that is only hbr_filter is dropped, and any other filters
    * value is rewritten without that entry. A filters line with no hbr_filter entry returns false
    * and is kept unchanged.
    */
   private boolean removeHbrEntries(HbrProcessContext context) {
      String key = context.getKeyValue().getKey();
      // hbr_filter.*
      if (hbrFilterKey.matcher(key).matches()) {
         context.skipLine();
         return true;
         // scsiNdev:M.hbr_filter.*
      } else if (scsiHbrFilterKey.matcher(key).matches()) {
         context.skipLine();
         return true;
         // ideNdev:M.hbr_filter.*
      } else if (ideHbrFilterKey.matcher(key).matches()) {
         context.skipLine();
         return true;
         // scsiNdev:M.filters = "<SOMETHING><,hbr_filter,|,hbr_filter><,SOMETHING>"
         // just remove hbr_filter
      } else if (scsiFiltersKey.matcher(key).matches() || ideFiltersKey.matcher(key).matches()) {
         String value = context.getKeyValue().getValue();

         // remove the entire line
         if (hbrFilterOnly.matcher(value).matches()) {
            context.skipLine();

            return true;
         }

         // remove hbr_filter from a quoted filter list
         String newline = hbrFilterAlso.matcher(context.getLine()).replaceAll("");
         // Comparing with the original line keeps an untouched line from counting as a change. The
         // unquoted pass runs only when the quoted pass found nothing.
         if (!newline.equals(context.getLine())) {
            context.setNewline(newline);

            return true;
         }

         // remove hbr_filter from an unquoted filter list
         newline = hbrFilterAlsoNoQuotes.matcher(context.getLine()).replaceAll("");
         if (!newline.equals(context.getLine())) {
            context.setNewline(newline);

            return true;
         }
      }

      return false;
   }

   private boolean checkSuspended(HbrProcessContext context) {
      String key = context.getKeyValue().getKey();
      if (checkPointStateKey.matcher(key).matches() || checkPointReadOnlyKey.matcher(key).matches()) {
         context.skipLine();
         return true;
      }

      return false;
   }

   private boolean checkSnapshotHelper(HbrProcessContext context) {
      String key = context.getKeyValue().getKey();
      if (snapshotHelperKey.matcher(key).matches()) {
         context.skipLine();
         return true;
      }

      return false;
   }

   private boolean checkUuidLocation(HbrProcessContext context) {
      String key = context.getKeyValue().getKey();

      if (!removeUuidLocation)
         return false;

      if (uuidLocationKey.matcher(key).matches()) {
         context.skipLine();
         return true;
      }

      return false;
   }

   @Override
   public String process(String oldContent, String vmxFilePath) {
      // readLine strips the line endings, so the output uses '\n' between lines whatever endings
      // the input had.
      StringWriter writer = new StringWriter(oldContent.length());
      BufferedReader reader = new BufferedReader(new StringReader(oldContent));
      int numChanges = 0;
      boolean needNewLine = false;

      try {
         for (String line; (line = reader.readLine()) != null; ) {
            HbrProcessContext context = null;
            VmxKeyValue vmxKeyValue = getVmxKeyValue(line);
            if (vmxKeyValue != null) {
               context = new HbrProcessContext(line, vmxKeyValue);

               // The || chain short-circuits, so at most one check handles a line. numChanges
               // counts removals and replacements alike.
               if (removeHbrEntries(context) || checkSuspended(context) || checkSnapshotHelper(context)
                   || checkUuidLocation(context)) {
                  numChanges++;

                  if (context.isSkipLine()) {
                     log.debug(String.format("Removing line '%1$s' from vmx file '%2$s'.", line, vmxFilePath));
                     continue;
                  } else {
                     log.debug(String.format("Replacing line '%1$s' with '%2$s' in vmx file '%3$s'.", line,
                             context.getNewline(), vmxFilePath));
                     // Only removeHbrEntries sets a replacement, and every other check skips the
                     // line when it returns true. So a claimed line that is kept always has a
                     // non-null newline here.
                     line = context.getNewline();
                  }
               }
            } else {
               // Lines the parser rejects are still written out unchanged.
               if (!commentLine.matcher(line).matches()) {
                  log.warn(String.format("Ignoring unrecognized line '%1$s' in vmx file '%2$s'.", line, vmxFilePath));
               }
            }

            // The separator comes before every line except the first, so the output never ends
            // with a newline.
            if (needNewLine) {
               writer.write('\n');
            } else {
               needNewLine = true;
            }
            writer.write(line);
         }

         reader.close();
      } catch (IOException e) {
         // never thrown
      }
      log.info(String.format("Processed VMX file '%1$s' resulted in %2$d changes.", vmxFilePath, numChanges));

      return writer.toString();
   }
}
