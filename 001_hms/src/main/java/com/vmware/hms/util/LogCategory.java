/*
 * Holds the string constants used as category names, arranged as a dot-separated tree rooted at
 * "hms"; the nested Usr class repeats part of that tree under "hms.usr".
 */
package com.vmware.hms.util;

public final class LogCategory {
   public static final String HMS = "hms";
   public static final String HMS_JOB = "hms.job";
   public static final String HMS_JOB_MONITOR = "hms.job.monitor";
   public static final String HMS_NET = "hms.net";
   public static final String HMS_NET_HBR = "hms.net.hbr";
   public static final String HMS_DB = "hms.db";
   public static final String HMS_JMS = "hms.jms";
   public static final String HMS_SECURITY = "hms.security";
   public static final String HMS_SECURITY_AUTHENTICATION = "hms.security.authentication";
   public static final String HMS_SECURITY_AUTHORIZATION = "hms.security.authorization";
   /**
    * The value sits under hms.security.authorization, one level deeper than
    * HMS_SECURITY_AUTHORIZATION, not directly under hms.security.
    */
   public static final String HMS_SECURITY_METHODCALL = "hms.security.authorization.methodcall";
   public static final String HMS_REPLICATION = "hms.replication";
   public static final String HMS_REPLICA = "hms.replica";
   public static final String HMS_RECOVERY = "hms.recovery";
   public static final String HMS_REMOTE = "hms.remote";
   public static final String HMS_REMOTE_HBR = "hms.remote.hbr";
   public static final String HMS_REMOTE_HMS = "hms.remote.hms";
   public static final String HMS_I18N = "hms.i18n";
   public static final String HMS_MONITOR = "hms.monitor";
   public static final String HMS_MONITOR_VM = "hms.monitor.vm";
   public static final String HMS_MONITOR_HOST = "hms.monitor.host";
   public static final String HMS_CONFIGURATION = "hms.configuration";
   public static final String HMS_MONITOR_HBR = "hms.monitor.hbr";
   /**
    * The value has no dot between datastore and mapper, so it is a direct child of hms.
    */
   public static final String HMS_DATASTORE_MAPPER = "hms.datastoremapper";
   public static final String HMS_UPDATES = "hms.updates";
   public static final String HMS_ISSUE = "hms.issue";
   public static final String HMS_UTIL = "hms.util";
   public static final String HMS_SERVER = "hms.server";
   public static final String HMS_ADAPTERSERVER = "hms.adapterserver";

   /**
    * These reuse outer names such as HMS_JOB with different values, so LogCategory.HMS_JOB and
    * LogCategory.Usr.HMS_JOB are told apart only by their qualifier; USR is the root of this
    * subtree.
    */
   public static final class Usr {
      public static final String USR = "hms.usr";
      public static final String HMS_JOB = "hms.usr.job";
      public static final String HMS_JOB_MONITOR = "hms.usr.job.monitor";
      public static final String HMS_NET = "hms.usr.net";
      public static final String HMS_DB = "hms.usr.db";
      public static final String HMS_JMS = "hms.usr.jms";
      public static final String HMS_SECURITY = "hms.usr.security";
   }
}
