/*
 * Describes an rrd update call. The Builder collects timestamp and value pairs for one file, and
 * build() copies them so the command renders one "timestamp:value" argument per pair.
 */
package com.vmware.hms.statistics.database.rrd.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * rrdtool update <filename> <timestamp>:<value> [<timestamp>:<value> ...]
 *
 */
public class UpdateCommand implements Command {

   private String database;

   /**
    * Sorted by timestamp, so the arguments always go out in ascending time order; adding the same
    * timestamp twice keeps only the last value.
    */
   private SortedMap<Long, Long> values;

   private UpdateCommand() {
   }

   private UpdateCommand(UpdateCommand copy) {
      this.database = copy.database;
      // Copied so that later add calls on the builder leave this command unchanged.
      this.values = new TreeMap<>(copy.values);
   }

   @Override
   public String[] build() {
      List<String> result = new ArrayList<>();
      result.add("update");
      result.add(database);
      for (Map.Entry<Long, Long> entry : values.entrySet()) {
         // For example add(1473430200, 5) yields "1473430200:5".
         result.add(new StringBuilder().append(entry.getKey()).append(":").append(entry.getValue()).toString());
      }
      return result.toArray(new String[result.size()]);
   }

   public static class Builder {
      private UpdateCommand command = new UpdateCommand();

      public Builder(String database) {
         command.database = database;
         command.values = new TreeMap<>();
      }

      public Builder add(long timestamp, long value) {
         command.values.put(timestamp, value);
         return this;
      }

      public UpdateCommand build() {
         return new UpdateCommand(command);
      }
   }
}
