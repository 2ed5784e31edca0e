/*
 * Turns the repeated key=value property options given on the command line into a Properties
 * object. No values gives an empty result; an entry without "=" throws IllegalArgumentException.
 */
package com.vmware.hms.configtool;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * HMS configuration utilities
 */
public class HmsConfigUtils {

   /**
    * Get properties specified on the command line
    */
   public static Properties getCmdlineProps(CommandLine commandLine) {
      Properties props = new Properties();
      String[] allProperties = commandLine.getOptionValues(App.PROPERTY.getOpt());
      if ((allProperties == null) || (allProperties.length == 0)) {
         return props;
      }

      for (String currentProperty : allProperties) {
         // The limit of 2 splits only at the first "=", so "a=b=c" gives key a and value "b=c".
         final String[] keyValueTuple = currentProperty.split("=", 2);
         if (keyValueTuple.length != 2) {
            throw new IllegalArgumentException("Invalid property: " + currentProperty);
         }

         props.setProperty(keyValueTuple[0], keyValueTuple[1]);
      }

      return props;
   }

}
