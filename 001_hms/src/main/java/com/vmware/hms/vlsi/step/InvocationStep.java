/*
 * Invokes the target method on the calling thread, wrapped by LoggerOpIdConfigurator, and brackets
 * the call with start and finish log lines plus an audit record. process times the run and keeps
 * any RuntimeException or Error for logging and auditing. It then rethrows the error so the
 * failure still reaches the pipeline. An audit record is written only when an
 * AuditDiagnosticContext is already in ThreadLocalStorage for this thread.
 */
package com.vmware.hms.vlsi.step;

import com.vmware.hms.HmsTask;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.jvsl.security.authorization.RequestInfo;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.AuditDiagnosticContext;
import com.vmware.jvsl.util.AuditLogger;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.Activation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processing step responsible for invoking the controller's implementation for processing a
 * particular request
 */
public class InvocationStep extends com.vmware.vim.vmomi.server.impl.InvocationStep {

   private static final Logger LOG = LoggerFactory.getLogger(InvocationStep.class);
   private static final AuditLogger AUDIT_LOGGER = AuditLogger.getLogger(InvocationStep.class);

   private final LoggerOpIdConfigurator loggerOpIdConfigurator;
   private UserSessionLookup userSessionLookup;

   public InvocationStep(LoggerOpIdConfigurator loggerOpIdConfigurator, UserSessionLookup userSessionLookup) {
      super(null);

      this.loggerOpIdConfigurator = loggerOpIdConfigurator;
      this.userSessionLookup = userSessionLookup;
   }

   @Override
   public void process(Activation item) {
      Runnable r = buildTask(item);

      r = loggerOpIdConfigurator.wrapRunnable(r);

      // Stays 0 in the final log line if LOG.info throws before the clock is read.
      long time = 0;
      Throwable error = null;

      String opInfo = getOperationInfo(item);

      try {
         LOG.info("vmomiOp-start " + opInfo);
         time = System.currentTimeMillis();
         r.run();
         time = System.currentTimeMillis() - time;
      } catch (RuntimeException | Error e) {
         time = System.currentTimeMillis() - time;
         error = e;
         throw e;
      } finally {
         // Runs on both success and failure, and passes the error as the throwable so its stack
         // trace is logged when debug is on.
         LOG.debug("vmomiOp-" + (error != null ? "failed " : "finish ") + opInfo
               + (error != null ? "; err: " + error.getMessage() : "") + "; time: "
               + time + " ms", error);
         addToAuditLog(item, error);
      }
   }

   public void shutdown() {
   }

   public void shutdownNow() {
   }

   private String getOperationInfo(Activation activation) {
      return RequestInfo.getInfo(activation);
   }

   private void addToAuditLog(Activation activation, Throwable error) {
      AuditDiagnosticContext auditContext = ThreadLocalStorage.getAuditDiagnosticContext();
      if (auditContext == null) {
         return;
      }

      String invokedMethodName = auditContext.getMethodName();
      // Built as the managed object type's WSDL name, a dot, then the method's WSDL name. The
      // audit applies only when the context was opened for exactly this method.
      String currentMethodName = activation.getMethod().getManagedObjectType().getWsdlName() + "." + activation.getMethod().getWsdlName();
      if (!currentMethodName.equals(invokedMethodName)) {
         return;
      }

      // A fault recorded on the activation takes precedence over the thrown error and is audited
      // as failed.
      Exception e = activation.getFault();
      if (e != null) {
         AUDIT_LOGGER.error(auditContext, AuditLogger.OperationState.FAILED, e);
         return;
      }

      Object result = activation.getReturnValue();
      if (result instanceof ManagedObjectReference
            && HmsTask.VMODL_TYPE.equals(((ManagedObjectReference) result).getType())) {
         // The operation created a task, so record the task id in the audit context
         // instead of logging the operation result here.
         auditContext.setTaskId(((ManagedObjectReference) result).getValue());
         return;
      }
      // Reached only for results that are not tasks: a thrown error marks the operation failed,
      // otherwise it succeeded.
      if (error != null) {
         AUDIT_LOGGER.error(auditContext, AuditLogger.OperationState.FAILED, error);
      } else {
         AUDIT_LOGGER.info(auditContext, AuditLogger.OperationState.SUCCEEDED);
      }
   }
}
