/*
 * Describes an rrd lastupdate call for one file. The Builder takes only the file path, and build()
 * copies it into a new command whose arguments are {"lastupdate", file}.
 */
package com.vmware.hms.statistics.database.rrd.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Is used to get latest value written to database.
 *
 * rrdtool lastupdate <filename>
 */
public class FetchLastUpdateCommand implements Command {

   /**
    * This is the only argument besides the subcommand; it is passed as given, with no check that
    * the file exists.
    */
   private String database;

   private FetchLastUpdateCommand() {
   }

   private FetchLastUpdateCommand(FetchLastUpdateCommand copy) {
      this.database = copy.database;
   }

   @Override
   public String[] build() {
      List<String> result = new ArrayList<>();
      result.add("lastupdate");
      result.add(database);
      return result.toArray(new String[result.size()]);
   }

   public static class Builder {
      private FetchLastUpdateCommand command = new FetchLastUpdateCommand();

      public Builder(String database) {
         command.database = database;
      }

      public FetchLastUpdateCommand build() {
         return new FetchLastUpdateCommand(command);
      }
   }
}
