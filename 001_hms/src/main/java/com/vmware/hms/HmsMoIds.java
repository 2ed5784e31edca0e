/*
 * Maps the fixed managed object ID strings of the HMS service to their binding interface classes.
 * The string constants are the single source for these IDs, and getHmsMoClass turns an incoming ID
 * back into its class. An unknown ID maps to null, which is also how callers tell whether a string
 * is an HMS MO ID at all. The class has no state and cannot be instantiated.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.ChangeManager;
import com.vmware.vim.binding.hms.DatastoreMapper;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.EventLogManager;
import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.TaskManager;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hmsdrs.ReplicaMoveManager;

/**
 * A list of Managed Object IDs for HMS
 */
public final class HmsMoIds {

   /**
    * ManagedObject ID for HMS {@link ServiceInstance}.
    */
   public static final String SERVICE_INSTANCE = "service-instance";

   /**
    * ManagedObject ID for HMS {@link SiteManager}.
    */
   public static final String SITE_MANAGER = "site-manager";

   /**
    * ManagedObject ID for HMS {@link ReplicationManager}.
    */
   public static final String REPLICATION_MANAGER = "replication-manager";

   /**
    * ManagedObject ID for HMS {@link ReplicaManager}.
    */
   public static final String REPLICA_MANAGER = "replica-manager";

   /**
    * ManagedObject ID for HMS {@link RecoveryManager}.
    */
   public static final String RECOVERY_MANAGER = "recovery-manager";

   /**
    * ManagedObject ID for HMS {@link SessionManager}.
    */
   public static final String SESSION_MANAGER = "session-manager";

   /**
    * ManagedObject ID for HMS {@link ChangeManager}.
    */
   public static final String CHANGE_MANAGER = "change-manager";

   /**
    * ManagedObject ID for HMS {@link DatastoreMapper}.
    */
   public static final String DATASTORE_MAPPER = "datastore-mapper";

   /**
    * ManagedObject ID for HMS {@link DiagnosticsManager}.
    */
   public static final String DIAGNOSTICS_MANAGER = "diagnostics-manager";

   /**
    * ManagedObject ID for HMS {@link EventLogManager}.
    */
   public static final String EVENT_LOG_MANAGER = "eventlog-manager";

   /**
    * ManagedObject ID for HMS {@link StatisticsManager}.
    */
   public static final String STATISTICS_MANAGER = "statistics-manager";

   /**
    * ManagedObject ID for the HMS-SDRS service instance.
    */
   public static final String SDRS_SERVICE_INSTANCE = "sdrs-service-instance";

   /**
    * ManagedObject ID for the HMS-SDRS session manager.
    */
   public static final String SDRS_SESSION_MANAGER = "sdrs-session-manager";

   /**
    * ManagedObject ID for HMS-SDRS {@link ReplicaMoveManager}.
    */
   public static final String REPLICA_MOVE_MANAGER = "replica-move-manager";

   /**
    * ManagedObject ID for HMS {@link TaskManager}.
    */
   public static final String TASK_MANAGER = "task-manager";

   /**
    * Private so the class stays a constant holder with no instances.
    */
   private HmsMoIds() {
   }

   /**
    * Validate the value is in fact HMS MO ID
    *
    * @param hmsMoId
    *           MO ID candidate
    * @return HMS MOClass for this Id or {@literal null} if this ID isn't a
    *         valid HMS MO ID.
    */
   @SuppressWarnings("null")
   public static Class<?> getHmsMoClass(String hmsMoId) {
      // Stays null unless one branch below matches, so null is the answer for any unmatched
      // string.
      Class<?> moClass = null;
      // Each test calls equals on the constant, never on the argument, so a null hmsMoId matches
      // nothing and returns null instead of throwing.
      if (HmsMoIds.SERVICE_INSTANCE.equals(hmsMoId)) {
         moClass = ServiceInstance.class;
      } else if (HmsMoIds.SITE_MANAGER.equals(hmsMoId)) {
         moClass = SiteManager.class;
      } else if (HmsMoIds.REPLICATION_MANAGER.equals(hmsMoId)) {
         moClass = ReplicationManager.class;
      } else if (HmsMoIds.REPLICA_MANAGER.equals(hmsMoId)) {
         moClass = ReplicaManager.class;
      } else if (HmsMoIds.RECOVERY_MANAGER.equals(hmsMoId)) {
         moClass = RecoveryManager.class;
      } else if (HmsMoIds.SESSION_MANAGER.equals(hmsMoId)) {
         moClass = SessionManager.class;
      } else if (HmsMoIds.CHANGE_MANAGER.equals(hmsMoId)) {
         moClass = ChangeManager.class;
      } else if (HmsMoIds.DATASTORE_MAPPER.equals(hmsMoId)) {
         moClass = DatastoreMapper.class;
      } else if (HmsMoIds.DIAGNOSTICS_MANAGER.equals(hmsMoId)) {
         moClass = DiagnosticsManager.class;
      } else if (HmsMoIds.EVENT_LOG_MANAGER.equals(hmsMoId)) {
         moClass = EventLogManager.class;
      } else if (HmsMoIds.REPLICA_MOVE_MANAGER.equals(hmsMoId)) {
         // Branch order has no effect on the result because every constant holds a distinct
         // string, so at most one branch can match.
         moClass = ReplicaMoveManager.class;
      } else if (HmsMoIds.STATISTICS_MANAGER.equals(hmsMoId)) {
         moClass = StatisticsManager.class;
      } else if (HmsMoIds.TASK_MANAGER.equals(hmsMoId)) {
         moClass = TaskManager.class;
      }
      // Example: "task-manager" returns TaskManager.class. "sdrs-session-manager" matches no
      // branch here and returns null, as does any other string not tested above.
      return moClass;
   }

}
