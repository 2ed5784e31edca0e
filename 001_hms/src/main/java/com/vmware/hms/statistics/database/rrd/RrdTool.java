package com.vmware.hms.statistics.database.rrd;

import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchLastUpdateCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;

import java.io.IOException;
import java.util.SortedMap;

/**
 * This is interface defines operations which have to be supported by rrd tool.
 */
public interface RrdTool {

   /**
    * Operation get latest data written to storage.
    *
    * @param command
    *           Command for rrd tool.
    * @return Latest value written to storage.
    * @throws IOException
    *            Fails if the exception occurs during execution.
    */
   SortedMap<Long, Double> lastUpdate(FetchLastUpdateCommand command) throws IOException;

   /**
    * Create a new RRD file according to the remaining arguments.
    *
    * @param command
    *           Command for rrd tool.
    * @throws IOException
    *            Fails if the exception occurs during execution.
    */
   void create(CreateCommand command) throws IOException;

   /**
    * Feed new data values into an RRD.
    *
    * @param command
    *           Command for rrd tool.
    * @throws IOException
    *            Fails if the exception occurs during execution.
    */
   void update(UpdateCommand command) throws IOException;

   /**
    * Get data for a certain time period from a RRD.
    *
    * @param command
    *           Command for rrd tool.
    * @return Data for time period specified in param command.
    * @throws IOException
    *            Fails if the exception occurs during execution.
    */
   SortedMap<Long, Double> fetch(FetchCommand command) throws IOException;
}
