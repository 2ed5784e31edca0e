/*
 * Sets up a table that stores one averaged gauge value per step for each context, in a file named
 * after this class plus the context. Table calls these builders when it creates, reads and writes
 * the file.
 */
package com.vmware.hms.statistics.database.table;

import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.rrd.command.Command;
import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;

/**
 * Representation of rrd database table to stores RpoViolations stats.
 */
public class RpoViolations extends Table {

   public RpoViolations(DatabaseConfig config) {
      super(config);
   }

   @Override
   public CreateCommand.Builder getCreate(String context) {
      // The data source accepts any value and becomes unknown when updates are more than 600
      // seconds apart. The archives trade detail for span: 0.5:12:8760 stores one average per 12
      // steps across 8760 rows, and a row counts as known when at least half its steps are known.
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
      // Fetches always read averaged data; Table adds the range and resolution.
      return new FetchCommand.Builder(getDatabaseFile(context), Command.ConsolidateFunction.AVERAGE);
   }

   @Override
   public UpdateCommand.Builder getUpdate(String context) {
      return new UpdateCommand.Builder(getDatabaseFile(context));
   }
}
