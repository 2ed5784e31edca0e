/*
 * Builds the rrd commands for a table that keeps one gauge value called count per context, stored
 * in a file whose name starts with this class name. Creation, reads and writes all go through
 * Table.
 */
package com.vmware.hms.statistics.database.table;

import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.rrd.command.Command;
import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;

/**
 * Representation of rrd database table to stores TargetSites stats.
 */
public class TargetSites extends Table {

   public TargetSites(DatabaseConfig config) {
      super(config);
   }

   @Override
   public CreateCommand.Builder getCreate(String context) {
      // With --no-overwrite, rrdtool refuses to replace an existing file. The 0.5:1:105120 archive
      // keeps every step for 105120 rows, while 0.5:864:206 keeps one average per 864 steps for
      // 206 rows.
      return new CreateCommand.Builder(getDatabaseFile(context))
         .noOverwrite(true)
         .addDs("count", Command.DataSourceType.GAUGE, "600:U:U")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:1:105120")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:2:52560")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:3:35040")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:6:17520")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:12:8760")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:24:4380")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:48:2190")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:96:1095")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:192:548")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:288:365")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:576:411")
         .addRra(Command.ConsolidateFunction.AVERAGE, "0.5:864:206");
   }

   @Override
   public FetchCommand.Builder getFetch(String context) {
      // Only the AVERAGE function is requested, matching the archives defined above; Table.fetch
      // fills in the start, end and resolution.
      return new FetchCommand.Builder(getDatabaseFile(context), Command.ConsolidateFunction.AVERAGE);
   }

   @Override
   public UpdateCommand.Builder getUpdate(String context) {
      return new UpdateCommand.Builder(getDatabaseFile(context));
   }
}
