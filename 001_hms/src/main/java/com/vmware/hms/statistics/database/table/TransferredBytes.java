/*
 * Defines the round-robin database that holds one VM's transferred bytes. The create, fetch and
 * update builders all point at the per-VM file from getDatabaseFile, and the create step does not
 * overwrite an existing file. The single data source is a DERIVE, so it stores the per-second rate
 * of a growing byte counter rather than the counter itself. processResultData multiplies a fetched
 * rate by the interval length to get back a byte count.
 */
package com.vmware.hms.statistics.database.table;

import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.rrd.command.Command;
import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;

public class TransferredBytes extends Table {
    public TransferredBytes(DatabaseConfig config) {
        super(config);
    }

    @Override
    public CreateCommand.Builder getCreate(String vmInstanceUuid) {
        return new CreateCommand.Builder(getDatabaseFile(vmInstanceUuid))
                .noOverwrite(true)
                .addDs("bytes", Command.DataSourceType.DERIVE, "600:0:U")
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
    public FetchCommand.Builder getFetch(String vmInstanceUuid) {
        return new FetchCommand.Builder(getDatabaseFile(vmInstanceUuid), Command.ConsolidateFunction.AVERAGE);
    }

    @Override
    public UpdateCommand.Builder getUpdate(String vmInstanceUuid) {
        return new UpdateCommand.Builder(getDatabaseFile(vmInstanceUuid));
    }

    @Override
    public long processResultData(Double value, long interval) {
        // The stored value is a byte rate; multiply by the interval to get bytes. Missing data counts as 0.
        if (value != null) {
            final double byteRate = (double)value;
            // Example: a rate of 2.5 over an interval of 300 gives 750. Math.round turns the
            // double product into the long result.
            return Math.round(byteRate * interval);
        }

        return 0;
    }
}
