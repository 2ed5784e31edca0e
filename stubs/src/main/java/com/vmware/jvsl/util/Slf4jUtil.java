/* Stand-in for the helper library's logging helpers over slf4j with log4j2 underneath: log at a
 * level chosen at run time, read and change a logger's level, drop a console appender, and publish
 * named parameters (name, version...) that the log configuration reads as ${sys:name}. */
package com.vmware.jvsl.util;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.event.Level;

public final class Slf4jUtil {

   private Slf4jUtil() {
   }

   public static void putParameter(String name, String value) {
      if (value == null) {
         System.clearProperty(name);
      } else {
         System.setProperty(name, value);
      }
   }

   public static void log(Logger log, Level level, String message) {
      log(log, level, message, null);
   }

   public static void log(Logger log, Level level, String message, Throwable t) {
      switch (level) {
      case ERROR:
         log.error(message, t);
         break;
      case WARN:
         log.warn(message, t);
         break;
      case INFO:
         log.info(message, t);
         break;
      case DEBUG:
         log.debug(message, t);
         break;
      default:
         log.trace(message, t);
         break;
      }
   }

   /** The effective level of the category's logger, or "" when it cannot be read. */
   public static String getLevel(String category) {
      try {
         final org.apache.logging.log4j.Level level = LogManager.getLogger(category).getLevel();
         return level == null ? "" : level.name();
      } catch (RuntimeException e) {
         return "";
      }
   }

   public static void setLevel(Logger logger, Level level) {
      Configurator.setLevel(logger.getName(), org.apache.logging.log4j.Level.valueOf(level.name()));
   }

   /** Removes the named appender from every logger of the current log4j2 configuration. */
   public static void removeStdoutAppender(String appenderName) {
      final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      final Configuration config = ctx.getConfiguration();
      for (Map.Entry<String, LoggerConfig> e : config.getLoggers().entrySet()) {
         e.getValue().removeAppender(appenderName);
      }
      config.getRootLogger().removeAppender(appenderName);
      final Appender appender = config.getAppenders().get(appenderName);
      if (appender != null) {
         appender.stop();
      }
      ctx.updateLoggers();
   }
}
