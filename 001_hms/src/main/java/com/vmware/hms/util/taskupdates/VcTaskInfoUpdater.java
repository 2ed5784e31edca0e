/*
 * Mirrors an HMS task's progress and state onto a VC task, looked up by its moid through stubs
 * from the local VC server's admin view. Each update builds a fresh stub, calls VC with a
 * BlockingFuture and waits for the result. When an update fails because the VC task is gone or
 * already finished, the mirrored record is removed and nothing is retried. Any other failure puts
 * the runnable back at the head of the shared updaters queue, clears working, and schedules
 * checkAndStartHandling 15 seconds later. The moid pairing is saved in its own transaction.
 */
package com.vmware.hms.util.taskupdates;

import com.vmware.hms.db.entities.MirroredTaskEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.util.VcFaultTranslator;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A TaskInfoUpdater which updates VC's task
 */
@Configurable
public class VcTaskInfoUpdater extends TaskInfoUpdater {
   /**
    * Moid of the VC task; every update builds its stub from it, and it is stored with the HMS moid
    * in the mirrored record.
    */
   private final String vcTaskMoid;
   /**
    * Used only to schedule the delayed retry after a failed update.
    */
   private final ScheduledExecutorService executor;
   @Autowired
   private VcFaultTranslator vcFaultTranslator;

   public VcTaskInfoUpdater(String hmsTaskMoid, String vcTaskMoid, ScheduledExecutorService executor) {
      super(hmsTaskMoid);
      this.vcTaskMoid = vcTaskMoid;
      this.executor = executor;
   }

   public void setVcFaultTranslator(VcFaultTranslator vcFaultTranslator) {
      this.vcFaultTranslator = vcFaultTranslator;
   }

   public VcFaultTranslator getVcFaultTranslator() {
      return vcFaultTranslator;
   }

   /**
    * REQUIRES_NEW makes Spring suspend any caller transaction, so the mirrored record commits or
    * rolls back on its own.
    */
   @Override
   @Transactional(propagation=Propagation.REQUIRES_NEW)
   public void recordMirroredTaskInfo() {
      doRecordMirroredTaskInfo(this);
   }

   // Body of recordMirroredTaskInfo, also run by the transaction closure
   static final void doRecordMirroredTaskInfo(VcTaskInfoUpdater updater) {
      // One row pairs the HMS moid with the VC moid.
      MirroredTaskEntity entity = new MirroredTaskEntity();
      entity.setHmsTaskMoid(updater.hmsTaskMoid);
      entity.setVcTaskMoid(updater.vcTaskMoid);
      updater.getMirroredTaskRepository().create(entity);
   }

   @Override
   public void resume() {
      // Sets taskStarted only when VC reports the task as running; any failure, including one from
      // getTask, leaves the flag unchanged and is only logged as a warning.
      try {
         Task vcTask = getTask(vcTaskMoid);
         if (TaskInfo.State.running.equals(vcTask.getInfo().getState())) {
            taskStarted = true;
         }
      } catch (Exception e) {
         log.warn("Unable to determine task state in VC for task " + vcTaskMoid, e);
      }
   }

   @Override
   protected synchronized void updateFailed(final Runnable currentRunnable, Exception error) {
      // Only the error itself and its direct cause are checked, so a deeper-wrapped
      // ManagedObjectNotFound falls through to the retry branch.
      if ((error instanceof ManagedObjectNotFound) ||
          (error.getCause() instanceof ManagedObjectNotFound))
      {
         ManagedObjectNotFound monf =
            (ManagedObjectNotFound) (error instanceof ManagedObjectNotFound ? error : error.getCause());
         log.error("Can not update VC task because it does not longer exist. HMS task MoId: " +
                   hmsTaskMoid + ", VC task MoId:" + vcTaskMoid + ", Managed object ref:" + monf.getObj().toString());
         // A missing VC task can never be updated, so the mirrored pairing is dropped and nothing
         // is rescheduled.
         tryRemoveMirroredTaskInfo();
      } else if ((error instanceof InvalidState) ||
                 ((error.getCause() != null) &&
                  (error.getCause() instanceof InvalidState)))
      {
         log.error("Can not update VC task because it has already completed. HMS task MoId: " +
                   hmsTaskMoid + ", VC task MoId:" + vcTaskMoid);
         tryRemoveMirroredTaskInfo();
      } else {
         // Add this task back in the list of updaters and then
         // schedule processing in the future
         updaters.addFirst(currentRunnable);
         executor.schedule(new Runnable() {
               @Override
               public void run() {
                  checkAndStartHandling();
               }
         }, 15, TimeUnit.SECONDS);
         log.error("Temporarily stopped processing for HMS task '" + hmsTaskMoid + "' because of error", error);
         // Set after the retry is scheduled; processing stays paused until checkAndStartHandling
         // runs 15 seconds later.
         working = false;
      }
   }

   @Override
   protected void doUpdateProgress(int progress) throws Exception {
      Task vcTask = null;
      vcTask = getTask(vcTaskMoid);

      Future<Void> f = new BlockingFuture<Void>();
      // The stub is rebuilt on every call, so each update resolves the current local VC admin
      // view.
      vcTask.UpdateProgress(progress, f);
      // Blocks until VC finishes the call and rethrows its failure, which is how errors reach the
      // caller.
      f.get();
   }

   @Override
   protected void doUpdateState(TaskInfo.State state, Exception error) throws Exception {
      Task vcTask = null;
      vcTask = getTask(vcTaskMoid);

      Future<Void> f = new BlockingFuture<Void>();
      // The HMS error is passed through the fault translator before being sent to VC; the result
      // argument is always null.
      vcTask.setState(state, null, getVcFaultTranslator().translateFault(error), f);
      f.get();
   }

   @Override
   protected void doUpdateResult(ManagedObjectReference result) throws Exception {
      // not implemented
   }

   protected Task getTask(String vcTaskMoid) {
      // Only builds a typed reference from the moid; the task's existence is not checked until a
      // stub method is called.
      ManagedObjectReference taskRef = new MoRef(Task.class, vcTaskMoid);
      return (Task) getLocalVcServerView().createStub(Task.class, taskRef);
   }

   protected VcServerView getLocalVcServerView() {
      VcServerView serverView = null;

      try {
         serverView = (VcServerView)getServerRegistry().getLocalVcServer().getAdminView();
      } catch (Exception e) {
         log.error("Failed obtaining local VC server view", e);
         // Every failure becomes a runtime fault, so the update methods and resume see it as an
         // exception rather than a null view.
         throw FaultFactory.convertToRuntimeFault(e);
      }
      return serverView;
   }
}
