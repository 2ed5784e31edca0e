/*
 * Defines the common contract for rrd command objects: build() returns the arguments that follow
 * the executable name, starting with the subcommand, and the enums supply the keywords written
 * into data source and archive definitions.
 */
package com.vmware.hms.statistics.database.rrd.command;

/**
 * Base interface that prepare command to execute
 */
public interface Command {

   String[] build();

   /**
    * Constant names are appended verbatim into "DS:" and "RRA:" strings, so they must match
    * rrdtool's keywords.
    */
   enum DataSourceType {
      /**
       * represents a measured value which can go up and down
       */
      GAUGE,
      /**
       * represents a continuously incrementing counter
       */
      COUNTER,
      /**
       * represents a DERIVE data source
       */
      DERIVE,
      /**
       * represents a ABSOLUTE data source
       */
      ABSOLUTE
   }

   enum ConsolidateFunction {
      /**
       * calculate an average over a number of data source values
       */
      AVERAGE,
      /**
       * choose the smallest data source value over a number of data source values
       */
      MIN,
      /**
       * choose the largest data source value over a number of data source values
       */
      MAX,
      /**
       * takes the last value of the data source values
       */
      LAST
   }

}
