package com.vmware.hms;

import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServersStartedEvent;
import com.vmware.hms.sdrs.entities.VmMoveEntity;
import com.vmware.hms.sdrs.entities.VmMoveRepository;
import com.vmware.hms.task.AsyncTaskWorkflow;
import com.vmware.hms.task.ExecutorSelector;
import com.vmware.hms.task.TaskCreationCallback;
import com.vmware.hms.task.TaskFuture;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.util.TaskMirror;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.fault.AbnormalTerminationFault;
import com.vmware.vim.binding.hms.fault.WorkflowAlreadyStartedFault;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and runs internally scheduled tasks.
 */
public class HmsTaskManager implements ApplicationListener<HmsServersStartedEvent> {

   private static final Logger log = LoggerFactory.getLogger("hms.TaskManager");

   @Autowired
   private TaskMirror taskMirror;

   @Autowired
   private HmsTaskRepository taskRepository;

   @Autowired
   protected ExecutorSelector executorSelector;

   @Autowired
   protected PrimaryGroupRepository primaryGroupRepo;

   @Autowired
   private MoRefFactory moRefFactory;

   @Autowired
   private VmMoveRepository vmMoveRepo;

   /**
    * Compared with the caller's VMODL namespace in getTaskMoRefForNamespace to decide whether to
    * return a Task-typed reference.
    */
   private String hmsSdrsVmodlVersionNamespace;

   /**
    * Filled by init() and consumed by onApplicationEvent, which then sets it to null.
    */
   private List<String> pendingMirroredHmsTasks;
   /**
    * Loaded by init() and read by abortUnfinishedTasks at the servers-started event.
    */
   private List<HmsTaskEntity> unfinishedTasks;
   /**
    * Moids of sync tasks of groups in online or offline sync and of relocation tasks of pending VM
    * moves; tasks listed here are not aborted at startup. It is written only during init().
    */
   private final Set<String> handledTasks = new HashSet<>();

   @Autowired
   public HmsTaskManager(@Value("#{newestHmsSdrsVmodlVersionNamespace}") String hmsSdrsVmodlVersionNamespace) {
      this.hmsSdrsVmodlVersionNamespace = hmsSdrsVmodlVersionNamespace;
   }



   /**
    * Maps a task name to the FutureTask that creates its task, and is used only when
    * allowParallelWorkflow is false. Storing the FutureTask before it runs lets a competing start
    * block on get() and report the winner's task. An entry is removed by CacheClearingHmsTask when
    * its task ends, or by createTask when creation fails.
    */
   final Map<String, Future<HmsTask>> tasksInProgress = new ConcurrentHashMap<>();

   /**
    * Runs the runnable on the calling thread and returns the task once go() has finished. The
    * anonymous task's overridden state, progress and error setters write only to its own TaskInfo,
    * and go() runs directly with no executor and no name registration.
    */
   public static HmsTask runSyncTransientTask(TaskRunnable taskRunnable) throws Exception {
      HmsTask task = new HmsTask() {
         TaskInfo taskInfo = new TaskInfo();

         @Override
         public void setStateRunning() {
            taskInfo.setState(TaskInfo.State.running);
         }

         @Override
         public void updateProgress(int progress) {
            taskInfo.setProgress(progress);
         }

         @Override
         public void setStateSuccess() {
            taskInfo.setState(TaskInfo.State.success);
         }

         @Override
         public void setStateError(Exception error) {
            taskInfo.setState(TaskInfo.State.error);
            taskInfo.setError(error);
         }

         @Override
         public TaskInfo getInfo() {
            // Returns a new TaskInfo holding copies of state, error and progress, so callers
            // cannot change the task's held info through the result.
            TaskInfo result = new TaskInfo();
            result.setState(taskInfo.getState());
            result.setError(taskInfo.getError());
            result.setProgress(taskInfo.getProgress());
            return result;
         }
      };
      task.setState(TaskInfo.State.queued);
      taskRunnable.setTask(task);
      //We are running the task synchronously
      taskRunnable.go();
      return task;
   }

   /**
    * Returns null if creation fails; in that case handleTaskStartFailure has already put the fault
    * on taskFuture. Otherwise it returns the task at once while mirroring setup and the runnable
    * run later on the selected executor.
    */
   private HmsTask runWithTask(String taskName,
                               ManagedObjectReference taskManagedEntity,
                               String taskTypeId,
                               ManagedObjectReference targetVcObject,
                               com.vmware.vim.vmomi.core.Future<ManagedObjectReference> taskFuture,
                               String requestedExecutorId,
                               UUID notifyDestHms,
                               String taskTag,
                               Boolean autoAbort,
                               TaskRunnable taskRunnable,
                               TaskCreationCallback taskCreationCallback,
                               boolean allowParallelWorkflow,
                               VimTaskMonitor.ProgressUpdateCallback progressMonitor) {

      log.info("Creating \"" + taskName + "\" task");
      // A task type id is what asks for vCenter mirroring; without one the task is only local.
      boolean mirroredInVc = taskTypeId != null;

      // create a task
      HmsTask task;
      try {
         task = createTask(taskManagedEntity, notifyDestHms, taskTag, autoAbort, mirroredInVc, taskFuture, taskCreationCallback,
               taskName, taskTypeId, requestedExecutorId, allowParallelWorkflow, progressMonitor);
      } catch (Exception e) {
         handleTaskStartFailure(taskName, e, taskFuture, log);
         return null;
      }

      log.info("Task \"" + taskName + "\" created" + " (" + task._getRef().getValue() + ")");
      // Mirroring is set up on the executor thread rather than the caller's. If it fails, the task
      // ends in error and the runnable never runs.
      Runnable mirroredTaskRunnable = () -> {
         try {
            if (taskTypeId != null) {
               task.setupVcMirroring(taskTypeId, targetVcObject);
               // Persists after setupVcMirroring so the mirroring data is saved with the task.
               task.persist();
            }
         }
         catch (Exception e) {
            log.error("Could not setup mirroring for " + task._getRef().getValue(), e);
            task.setStateError(FaultFactory.unpackFault(e));
            return;
         }

         // The runnable reports state and progress through this task, so it must be attached
         // before run().
         taskRunnable.setTask(task);
         taskRunnable.run();
      };

      // schedule the runnable for execution

      try {
         // By now the task exists and its reference has been delivered, so a scheduling failure is
         // recorded on the task rather than thrown.
         Executor executor = selectExecutor(requestedExecutorId, taskFuture);
         executor.execute(mirroredTaskRunnable);
      } catch (Exception e) {
         log.error("Scheduling of task " + taskName + " failed: " + e.getMessage(), e);
         task.setStateError(FaultFactory.unpackFault(e));
      }
      return task;
   }

   /**
    * Uses the same creation as runWithTask but passes no creation callback. The executor is chosen
    * first because the workflow receives it in start(). The workflow is expected to finish the
    * task itself; the manager only logs a warning when its future completes with the task still
    * unfinished. Returns null if creation fails.
    */
   public HmsTask runAsyncWithTask(
            String taskName,
            ManagedObjectReference taskManagedEntity,
            String taskTypeId,
            ManagedObjectReference targetVcObject,
            com.vmware.vim.vmomi.core.Future<ManagedObjectReference> taskFuture,
            String requestedExecutorId,
            UUID notifyDestHms,
            String taskTag,
            Boolean autoAbort,
            AsyncTaskWorkflow asyncWorkflow,
            boolean allowParallelWorkflow,
            VimTaskMonitor.ProgressUpdateCallback progressMonitor) {

      log.info("Creating \"{}\" task", taskName);
      boolean mirroredInVc = (taskTypeId != null);

      // Create task.
      HmsTask task;
      try {
         task = createTask(taskManagedEntity, notifyDestHms, taskTag, autoAbort, mirroredInVc, taskFuture, null,
               taskName, taskTypeId, requestedExecutorId, allowParallelWorkflow, progressMonitor);
      }
      catch (Exception e) {
         handleTaskStartFailure(taskName, e, taskFuture, log);
         return null;
      }

      log.info("Task \"{}\" created ({})", taskName, task._getRef().getValue());

      // Schedule task workflow execution.
      Executor executor;
      try {
         executor = selectExecutor(requestedExecutorId, taskFuture);
      } catch (Exception e) {
         log.error("Scheduling of task {} failed: {}", taskName, e.getMessage(), e);
         task.setStateError(FaultFactory.unpackFault(e));
         // Returns the task, now in error, without starting the workflow.
         return task;
      }
      Runnable runWorkflow = () -> {
         if (taskTypeId != null) {
            // Catches Throwable, so errors as well as exceptions from mirroring setup end the task
            // in error instead of escaping the executor.
            try {
               task.setupVcMirroring(taskTypeId, targetVcObject);
               task.persist();
            } catch (Throwable t) {
               log.error("Could not setup mirroring for {}", task._getRef().getValue(), t);
               task.setStateError(FaultFactory.unpackFault(t));
               return;
            }
         }
         CompletableFuture<Void> workflowResult;
         try {
            workflowResult = asyncWorkflow.start(task, executor);
         } catch (Throwable t) {
            log.error("Failed to start workflow for task {}", task._getRef().getValue(), t);
            task.setStateError(FaultFactory.unpackFault(t));
            return;
         }
         // Registered only after a successful start. The map holds the WorkflowRef strongly but
         // the workflow weakly, so if the workflow becomes unreachable before its future
         // completes, the reference is queued and the cleanup thread fails the task.
         workflowRefByTask.put(task, new WorkflowRef(asyncWorkflow, task));
         // Removing the entry on completion, whatever the outcome, makes a later
         // WorkflowRef.remove() find nothing and skip failing the task. This handler never changes
         // task state.
         workflowResult.whenComplete((ignored, ignoredFault) -> {
            workflowRefByTask.remove(task);
            try {
               if (!isTaskFinished(task)) {
                  log.warn("Workflow for task {} did not complete it.", task._getRef());
               }
            } catch (Exception e) {
               log.warn("Failed to determine task {} completion.", task._getRef());
            }
         });
      };
      // The returned future is not kept; runWorkflow catches its own failures and puts them on the
      // task.
      try {
         CompletableFuture.runAsync(runWorkflow, executor);
      } catch (Exception e) {
         log.error("Scheduling of task {} failed: {}", taskName, e.getMessage(), e);
         task.setStateError(FaultFactory.unpackFault(e));
      }

      return task;
   }

   /**
    * Success and error count as finished, while queued and running do not. Validate.notNull throws
    * NullPointerException for a null task or a null TaskInfo.
    */
   private static boolean isTaskFinished(HmsTask task) {
      TaskInfo ti = Validate.notNull(task, "task").getInfo();
      TaskInfo.State state = Validate.notNull(ti, "taskInfo").getState();
      return state == TaskInfo.State.success || state == TaskInfo.State.error;
   }

   /**
    * Select an executor (thread pool) that will be used to run a task.
    * @param requestedId executor id provided by user
    * @param future task future
    * @return executor
    */
   protected Executor selectExecutor(String requestedId, com.vmware.vim.vmomi.core.Future<?> future) {
      // A SynchronousFuture always overrides the requested id; for example, requestedId "x" with a
      // SynchronousFuture selects "sync".
      String effectiveId = future instanceof SynchronousFuture ? "sync" : requestedId;
      return executorSelector.select(effectiveId);
   }

   /**
    * Persists a task in the given state without running any work, and returns its local HMS
    * reference.
    */
   public ManagedObjectReference createNewTask(TaskInfo.State initialState) {
      // No VC mirroring by default.
      return createMirroredTask(initialState, null, null);
   }

   /**
    * Mirroring is set up before persist() so its data is stored. No name is registered in
    * tasksInProgress and no work is scheduled.
    */
   public ManagedObjectReference createMirroredTask(TaskInfo.State initialState, String taskTypeId, ManagedObjectReference targetMo) {
      final HmsTask task = new HmsTask();
      if (taskTypeId != null) {
         task.setupVcMirroring(taskTypeId, targetMo);
      }
      task.setQueuedTime(Calendar.getInstance());
      task.setState(initialState);
      task.persist();
      return moRefFactory.toLocalHms(task._getRef());
   }

   /**
    * Builds and persists the task, then gives its reference to the callback and then to taskFuture
    * before returning it. On any failure it releases its own tasksInProgress entry, reports the
    * unpacked fault to the callback and rethrows.
    */
   private HmsTask createTask(final ManagedObjectReference taskManagedEntity,
                              final UUID notifyHmsSite,
                              final String taskTag,
                              final Boolean autoAbort,
                              final boolean mirroredInVc,
                              final com.vmware.vim.vmomi.core.Future<ManagedObjectReference> taskFuture,
                              final TaskCreationCallback taskCreationCallback,
                              final String taskName,
                              final String taskTypeId,
                              final String requestedExecutorId,
                              final boolean allowParallelWorkflow,
                              final VimTaskMonitor.ProgressUpdateCallback progressMonitor) throws Exception {
      CompletableFuture<Object> taskResultFuture;

      // Only a TaskFuture carries a result future for the task; with any other future, or none,
      // the task gets null.
      if (taskFuture instanceof TaskFuture) {
         taskResultFuture = ((TaskFuture) taskFuture).getTaskResultFuture();
      } else {
         taskResultFuture = null;
      }

      // Wrapped in a FutureTask so it can be put into tasksInProgress before it runs; a competing
      // start can then wait on the same object for the created task.
      FutureTask<HmsTask> newTaskFuture = new FutureTask<>(() -> {
         // The last argument is the name the task later removes from tasksInProgress.
         HmsTask task = new CacheClearingHmsTask(HmsTaskManager.this, notifyHmsSite, taskTag, taskName, taskTypeId, requestedExecutorId, taskResultFuture, progressMonitor, allowParallelWorkflow, taskName);
         task.setQueuedTime(Calendar.getInstance());
         task.setState(TaskInfo.State.queued);
         task.setMirroredInVc(mirroredInVc);
         task.setManagedEntity(taskManagedEntity);
         // A null autoAbort leaves the entity's default unchanged.
         if (autoAbort != null) {
            task.getEntity().setAutoAbort(autoAbort);
         }
         task.persist();
         return task;
      });

      try {
         HmsTask newTask;
         if (!allowParallelWorkflow) {
            // putIfAbsent is atomic, so of two concurrent starts with the same name only one
            // installs its future and the other reaches the fault below.
            Future<HmsTask> prevFuture = tasksInProgress.putIfAbsent(taskName, newTaskFuture);
            if (prevFuture != null) {
               ManagedObjectReference taskRef = null;
               try {
                  // get() blocks until the other creator's task exists. If that creation failed,
                  // taskRef stays null and the fault is still thrown, without an existing task.
                  taskRef = getTaskMoRefForNamespace(taskFuture, prevFuture.get());
               } catch (InterruptedException | ExecutionException e) {
                  log.error("Error occurred while extracting existing task details.", e);
               }

               WorkflowAlreadyStartedFault fault = new WorkflowAlreadyStartedFault();
               fault.setOriginalMessage("The workflow \"" + taskName + "\" has already been started.");
               fault.setWorkflowName(taskName);
               fault.setExistingTask(taskRef);
               throw fault;
            }
         }

         // Runs the creation on the current thread. Exceptions from the callable come out of get()
         // as ExecutionException and reach the catch below.
         newTaskFuture.run();
         newTask = newTaskFuture.get();

         //create TaskMoRef taking into account the version of the SDRS namespace that was used to call
         // the task in order to deliver a TaskMoRef corresponding to the correct VMODL version
         ManagedObjectReference newTaskRef = getTaskMoRefForNamespace(taskFuture, newTask);

         // The callback sees the reference before the future is completed.
         if (taskCreationCallback != null) {
            taskCreationCallback.onCreate(newTaskRef);
         }

         // taskFuture is null when the builder was given no future.
         if (taskFuture != null) {
            taskFuture.set(newTaskRef);
         }

         return newTask;
      } catch (Exception e) {
         // Two-argument remove deletes only this call's own future, so the
         // WorkflowAlreadyStartedFault path leaves the earlier task's entry in place.
         if (!allowParallelWorkflow) {
            // Remove if it matches our task.
            tasksInProgress.remove(taskName, newTaskFuture);
         }
         if (taskCreationCallback != null) {
            taskCreationCallback.onCreateFailed(FaultFactory.unpackFault(e));
         }
         throw e;
      }
   }

   /**
    * A ServerFuture whose activation namespace equals the configured SDRS namespace gets a
    * Task-typed reference built from the task's moid value; a null future, any other future or
    * another namespace gets the task's own reference converted to a local HMS one.
    */
   private ManagedObjectReference getTaskMoRefForNamespace(com.vmware.vim.vmomi.core.Future<ManagedObjectReference> taskFuture, HmsTask task) {
      ManagedObjectReference newTaskRef;
      if (taskFuture instanceof ServerFuture && ((ServerFuture)taskFuture).getActivation().getVersion().getNamespace()
            .equals(hmsSdrsVmodlVersionNamespace)) {
         newTaskRef = moRefFactory.toLocalHms(Task.class, task._getRef().getValue());
      } else {
         newTaskRef = moRefFactory.toLocalHms(task._getRef());
      }

      return newTaskRef;
   }

   /**
    * Never throws: even a failing setException, including a NullPointerException from a null
    * future, is only logged.
    */
   private static void handleTaskStartFailure(String taskName, Exception e,
                                              com.vmware.vim.vmomi.core.Future<ManagedObjectReference> fTaskReference,
                                              Logger logger) {
      logger.error("Unable to start '" + taskName + "' task", e);
      Exception fault = FaultFactory.unpackFault(e);
      try {
         fTaskReference.setException(fault);
      } catch (Exception ex) {
         logger.error("Unable to set Exception in Future", ex);
      }
   }

   /**
    * The order matters: handledTasks must be filled before onApplicationEvent consults it, and
    * both lists must be loaded before that event or its loops have nothing to iterate.
    */
   public void init() throws Exception {
      determineHandledTasks();

      pendingMirroredHmsTasks = taskMirror.getPendingMirroredTasks();
      for (String pendingHmsTask : pendingMirroredHmsTasks) {
         taskMirror.resumeMirroring(pendingHmsTask);
      }
      findUnfinishedTasks();
   }

   @Transactional(readOnly = true)
   private void findUnfinishedTasks() {
      unfinishedTasks = taskRepository.findUnfinished();
   }

   /**
    * Records each group's sync task moid and each VM move's relocation task id so startup does not
    * abort tasks that are still being tracked.
    */
   @Transactional(readOnly = true)
   private void determineHandledTasks() {
      // Sync tasks of groups in online or offline sync and relocation tasks of pending VM moves
      List<PrimaryGroupEntity> onlineSyncGroups =
            primaryGroupRepo.findGroupsBySyncStatus(GroupEntity.SyncStatus.ONLINE_SYNC.getCode());
      for (PrimaryGroupEntity groupEntity : onlineSyncGroups) {
         handledTasks.add(groupEntity.getSyncTaskMoid());
      }
      List<PrimaryGroupEntity> offlineSyncGroups =
            primaryGroupRepo.findGroupsBySyncStatus(GroupEntity.SyncStatus.OFFLINE_SYNC.getCode());
      for (PrimaryGroupEntity groupEntity : offlineSyncGroups) {
         handledTasks.add(groupEntity.getSyncTaskMoid());
      }
      List<VmMoveEntity> unfinishedMoveTasks = vmMoveRepo.list();
      for (VmMoveEntity vmMoveEntity : unfinishedMoveTasks) {
         handledTasks.add(vmMoveEntity.getRelocationTaskId());
      }
   }

   /**
    * One fault instance is shared by every task aborted here. Each pending mirror is processed in
    * its own try so one failure does not stop the rest, and only then are the remaining unfinished
    * tasks aborted.
    */
   @Override
   public void onApplicationEvent(HmsServersStartedEvent hmsServersStartedEvent) {
      AbnormalTerminationFault abnormalTerminationFault = new AbnormalTerminationFault(null);
      abnormalTerminationFault.setMessage("VRM Server was unable to complete the operation.");
      for (String pendingHmsTask : pendingMirroredHmsTasks) {
         try {
            processPendingHmsTask(pendingHmsTask, abnormalTerminationFault);
         } catch (Exception e) {
            log.error("Unable to process pending HMS task with MoId: " + pendingHmsTask, e);
         }
      }
      pendingMirroredHmsTasks = null;
      try {
         abortUnfinishedTasks(abnormalTerminationFault);
      } catch (Exception e) {
         log.warn("Error while stopping unfinished tasks at startup", e);
      }
   }

   /**
    * Wraps each unfinished entity in an HmsTask and sets it to error unless isTaskHandled exempts
    * it.
    */
   private void abortUnfinishedTasks(Exception abnormalTerminationFault) {
      for (HmsTaskEntity taskEntity : unfinishedTasks) {
         if (isTaskHandled(taskEntity)) {
            continue;
         }

         HmsTask task = new HmsTask(taskEntity);
         task.setStateError(abnormalTerminationFault);
      }
   }

   /**
    * Tasks that already reached success or error only have their final state reported again to the
    * mirror. Queued, running and any other state are failed with the given fault unless the task
    * is handled.
    */
   private void processPendingHmsTask(String pendingHmsTask, Exception defaultTerminationFault) {
      HmsTask task = getTask(pendingHmsTask);
      TaskInfo taskInfo = task.getInfo();

      switch (taskInfo.getState()) {
         case success:
         case error:
            taskMirror.reportStateUpdate(pendingHmsTask, taskInfo.getState(), taskInfo.getError());
            break;
         case queued:
         case running:
         default:
            if (! isTaskHandled(task.getEntity())) {
               task.setStateError(defaultTerminationFault);
            }
      }
   }

   /**
    * A task with autoAbort false always counts as handled and is never aborted at startup. With
    * autoAbort true, it counts only if its moid is in handledTasks; for example, the sync task of
    * a group in online sync is kept.
    */
   private boolean isTaskHandled(HmsTaskEntity entity) {
      if (! entity.isAutoAbort()) {
         return true;
      }

      String hmsTaskMoid = entity.getMoValue();
      return handledTasks.contains(hmsTaskMoid);
   }

   @Transactional(readOnly = true)
   public TaskInfo getTaskInfo(String hmsTaskMoid) {
      HmsTask task = new HmsTask(hmsTaskMoid);
      task.load();
      return task.buildInfo();
   }

   @Transactional(readOnly = true)
   public HmsTask getTask(String hmsTaskMoid) {
      HmsTask task = new HmsTask(hmsTaskMoid);
      task.load();
      task.buildInfo();
      return task;
   }

   public HmsTaskBuilder runTaskBuilder(TaskRunnable taskRunnable) {
      return new HmsTaskBuilder(taskRunnable);
   }

   public HmsTaskBuilder runSyncTaskBuilder(TaskRunnable taskRunnable) {
      // The preset SynchronousFuture makes selectExecutor choose the "sync" executor.
      return new HmsTaskBuilder(taskRunnable).future(new SynchronousFuture<>());
   }

   public HmsTaskBuilder runAsyncTaskBuilder(AsyncTaskWorkflow asyncTaskWorkflow) {
      return new HmsTaskBuilder(asyncTaskWorkflow);
   }

   /**
    * Strong references to the WorkflowRef objects, which must stay reachable for the garbage
    * collector to queue them.
    */
   private final ConcurrentMap<HmsTask, WorkflowRef> workflowRefByTask = new ConcurrentHashMap<>();
   /**
    * One queue and one cleanup thread are shared by every manager instance, since both are static.
    */
   private static final ReferenceQueue<AsyncTaskWorkflow> REF_QUEUE = new ReferenceQueue<>();
   private static final String WORKFLOW_MAP_REF_THREAD = "async-task-workflow-gc-thread";
   private static final Thread REF_QUEUE_THREAD = new Thread(new RefQueueTask(), WORKFLOW_MAP_REF_THREAD);

   /**
    * Enqueued when its workflow is collected. It holds the task strongly so the task can still be
    * checked and failed afterwards.
    */
   private class WorkflowRef extends WeakReference<AsyncTaskWorkflow> {
      final HmsTask task;

      public WorkflowRef(AsyncTaskWorkflow referent, HmsTask task) {
         super(referent, REF_QUEUE);
         this.task = task;
      }

      /**
       * If remove(task, this) fails, the completion handler already dropped the entry because the
       * workflow's future finished, so nothing is done. Otherwise the workflow was collected while
       * still registered, and an unfinished task is set to error as abandoned.
       */
      void remove() {
         if (!workflowRefByTask.remove(task, this)) {
            log.debug("Task {} is completed.", task._getRef());
            return;
         }
         try {
            if (isTaskFinished(task)) {
               log.debug("Task {} is completed.", task._getRef());
            } else {
               log.warn("Completing abandoned task {}", task._getRef());
               Exception exc = new RuntimeException("Task " + task._getRef() + " was abandoned.");
               task.setStateError(FaultFactory.unpackFault(exc));
            }
         } catch (Exception exc) {
            log.error("Could not complete task  {}.", task._getRef(), exc);
         }
      }
   }

   /**
    * Blocks on the queue indefinitely. It ends on interrupt, restoring the interrupt flag, or on
    * any other exception; after that no more collected workflows are processed.
    */
   private static class RefQueueTask implements Runnable {
      @Override
      public void run() {
         try {
            while (true) {
               WorkflowRef ref = (WorkflowRef) REF_QUEUE.remove();
               log.debug("Checking task {} for completion.", ref.task._getRef());
               ref.remove();
            }
         } catch (InterruptedException e) {
            log.error("{} interrupted.", WORKFLOW_MAP_REF_THREAD);
            Thread.currentThread().interrupt();
         } catch (Exception exc) {
            log.error("{} exits with error.", WORKFLOW_MAP_REF_THREAD, exc);
         }
      }
   }

   static {
      // Daemon, so the cleanup thread does not keep the JVM alive; it starts when the class loads.
      REF_QUEUE_THREAD.setDaemon(true);
      REF_QUEUE_THREAD.start();
   }

   /**
    * Waits for taskCount completions from the queue and moves progress linearly from
    * startingProgress to totalProgress. The taken futures are not inspected. Example: starting 10,
    * total 50 and 4 tasks report 20, 30, 40, 50. With zero tasks, totalProgress is reported at
    * once.
    */
   public static void waitForSubTasks(int taskCount, BlockingQueue<Future<Void>> opCompletionQueue,
         int startingProgress, int totalProgress, HmsTask hmsTask)
         throws InterruptedException {
      if (taskCount == 0) {
         hmsTask.updateProgress(totalProgress);
         return;
      }
      int lastRetProgress = startingProgress;
      for (int i = 1; i <= taskCount; i++) {
         opCompletionQueue.take();
         // Integer arithmetic multiplies before dividing; with start 0, total 1 and 3 tasks the
         // values are 0, 0, 1, and the check below reports only the increase to 1.
         int retProgress = startingProgress + (totalProgress - startingProgress) * i / taskCount;
         if (retProgress > lastRetProgress) {
            hmsTask.updateProgress(retProgress);
            lastRetProgress = retProgress;
         }
      }
   }

   /**
    * An inner class, so run() starts the task on the manager that created the builder. Unset
    * options stay null, and allowParallelWorkflow defaults to true.
    */
   public class HmsTaskBuilder {
      private String taskName;
      private ManagedObjectReference taskManagedEntity;
      private String taskTypeId;
      private ManagedObjectReference targetVcObject;
      private com.vmware.vim.vmomi.core.Future<ManagedObjectReference> taskFuture;
      private String requestedExecutorId;
      private UUID notifyDestHms;
      private String taskTag;
      private Boolean autoAbort;
      private TaskRunnable taskRunnable;
      private AsyncTaskWorkflow asyncTaskWorkflow;
      private TaskCreationCallback taskCreationCallback;
      private boolean allowParallelWorkflow;
      private VimTaskMonitor.ProgressUpdateCallback progressMonitor;

      public HmsTaskBuilder(TaskRunnable taskRunnable) {
         this.taskRunnable = taskRunnable;
         this.allowParallelWorkflow = true; // Default value.
      }

      public HmsTaskBuilder(AsyncTaskWorkflow asyncTaskWorkflow) {
         this.asyncTaskWorkflow = asyncTaskWorkflow;
         this.allowParallelWorkflow = true; // Default value.
      }

      public HmsTaskBuilder name(String taskName) {
         this.taskName = taskName;
         return this;
      }

      public HmsTaskBuilder taskManagedEntity(ManagedObjectReference taskManagedEntity) {
         this.taskManagedEntity = taskManagedEntity;
         return this;
      }

      public HmsTaskBuilder typeId(String taskTypeId) {
         this.taskTypeId = taskTypeId;
         return this;
      }

      public HmsTaskBuilder targetVcObject(ManagedObjectReference targetVcObject) {
         this.targetVcObject = targetVcObject;
         return this;
      }

      public HmsTaskBuilder future(com.vmware.vim.vmomi.core.Future<ManagedObjectReference> taskFuture) {
         this.taskFuture = taskFuture;
         return this;
      }

      public HmsTaskBuilder executorId(String requestedExecutorId) {
         this.requestedExecutorId = requestedExecutorId;
         return this;
      }

      public HmsTaskBuilder notifyHmsSite(UUID notifyDestHms) {
         this.notifyDestHms = notifyDestHms;
         return this;
      }

      public HmsTaskBuilder tag(String taskTag) {
         this.taskTag = taskTag;
         return this;
      }

      public HmsTaskBuilder autoAbort(Boolean autoAbort) {
         this.autoAbort = autoAbort;
         return this;
      }

      public HmsTaskBuilder callback(TaskCreationCallback taskCreationCallback) {
         this.taskCreationCallback = taskCreationCallback;
         return this;
      }

      /**
       * When false, only one task with the name provided by {@link #name(String)} may be in progress at a time.
       */
      public HmsTaskBuilder allowParallelWorkflow(boolean allowParallelWorkflow) {
         this.allowParallelWorkflow = allowParallelWorkflow;
         return this;
      }

      public HmsTaskBuilder progressMonitor(VimTaskMonitor.ProgressUpdateCallback progressMonitor) {
         this.progressMonitor = progressMonitor;
         return this;
      }

      /**
       * The name and a runnable or workflow are required. The async path ignores the creation
       * callback. Returns null when task creation failed.
       */
      public HmsTask run() {
         if (taskName == null || (taskRunnable == null && asyncTaskWorkflow == null)) {
            throw new IllegalArgumentException("Missing mandatory arguments");
         }
         if (asyncTaskWorkflow != null) {
            return runAsyncWithTask(taskName, taskManagedEntity, taskTypeId, targetVcObject, taskFuture,
               requestedExecutorId, notifyDestHms, taskTag, autoAbort, asyncTaskWorkflow, allowParallelWorkflow,
               progressMonitor);
         }
         return runWithTask(taskName, taskManagedEntity, taskTypeId, targetVcObject, taskFuture,
               requestedExecutorId, notifyDestHms, taskTag, autoAbort, taskRunnable, taskCreationCallback, allowParallelWorkflow, progressMonitor);
      }
   }

} // class
