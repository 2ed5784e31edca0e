/*
 * Describes an rrd fetch call. A Builder fixes the file and consolidation function up front, then
 * takes an optional start, end and resolution in seconds. build() copies these into a separate
 * command whose build() yields the argument array.
 */
package com.vmware.hms.statistics.database.rrd.command;

import java.util.ArrayList;
import java.util.List;

/**
 * rrdtool fetch filename CF [--resolution|-r resolution] [--start|-s start] [--end|-e end]
 *
 */
public class FetchCommand implements Command {
   private String database;

   /**
    * A null start, end or resolution leaves the matching option out.
    */
   private Long start;
   private Long end;

   private Long resolution;

   private Command.ConsolidateFunction function;

   private FetchCommand() {
   }

   private FetchCommand(FetchCommand copy) {
      this.database = copy.database;
      this.start = copy.start;
      this.end = copy.end;
      this.resolution = copy.resolution;
      this.function = copy.function;
   }

   @Override
   public String[] build() {
      List<String> result = new ArrayList<>();
      result.add("fetch");
      result.add(database);
      // The function is always written third and must be set, since toString is called on it
      // directly.
      result.add(function.toString());

      if (start != null) {
         result.add("--start");
         result.add(start.toString());
      }
      if (end != null) {
         result.add("--end");
         result.add(end.toString());
      }
      if (resolution != null) {
         result.add("--resolution");
         result.add(resolution.toString());
      }

      // For example {"fetch", file, "AVERAGE", "--start", "1473430200", "--end", "1473516600",
      // "--resolution", "600"}.
      return result.toArray(new String[result.size()]);
   }

   public static class Builder {
      private FetchCommand command = new FetchCommand();

      public Builder(String database, Command.ConsolidateFunction function) {
         command.database = database;
         command.function = function;
      }

      public Builder start(long start) {
         command.start = start;
         return this;
      }

      public Builder end(long end) {
         command.end = end;
         return this;
      }

      public Builder resolution(long resolution) {
         command.resolution = resolution;
         return this;
      }

      public Builder function(Command.ConsolidateFunction function) {
         command.function = function;
         return this;
      }

      public FetchCommand build() {
         // Copies the fields, so the builder may keep changing without affecting this command.
         return new FetchCommand(command);
      }
   }
}
