/*
 * Holds the settings every table shares: the step in seconds, the directory holding the table
 * files, the rrd executor and the file extension. Table uses the step for table creation, fetch
 * resolution and point intervals. All values are set once in the constructor and only read
 * afterwards.
 */
package com.vmware.hms.statistics.database;

import com.vmware.hms.statistics.database.rrd.RrdTool;

import java.io.File;
import java.nio.file.Path;

/**
 * This class is holding configuration of database layer.
 */
public class DatabaseConfig {

   private int step;
   private Path databasePath;
   private RrdTool rrd;
   private String rrdTableExtension;

   public DatabaseConfig(int step, String databasePath, RrdTool rrd, String rrdTableExtension) {
      this.step = step;
      // The string is turned into a Path without checking that the directory exists; Table
      // resolves file names against it and lists it to find contexts.
      this.databasePath =  new File(databasePath).toPath();
      this.rrd  = rrd;
      this.rrdTableExtension = rrdTableExtension;
   }

   /**
    * Path of existing directory with rrd database files.
    * @return  path of existing directory with rrd database files.
    */
   public Path getDatabasePath() {
      return this.databasePath;
   }

   /**
    * How often values are collected and rrd database updated.
    * @return  time frame in seconds.
    */
   public int getStep() {
      return step;
   }

   /**
    * This interface is implemented by current RrdTool to allow change of implementation or RrdTool version.
    *
    * @return rrd
    */
   public RrdTool getRrd() {
      return rrd;
   }

   /**
    * Extension of the rrd database files.
    *
    * @return  extension for database files.
    */
   public String getRrdTableExtension() {
      return rrdTableExtension;
   }
}
