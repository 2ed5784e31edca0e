/*
 * Defines one statistics table whose file holds a single gauge source named count, averaged into
 * twelve archives of growing coarseness. Table builds the file name from this class name plus the
 * context, and runs the create, fetch and update commands these builders return.
 */
package com.vmware.hms.statistics.database.table;

import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.rrd.command.Command;
import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;

/**
 * Representation of rrd database table to stores replications stats.
 */
public class Replications extends Table {

   public Replications(DatabaseConfig config) {
      super(config);
   }

   @Override
   public CreateCommand.Builder getCreate(String context) {
      // In rrdtool terms, 600:U:U is a 600-second heartbeat with no minimum or maximum, and each
      // RRA takes xff:steps:rows. So 0.5:2:52560 averages 2 steps per row over 52560 rows, which
      // is 105120 steps; the first ten archives each cover about 105120 steps. noOverwrite keeps
      // an existing file in place.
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
      return new FetchCommand.Builder(getDatabaseFile(context), Command.ConsolidateFunction.AVERAGE);
   }

   @Override
   public UpdateCommand.Builder getUpdate(String context) {
      return new UpdateCommand.Builder(getDatabaseFile(context));
   }
}
