/*
 * Runs rrd operations by turning each command object into an argument array, putting the
 * executable name in front and starting it through ShellCommand. For fetch and lastupdate, it
 * parses standard output into a time-sorted map of timestamp to value; create and update discard
 * the output. Text on standard error is only logged, so a failed rrd call reaches the caller as an
 * empty or partial result rather than an exception.
 */
package com.vmware.hms.statistics.database.rrd;

import com.vmware.hms.statistics.database.rrd.command.Command;
import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchLastUpdateCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;
import com.vmware.jvsl.util.ShellCommand;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allow execution of rrdtool commands.
 */
public class RrdConsoleImpl implements RrdTool {

   static final Logger log = LoggerFactory.getLogger("hms.statistics");

   private static final String TOOL_NAME = "rrdtool";

   /**
    * Matches one "seconds: value" line that ends in a newline. The value may contain letters, so
    * "nan" is matched too and later becomes null. A last line without a trailing newline is not
    * matched.
    */
   private static final String FETCH_PATTERN = "([0-9]+): ([a-zA-Z0-9\\.\\+\\-]+)\n";

   @Override
   public SortedMap<Long, Double> fetch(FetchCommand command) throws IOException {
      return parse(execute(addTool(command)));
   }

   @Override
   public SortedMap<Long, Double> lastUpdate(FetchLastUpdateCommand command) throws IOException {
      return parse(execute(addTool(command)));
   }

   @Override
   public void create(CreateCommand command) throws IOException {
      execute(addTool(command));
   }

   @Override
   public void update(UpdateCommand command) throws IOException {
      execute(addTool(command));
   }

   /**
    * Utility parser of rrd tool result.<br/>
    *
    * Example of parsing:
    *
    * <pre> RRDTool output:
    * 1473430200: 2.2000000000e+00
    * 1473430800: 2.2000000000e+00
    * </pre>
    *
    * Outputs a map with structure:
    *
    * <pre>
      * 1473430200 : 2.2
      * 1473430800 : 2.2
      * </pre>
    *
    * Values that can not be parsed as numbers are stored as null.
    *
    * @param data
    *           Output from rrd operation.
    * @return SortedMap where key represent timestamp in seconds and value represents double value.
    */
   private SortedMap<Long, Double> parse(StringBuilder data) {
      SortedMap<Long, Double> result = new TreeMap<>();
      Pattern dataPattern = Pattern.compile(FETCH_PATTERN);
      Matcher m = dataPattern.matcher(data);
      while (m.find()) {
         Long key = Long.parseLong(m.group(1));
         Double value = null;
         try {
            // Double.parseDouble rejects lowercase "nan", so such points are kept with a null
            // value instead of being dropped; a later line with the same timestamp replaces the
            // earlier entry in the TreeMap.
            value = Double.parseDouble(m.group(2));
         } catch (Exception ignored) {
         }
         result.put(key, value);
      }
      return result;
   }

   /**
    * Execution rrd commands.
    *
    * @param cmd
    *           Command in string array formatting.
    * @return Standard output of command.
    * @throws IOException
    *            Fails if read of command output fails.
    */
   private synchronized StringBuilder execute(String[] cmd) throws IOException {
      StringBuilder stdout = new StringBuilder();
      StringBuilder stderr = new StringBuilder();
      ShellCommand.execute(cmd, stdout, stderr);
      if (stderr.length() > 0) {
         log.error(stderr.toString());
      }
      return stdout;
   }

   private String[] addTool(Command command) {
      // Puts the executable name first, e.g. a lastupdate command becomes {"rrdtool",
      // "lastupdate", file}.
      return (String[]) ArrayUtils.addAll(new String[]{TOOL_NAME}, command.build());
   }
}
