/*
 * Wraps a unit of work so that every run is bracketed by the same bookkeeping. Before the subclass
 * go method runs, run tags the log4j thread context with the task id and tells the caller's HMS
 * user session that the operation started. It then times go and records any exception as the
 * task's error state. Afterwards it logs the outcome, writes an audit entry, and undoes the
 * context and session steps. The session and audit context come from the running thread, so those
 * steps only take effect when run executes on a thread that carries them.
 */
package com.vmware.hms.task;

import com.vmware.hms.HmsTask;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.security.authentication.HmsUserSession;
import com.vmware.hms.security.authentication.HmsUserSessionLookup;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.AuditDiagnosticContext;
import com.vmware.jvsl.util.AuditLogger;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.jvsl.util.Slf4jUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * A generic task that runs the {@link #go()} method.
 *
 */
@Configurable
public abstract class TaskRunnable implements Runnable {
   private static final Logger log = LoggerFactory.getLogger("hms.TaskRunnable");

   private static final AuditLogger AUDIT_LOGGER = AuditLogger.getLogger(TaskRunnable.class);

   private static final String OP_ID_LOG_MSG = "'%s' called with operationId='%s'";
   private static final String OP_ID_ERROR_MSG = "Operation id for '%s' is not set";

   /**
    * May be null; every use checks for this, and a null task gives a null task id and the name
    * "unknown".
    */
   protected HmsTask task;
   @Autowired
   private HmsUserSessionLookup hmsUserSessionLookup;

   /**
    * The core method to perform work.
    *
    * @throws Exception if an error occurred
    */
   public abstract void go() throws Exception;

   /**
    * Get a short string that represents this task.
    *
    * @return a task info string
    */
   protected String getTaskInfo() {
      StringBuilder buf = new StringBuilder();
      // A task named copy in subclass com.example.Foo gives: name: "copy"; class: com.example.Foo.
      buf.append("name: \"").append(task != null ? task.getName() : "unknown").append('"');
      buf.append("; class: ").append(getClass().getName());
      return buf.toString();
   }

   /**
    * Get the task id.
    *
    * @return the task id or null if not initialized
    */
   private String getTaskId() {
      String taskId = null;
      if (task != null) {
         ManagedObjectReference mor = task._getRef();
         if (mor == null) {
            // MoRef can be null
            taskId = "UKNOWN-TASK-" + UUID.randomUUID().toString();
         } else {
            taskId = mor.getValue();
         }
      }

      return taskId;
   }

   @Override
   public void run() {
      String taskInfo = getTaskInfo();

      Exception error = null;
      long time = 0L;
      String taskId = getTaskId();

      try {
         // Runs before go so that the task-id tag is already on the thread context for every line
         // go logs.
         onTaskStarted(taskId);

         log.info("runTask-start " + taskInfo);

         time = System.currentTimeMillis();
         go();
         time = System.currentTimeMillis() - time;
      } catch (Exception e) {
         time = System.currentTimeMillis() - time;
         error = e;
         log.error("Task " + taskId + " failed", e);
         if (task != null) {
            // The fault is stored on the task instead of being rethrown, so the executing thread
            // sees a normal return and the task's error state carries the failure.
            task.setStateError(FaultFactory.unpackFault(e));
         } else {
            log.error("An unidentified task failed.", e);
         }
      } finally {
         // For a failure that took 250 ms, this logs at ERROR "runTask-failed ...; err: <message>;
         // time: 250 ms" with the exception attached. On success the error passed is null.
         Level level = error == null ? Level.INFO : Level.ERROR;
         Slf4jUtil.log(log, level,
               "runTask-" + (error != null ? "failed " : "finish ") + taskInfo
                     + (error != null ? "; err: " + error.getMessage() : "") + "; time: " + time + " ms",
               error);

         // Kept in finally so the context entry is popped and the session hears of completion even
         // when go throws.
         onTaskCompleted();
      }
   }

   /**
    * Get the associated task.
    *
    * @return the task
    */
   public HmsTask getTask() {
      return task;
   }

   /**
    * Associate a task.
    *
    * @param task the task to set
    */
   public void setTask(HmsTask task) {
      this.task = task;
   }

   private void setupNdc(String taskId) {
      // Pushes exactly one entry, and releaseNdc pops exactly one, so each setup needs one
      // matching release.
      ThreadContext.push("task=" + taskId);
   }

   private void releaseNdc() {
      ThreadContext.pop();
      if (ThreadContext.getDepth() == 0) {
         // we pushed just one value to the NDC stack in setupNdc(),
         // instead of cleaning out the entire stack, remove it altogether
         ThreadContext.removeStack();
      }
   }

   private void addToAuditLog() {
      AuditDiagnosticContext auditDiagnosticContext = ThreadLocalStorage.getAuditDiagnosticContext();
      if (auditDiagnosticContext == null) { // nothing to add to audit log
         return;
      }

      // add task result (if any) to audit log if the task relates to the current operation
      if (task != null && task._getRef() != null
            && task._getRef().getValue().equals(auditDiagnosticContext.getTaskId())) {
         auditDiagnosticContext.setResult(task.getInfo().getResult() != null
               ? task.getInfo().getResult().toString() : null);
         FaultEntity faultEntity = task.getEntity().getError();
         // A stored fault marks the audited operation FAILED with the fault's exception; otherwise
         // it is logged as SUCCEEDED.
         if (faultEntity != null) {
            AUDIT_LOGGER.error(auditDiagnosticContext,
                  AuditLogger.OperationState.FAILED, faultEntity.getException());
         } else {
            AUDIT_LOGGER.info(auditDiagnosticContext,
                  AuditLogger.OperationState.SUCCEEDED);
         }
      }
   }

   private void onTaskStarted(String taskId) {
      setupNdc(taskId);
      HmsUserSession hmsUserSession = getHmsUserSession();
      if (hmsUserSession != null) {
         String operationId = DiagnosticContext.getDiagnosticContext().getOperationId();
         // The operation id comes from the thread's diagnostic context. A null id only triggers a
         // warning and is still passed to the session.
         validateOperationId("onTaskStarted()", operationId);
         hmsUserSession.onTaskStarted(operationId);
      }
   }

   private void onTaskCompleted() {
      // Runs first, while the task entry is still on the thread context.
      addToAuditLog();
      releaseNdc();
      HmsUserSession hmsUserSession = getHmsUserSession();
      if (hmsUserSession != null) {
         String operationId = DiagnosticContext.getDiagnosticContext().getOperationId();
         validateOperationId("onTaskCompleted()", operationId);
         hmsUserSession.onTaskCompleted(operationId);
      }
   }

   /**
    * Always logs the id at INFO. The warning attaches a new Exception only so the log shows the
    * stack where the id was missing.
    */
   private void validateOperationId(String callingMethodName, String operationId) {
      log.info(String.format(OP_ID_LOG_MSG, callingMethodName, operationId));
      if (operationId == null) {
         // a missing operation id is only logged
         log.warn(String.format(OP_ID_ERROR_MSG, getTaskInfo()),
               new Exception(String.format(OP_ID_ERROR_MSG, getTaskId())));
      }
   }

   private HmsUserSession getHmsUserSession() {
      UserSession userSession = ThreadLocalStorage.getSession();
      // With no session on this thread, onTaskStarted and onTaskCompleted skip the session
      // notifications.
      if (userSession == null) {
         return null;
      }
      // Callers treat a null result the same as having no session on the thread.
      return hmsUserSessionLookup.findHmsUserSession(userSession.getKey());
   }
}
