/*
 * Defines the round-robin database that stores a per-VM count, built the same way as the
 * transferred-bytes table. Each builder targets the file from getDatabaseFile, and the create step
 * will not overwrite an existing file. The single source is a GAUGE, so each update is stored as
 * the given value rather than as a rate. Fetches read the averaged archives.
 */
package com.vmware.hms.statistics.database.table;

import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.rrd.command.Command;
import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;

public class VrServers extends Table {
    public VrServers(DatabaseConfig config) {
        super(config);
    }

    @Override
    public CreateCommand.Builder getCreate(String vmInstanceUuid) {
        return new CreateCommand.Builder(getDatabaseFile(vmInstanceUuid))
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
    public FetchCommand.Builder getFetch(String vmInstanceUuid) {
        return new FetchCommand.Builder(getDatabaseFile(vmInstanceUuid), Command.ConsolidateFunction.AVERAGE);
    }

    @Override
    public UpdateCommand.Builder getUpdate(String vmInstanceUuid) {
        return new UpdateCommand.Builder(getDatabaseFile(vmInstanceUuid));
    }
}
