/*
 * Manages one rrd file per context for a statistics table. The file path is built from the
 * database directory, the concrete class name, the context and the extension, and each operation
 * becomes a command run by the configured rrd tool. update creates a missing file before writing,
 * and fetch converts millisecond ranges to seconds and picks a coarser resolution for longer
 * ranges. Read failures are logged and turned into null or empty results rather than thrown.
 * Subclasses only supply the create, fetch and update builders.
 */
package com.vmware.hms.statistics.database.table;

import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.rrd.command.CreateCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchCommand;
import com.vmware.hms.statistics.database.rrd.command.FetchLastUpdateCommand;
import com.vmware.hms.statistics.database.rrd.command.UpdateCommand;
import com.vmware.vim.binding.hms.HistoricalData;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is wrapper of rrd database file.
 */
public abstract class Table {

   /**
    * Context string used in file names, e.g. Replications with context Vc maps to a file named
    * ReplicationsVc plus the extension.
    */
   public static final String VC = "Vc";

   protected static final Logger log = LoggerFactory.getLogger("hms.statistics");

   /**
    * 86400 seconds; getResolution compares ranges against multiples of it.
    */
   protected static final long SECONDS_IN_A_DAY = 24 * 60 * 60;

   protected DatabaseConfig config;

   private final String fileName;

   public Table(DatabaseConfig config) {
      this.config = config;
      // Uses the runtime subclass name, so renaming a subclass changes which files it reads and
      // writes.
      this.fileName = this.getClass().getSimpleName();
   }

   /**
    * This methods get list of table context like VC for Replica table
    *
    * @return list of avalive contexts
    */
   public List<String> listContexts() {
      File path = config.getDatabasePath().toFile();
      File[] files = path.listFiles(new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            // Any file whose name starts with the class name is taken, whatever its extension.
            return name.startsWith(fileName);
         }
      });

      List<String> result = new ArrayList<>();
      // listFiles returns null when the directory is missing or unreadable, which gives an empty
      // list here.
      if (files != null) {
         for (File file : files) {
            // Strips the class name and the extension; e.g. with extension .rrd, the file
            // ReplicationsVc.rrd yields Vc.
            result.add(file.getName().replace(fileName, "").replace(config.getRrdTableExtension(), ""));
         }

         return result;
      }

      return result;
   }

   /**
    * Returns a {@link HistoricalData} object containing the latest data for the corresponding table.
    * Its value is the latest data point and its start and end are the timestamp of that data point.
    *
    * @param context
    *           Contexts for table like VC.
    *
    * @return Historical data
    */
   public HistoricalData getLastUpdate(String context) {
      // a table not written yet has no last update (update creates it)
      if (!exists(context)) {
         return null;
      }
      try {
         SortedMap<Long, Double> data = config.getRrd().lastUpdate(new FetchLastUpdateCommand.Builder(getDatabaseFile(context)).build());
         if (data.isEmpty()) {
            return null;
         } else {
            // The map is sorted, so this is the earliest timestamp reported. The value is
            // truncated by longValue rather than rounded, and the single time is used as both
            // start and end.
            Long time = secondsToMillies(data.keySet().iterator().next());
            Long value = data.get(data.firstKey()).longValue();
            return new HistoricalData(value, time, time);
         }
      } catch (IOException exception) {
         log.error("Unable to read from rrd table.", exception);
         return null;
      }
   }

   /**
    * Prepares specific builder for creating command that might be used for creating this table.
    *
    * @param context
    *           Contexts for table like VC.
    * @return prepared builder
    */
   public abstract CreateCommand.Builder getCreate(String context);

   /**
    * Prepares specific builder for fetch command that might be used for reading this table.
    *
    * @param context
    *           Contexts for table like VC.
    * @return prepared builder
    */
   public abstract FetchCommand.Builder getFetch(String context);

   /**
    * Prepares specific builder for update command that might be used for updating this table.
    *
    * @param context
    *           Contexts for table like VC.
    * @return prepared builder
    */
   public abstract UpdateCommand.Builder getUpdate(String context);

   /**
    * Returns a {@link LinkedHashSet} object containing the fetched data for the time range specified.
    * Data points without a value are skipped.
    *
    * @param context
    *           Contexts for table like VC.
    * @param startTime
    *           in milliseconds.
    * @param endTime
    *           in milliseconds.
    *
    * @return Historical data set
    */
   public LinkedHashSet<HistoricalData> fetch(String context, long startTime, long endTime) {
      // Integer division drops the milliseconds, e.g. 1473430200999 becomes 1473430200.
      startTime = milliesToSeconds(startTime);
      endTime = milliesToSeconds(endTime);
      long resolution = getResolution(startTime, endTime);
      FetchCommand command = getFetch(context).resolution(resolution).start(startTime).end(endTime).build();
      LinkedHashSet<HistoricalData> result = new LinkedHashSet<>();

      SortedMap<Long, Double> queryResult = null;
      try {
         queryResult = config.getRrd().fetch(command);
      } catch (IOException exception) {
         log.error("Unable to read from rrd table.", exception);
         return result;
      }
      // Keys arrive in ascending order from the sorted map, and the LinkedHashSet keeps that order
      // in the result.
      for (Long key : queryResult.keySet()) {
         if (queryResult.get(key) != null) {
            // Each point is reported as an interval that ends at its timestamp and is one
            // fetch resolution long; e.g. key 1473430800 with resolution 300 gives 1473430500000 to
            // 1473430800000 ms.
            long startTimeInMillies = secondsToMillies(key - resolution);
            long endTimeInMillies = secondsToMillies(key);
            long value = processResultData(queryResult.get(key), resolution);
            result.add(new HistoricalData(value, startTimeInMillies, endTimeInMillies));
         }
      }
      return result;
   }

   /**
    * Update database table with given value for current time.
    *
    * @param context
    *           Contexts for table like VC.
    * @param value
    *           Value to be placed to table.
    */
   public void update(String context, long value) {
      update(context, value, nowInSeconds());
   }

   /**
    * Update database table with given value for given timestamp.
    * The table is created first if it does not exist.
    *
    * @param context
    *           Contexts for table like VC.
    * @param value
    *           Value to be placed to table.
    * @param timestamp
    *           in seconds
    */
   public void update(String context, long value, long timestamp) {
      // Creation uses the configured step; if it fails, the value is dropped and nothing is
      // written.
      if (!exists(context)) {
         CreateCommand create = getCreate(context).step(config.getStep()).build();
         try {
            config.getRrd().create(create);
         } catch (IOException e) {
            log.error("Can not create table.", e);
            return;
         }
      }

      UpdateCommand update = getUpdate(context).add(timestamp, value).build();
      try {
         config.getRrd().update(update);
      } catch (IOException e) {
         // Write failures are only logged, so callers never learn that the value was lost.
         log.error("Can not update table.", e);
      }
   }

   public void delete(String context) {
      if (exists(context)) {
         // Only the file is removed; a later update for the same context creates it again.
         File file = new File(getDatabaseFile(context));
         file.delete();
      } else {
         log.warn("No database file is found at " + getDatabaseFile(context));
      }
   }

   /**
    * Converts a fetched value to a rounded long value.
    *
    * @param data
    *           fetched value, may be null.
    * @param resolution
    *           resolution of the fetched data in seconds.
    * @return rounded value, or 0 when there is no value.
    */
   protected long processResultData(Double data, long resolution) {
      // Math.round rounds half up, e.g. 2.5 gives 3 and 2.2 gives 2.
      if (data != null)
         return Math.round(data);
      else
         return 0;
   }

   /**
    * Chooses the fetch resolution as a multiple of the step, growing with the requested time range so that the
    * consolidated rrd archives are used for longer ranges.
    *
    * @param startTime
    *           in seconds.
    * @param endTime
    *           in seconds.
    * @return resolution in seconds
    */
   protected long getResolution(long startTime, long endTime) {
      // Each band covers a longer span and a larger multiple of the step. For example, a 10-day
      // range (864000 s) is at least 8 days but under 12, so the resolution is 3 steps. Ranges of
      // 768 days or more get 384 steps.
      long difference = endTime - startTime;
      if (difference < 4 * SECONDS_IN_A_DAY) { // up to 4 days
         return config.getStep();
      } else if (difference < 8 * SECONDS_IN_A_DAY) { // up to 8 days
         return config.getStep() * 2;
      } else if (difference < 12 * SECONDS_IN_A_DAY) { // up to 12 days
         return config.getStep() * 3;
      } else if (difference < 24 * SECONDS_IN_A_DAY) { // up to 24 days
         return config.getStep() * 6;
      } else if (difference < 48 * SECONDS_IN_A_DAY) { // up to 48 days
         return config.getStep() * 12;
      } else if (difference < 96 * SECONDS_IN_A_DAY) { // up to 96 days
         return config.getStep() * 24;
      } else if (difference < 192 * SECONDS_IN_A_DAY) { // up to 192 days
         return config.getStep() * 48;
      } else if (difference < 384 * SECONDS_IN_A_DAY) { // up to 384 days
         return config.getStep() * 96;
      } else if (difference < 768 * SECONDS_IN_A_DAY) { // up to 768 days
         return config.getStep() * 192;
      } else {
         return config.getStep() * 384;
      }
   }

   /**
    * This method checks if the database file exists.
    *
    * @param context
    *           Contexts for table like VC.
    * @return true if the database file exists.
    */
   public boolean exists(String context) {
      return new File(getDatabaseFile(context)).exists();
   }

   /**
    * Build database file name.
    *
    * @param context
    *           Contexts for table like VC.
    * @return path of the database file.
    */
   protected String getDatabaseFile(String context) {
      // Path.resolve places the name inside the configured directory, e.g. the directory path plus
      // ReplicationsVc.rrd for extension .rrd.
      return config.getDatabasePath().resolve(fileName + context + config.getRrdTableExtension()).toString();
   }

   /**
    * Current time in seconds.
    *
    * @return current time in seconds eg. 1472831102
    */
   protected long nowInSeconds() {
      // Truncated to whole seconds, the unit the rrd timestamps use here.
      return milliesToSeconds(new Date().getTime());
   }

   protected long milliesToSeconds(long milliseconds) {
      return milliseconds / 1000;
   }

   protected long secondsToMillies(long seconds) {
      return seconds * 1000;
   }
}
