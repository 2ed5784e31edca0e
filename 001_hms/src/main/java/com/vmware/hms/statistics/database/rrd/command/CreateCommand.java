/*
 * Describes an rrd create call. A Builder collects the target file, an optional start, step and
 * no-overwrite flag, plus data source and archive definitions. build() snapshots them into a
 * command that later builder calls don't change, and that command's build() renders the argument
 * array in a fixed order.
 */
package com.vmware.hms.statistics.database.rrd.command;

import java.util.ArrayList;
import java.util.List;

/**
 * rrdtool create <filename> [--start|-b start time] [--step|-s step] [DS:ds-name:DST:dst arguments] [RRA:CF:cf arguments]
 */
public class CreateCommand implements Command {

   private String database;

   /**
    * A null start or step means the option is left out of the arguments.
    */
   private Long start;

   private Long step;

   private List<String> dataSources;

   private List<String> aggregations;

   private boolean noOverwrite;

   private CreateCommand() {
   }

   private CreateCommand(CreateCommand copy) {
      this.database = copy.database;
      this.start = copy.start;
      this.step = copy.step;
      // The lists are copied so that further builder calls do not change a command that was
      // already built.
      this.dataSources = new ArrayList<>(copy.dataSources);
      this.aggregations = new ArrayList<>(copy.aggregations);
      this.noOverwrite = copy.noOverwrite;
   }

   @Override
   public String[] build() {
      // Arguments come out in this order: subcommand, file, --start, --step, --no-overwrite, then
      // every DS definition, then every RRA definition, each in insertion order; e.g. {"create",
      // file, "--step", "300", "--no-overwrite", "DS:count:GAUGE:600:U:U",
      // "RRA:AVERAGE:0.5:1:105120", ...}.
      List<String> result = new ArrayList<>();
      result.add("create");
      result.add(database);
      if (start != null) {
         result.add("--start");
         result.add(start.toString());
      }
      if (step != null) {
         result.add("--step");
         result.add(step.toString());
      }
      if (noOverwrite) {
         result.add("--no-overwrite");
      }

      for (String ds : dataSources) {
         result.add(ds);
      }
      for (String aggregation : aggregations) {
         result.add(aggregation);
      }
      return result.toArray(new String[result.size()]);
   }

   public static class Builder {
      private CreateCommand command = new CreateCommand();

      /**
       * @param database
       *           file location.
       */
      public Builder(String database) {
         command.database = database;
         // Both lists must be created here because the copy constructor copies them and would fail
         // on null.
         command.dataSources = new ArrayList<>();
         command.aggregations = new ArrayList<>();
      }

      /**
       * @param name
       *           of dataSource.
       * @param dst
       *           of type DataSourceType.
       * @param dstArguments
       *           eg 600:U:U.
       */
      public Builder addDs(String name, Command.DataSourceType dst, String dstArguments) {
         // For example addDs("count", GAUGE, "600:U:U") adds "DS:count:GAUGE:600:U:U".
         command.dataSources.add(new StringBuilder("DS:").append(name).append(":").append(dst).append(":").append(dstArguments).toString());
         return this;
      }

      /**
       * @param function
       *           of type ConsolidateFunction.
       * @param conolidateFunctionArgs
       *           eg 0.5:1:105120.
       */
      public Builder addRra(Command.ConsolidateFunction function, String conolidateFunctionArgs) {
         command.aggregations.add(new StringBuilder("RRA:").append(function).append(":").append(conolidateFunctionArgs).toString());
         return this;
      }

      public Builder start(long value) {
         command.start = value;
         return this;
      }

      public Builder step(long value) {
         command.step = value;
         return this;
      }

      public Builder noOverwrite(boolean value) {
         command.noOverwrite = value;
         return this;
      }

      public CreateCommand build() {
         // Each call returns a new snapshot, so one builder can produce several commands.
         return new CreateCommand(command);
      }
   }
}
