/*
 * Tracks one long-running server task whose lasting state lives in an HmsTaskEntity, and exposes
 * it as a managed object whose TaskInfo callers read through a Future or directly. A producer
 * creates the task, calls setStateRunning, reports progress with updateProgress, and ends with one
 * of the setStateSuccess variants or setStateError. Each transition writes to the entity, persists
 * it, and reports to the linked VC task through TaskMirror when a mirrored VC task moid is set. It
 * also publishes a Spring application event and completes the optional CompletableFuture handed in
 * by the executor. Readers reload the entity before building TaskInfo, and the static helpers poll
 * the repository until tasks finish and then read their info.
 */
package com.vmware.hms;

import com.google.common.base.Strings;
import com.vmware.hms.app.event.HmsTaskFinishedEvent;
import com.vmware.hms.app.event.HmsTaskStartedEvent;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.HmsTaskEntity;
import com.vmware.hms.db.entities.HmsTaskResultEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.db.repository.SupportBundleInfoHmsRepository;
import com.vmware.hms.db.repository.impl.HmsTaskRepositoryImpl;
import com.vmware.hms.diagnostics.SupportBundleInfoHmsEntity;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.TaskCompletedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.task.TaskProgressMonitor;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.util.TaskMirror;
import com.vmware.hms.vmomifacade.adapters.HmsTaskBase;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskReasonUser;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.ConfigurableObject;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * With preConstruction set, Spring injects the autowired fields and localHmsServerGuid before any
 * constructor body runs, which is why every constructor can already use localHmsServerGuid and the
 * constructed reference carries the local server guid.
 */
@Configurable(preConstruction = true)
public class HmsTask extends HmsTaskBase
        implements com.vmware.vim.binding.hms.HmsTask, ConfigurableObject {
   private static final Logger log = LoggerFactory.getLogger("hms.Task");

   /**
    * Value of SupportBundleInfo resultType. It is checked against dynamic ManagedObjectReference type
    * and in case of match, resultData is filled with HmsSupportBundleInfo, assuming resultValue as
    * unique id in SupportBundleInfo table.
    */
   private static String SUPPORT_BUNDLE_MAGIC_MANAGEDOBJECT_TYPE =
         getVmodlTypeName(DiagnosticsManager.class);

   @Autowired
   private TaskMirror taskMirror;

   @Autowired
   private HmsTaskRepository taskRepository;

   @Autowired
   private SupportBundleInfoHmsRepository supportBundleInfoRepository;

   @Autowired
   private FaultRepository faultRepository;

   @Autowired
   private EventService eventService;

   @Autowired
   private MoRefFactory moRefFactory;

   @Autowired
   private ApplicationEventPublisher eventPublisher;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Resource(name = "localHmsServerGuid")
   private String localHmsServerGuid;

   /**
    * Optional listener notified after each updateProgress has persisted the new value; set by the
    * full constructor or setProgressUpdateCallback and otherwise null.
    */
   private VimTaskMonitor.ProgressUpdateCallback progressUpdateCallback;

   /**
    * Read from the wsdlName annotation on the VMODL HmsTask interface, so the value always matches
    * the binding's declared type name.
    */
   public static final String VMODL_TYPE =
         com.vmware.vim.binding.hms.HmsTask.class.getAnnotation(wsdlName.class).value();

   /**
    * Together with GET_VCTASK_SLEEP this bounds getVcTaskInternal's wait at 120 × 100 ms, about 12
    * seconds plus the time spent refreshing.
    */
   private static final int GET_VCTASK_TRIES = 120;
   private static final int GET_VCTASK_SLEEP = 100; // in ms
   /**
    * Placeholder stored as the mirrored VC task moid by setMirroredInVc(true) until the real VC
    * task moid is written; getVcTaskInternal waits while it is present.
    */
   private static final String VCTASK_PENDING = "pending";

   /**
    * Only the full constructor sets taskName and requestedExecutorId; for every other task both
    * stay null, also in the published started and finished events.
    */
   private String taskName;
   private String requestedExecutorId;
   /**
    * Non-null only when created through the full constructor; the success and error paths complete
    * it, so the executor waiting on it sees the raw result or the unconverted error.
    */
   private final CompletableFuture<Object> taskResultFuture;

   /**
    * Constructs a new task with a generated id.
    */
   public HmsTask() {
      super(IdGenerator.getInstance().generateUniqueHmsTaskID(), null);
      super._getRef().setServerGuid(localHmsServerGuid);
      entity = new HmsTaskEntity();
      entity.setMoValue(_getRef().getValue());
      UserSession session = ThreadLocalStorage.getSession();
      // Without a thread-bound session the user name stays unset, and buildInfo then reports an
      // empty user name.
      if (session != null) {
         entity.setUserName(session.getUserName());
      }
      this.taskResultFuture = null;
   }

   /**
    * Called when task is loaded from DB. taskResultFuture is null for such cases.
    *
    * @param entity
    *           task entity to map from
    */
   public HmsTask(HmsTaskEntity entity) {
      // The entity's stored moValue becomes the reference value, so a task rebuilt from the
      // database keeps its original identity.
      super(entity.getMoValue(), entity);
      super._getRef().setServerGuid(localHmsServerGuid);
      this.entity = entity;
      this.taskResultFuture = null;
   }

   /**
    * Constructs a transient task.
    *
    * @param moId
    *           managed object id
    */
   public HmsTask(String moId) {
      // No entity is supplied here, so load() must run before buildInfo, which otherwise fails
      // with IllegalStateException; the static wait helpers rely on this constructor followed by a
      // load.
      super(moId, null);
      super._getRef().setServerGuid(localHmsServerGuid);
      this.taskResultFuture = null;
   }

   /**
    * Constructs task based on provided atributes.
    *
    * @param notifyHmsSite
    *           hms site that requested the task
    * @param taskTag
    *           tag provided by requesting site
    * @param taskName
    *           task name
    * @param taskTypeId
    *           task descriptor id
    * @param requestedExecutorId
    *           The executor on which the task should be executed (can be local or remote).
    * @param taskResultFuture
    *           completable future with which the result of the task is communicated to Executor
    * @param progressMonitor
    *           custom progress monitor object
    */
   public HmsTask(UUID notifyHmsSite, String taskTag, String taskName, String taskTypeId,
                  String requestedExecutorId, CompletableFuture<Object> taskResultFuture,
                  VimTaskMonitor.ProgressUpdateCallback progressMonitor) {
      super(IdGenerator.getInstance().generateUniqueHmsTaskID(), null);
      this.taskResultFuture = taskResultFuture;
      super._getRef().setServerGuid(localHmsServerGuid);

      this.taskName = taskName;
      this.requestedExecutorId = requestedExecutorId;
      // The notification site and tag go into the entity; a non-null notification site later makes
      // the success and error paths also log a TaskCompletedEvent.
      entity = new HmsTaskEntity(
         notifyHmsSite,
         taskTag);
      entity.setMoValue(_getRef().getValue());
      UserSession session = ThreadLocalStorage.getSession();
      if (session != null) {
         entity.setUserName(session.getUserName());
      }
      entity.setTaskTypeId(taskTypeId);
      this.progressUpdateCallback = progressMonitor;
   }

   public String getName() {
      return this.taskName;
   }

   /**
    * Any failure, including one in the retry without a target, is only logged, so the task carries
    * on without its mirrored VC task moid being updated. The type id is still applied in that
    * case.
    */
   public void setupVcMirroring(String hmsTaskTypeId, ManagedObjectReference targetObjRef) {
      try {
         String vcTaskMoid;
         try {
            vcTaskMoid = taskMirror.setupVcMirroring(
               _getRef().getValue(),
               hmsTaskTypeId,
               targetObjRef);
         } catch (ManagedObjectNotFound e) {
            /* Fallback to no target obj ref if the target entity could not be found. */
            vcTaskMoid = taskMirror.setupVcMirroring(
               _getRef().getValue(),
               hmsTaskTypeId,
               null);
         }
         // Stored only after a VC task was actually created, replacing any pending marker so that
         // getVcTaskInternal stops waiting.
         entity.setMirroredVcTaskMoid(vcTaskMoid);
      } catch (Exception e) {
         log.error("Couldn't setup VC mirroring for task " + _getRef().getValue(),
            e);
      }

      /* Set the task type id if none was set yet. */
      if (entity.getTaskTypeId() == null) {
         entity.setTaskTypeId(hmsTaskTypeId);
      }
   }

   /**
    * Marks whether this task is mirrored by a VC task whose mo id is not known yet.
    *
    * @param mirroredInVc
    *           true to mark the VC task as pending, false if no VC mirror should be used.
    */
   public void setMirroredInVc(boolean mirroredInVc) {
      // Set the vc task moid to pending until the actual vc task is known.
      entity.setMirroredVcTaskMoid(mirroredInVc ? VCTASK_PENDING : null);
   }

   public void setProgressUpdateCallback(VimTaskMonitor.ProgressUpdateCallback progressUpdateCallback) {
      this.progressUpdateCallback = progressUpdateCallback;
   }

   /**
    * Synchronized with the state setters, so a reader never sees half of a transition made on this
    * instance. Failures are unpacked into faults and passed through the future rather than thrown.
    */
   @Override
   synchronized public void getInfo(Future<TaskInfo> fTask) {
      try {
         TaskInfo info = getInfoImpl();
         fTask.set(info);
      } catch (Exception e) {
         log.error("HmsTask.getInfo() failed with ", e);
         fTask.setException(FaultFactory.unpackFault(e));
      }
   }

   public void getInfoInternal(Future<TaskInfo> f) {
      getInfo(f);
   }

   synchronized public void setManagedEntity(ManagedObjectReference moRef) {
      entity.setManagedEntity(moRef);
   }

   synchronized public void setTaskTypeId(String taskTypeId) {
      entity.setTaskTypeId(taskTypeId);
   }

   /**
    * The local server guid is stamped onto the caller's reference before it is stored. Only this
    * overload sends the result to the mirrored VC task, and it does so before the success state is
    * reported.
    */
   synchronized public void setStateSuccess(ManagedObjectReference result) {
      result.setServerGuid(localHmsServerGuid);
      entity.setResult(result);
      String vcTaskMoid = entity.getMirroredVcTaskMoid();
      if (vcTaskMoid != null) {
         taskMirror.reportResult(entity.getMoValue(), result);
      }
      setStateSuccessImpl(result);
   }

   synchronized public void setStateSuccess(GroupImageEntity result) {
      entity.setResult(result);
      setStateSuccessImpl(result);
   }

   synchronized public void setStateSuccess(Long number) {
      entity.setResult(number);
      setStateSuccessImpl(number);
   }

   synchronized public void setStateSuccess() {
      setStateSuccessImpl(null);
   }

   /**
    * Sets state success with a volatile task result.
    */
   synchronized public void setStateSuccessVolatileResult(Object result) {
      taskRepository.setVolatileTaskResult(entity.getMoValue(), result);
      setStateSuccessImpl(result);
   }

   /**
    * The success state is set first, so the persist inside updateProgress(100) writes state and
    * final progress together before the finished event fires and the future completes; whoever
    * reacts to the future and reloads the entity therefore sees success.
    */
   synchronized protected void setStateSuccessImpl(Object result) {
      entity.setState(TaskInfo.State.success.name());
      if (entity.getNotificationHmsSite() != null) {
         logSuccess();
      }
      updateProgress(100);
      publishHmsTaskFinishedEvent(null, true, result);
      if (taskResultFuture != null) {
         taskResultFuture.complete(result);
      }
      String vcTaskMoid = entity.getMirroredVcTaskMoid();
      if (vcTaskMoid != null) {
         taskMirror.reportStateUpdate(
            entity.getMoValue(),
            TaskInfo.State.success,
            null);
      }
   }

   /**
    * Records a TaskCompletedEvent for the requesting site with the task tag, used only when a
    * notification site is set.
    */
   @Transactional
   private void logSuccess() {
      eventService.logEvent(new TaskCompletedEvent(
         entity.getMoValue(),
         TaskInfo.State.success.name(),
         null,
         entity.getTag(),
         entity.getNotificationHmsSite(),
         null));
   }

   /**
    * setState alone does not persist, so the explicit persist here stores the running state before
    * listeners receive the started event.
    */
   synchronized public void setStateRunning() {
      setState(TaskInfo.State.running);
      persist();
      publishHmsTaskStartedEvent();
   }

   /**
    * The finished event and the future both receive the caller's original exception, not the
    * converted one, once the error state has been persisted below.
    */
   synchronized public void setStateError(Exception error) {
      if (null == error) {
         throw new IllegalArgumentException("Argument 'error' cannot be null");
      }

      final Exception originalError = error;

      entity.setState(TaskInfo.State.error.name());
      if (entity.getNotificationHmsSite() != null) {
         logError(error);
      }
      // Exceptions outside MethodFault and RuntimeFault are logged with the calling method's name
      // and then unpacked through FaultFactory before conversion.
      if (!(error instanceof MethodFault) && !(error instanceof RuntimeFault)) {
         log.warn("Invalid exception type '" + error.getClass().getCanonicalName()
                  + "' passed to HmsTask.setStateError() by " + Exceptions.getCallerMethod(0)
                  + ". Only MethodFault and RuntimeFault types allowed.");
         error = FaultFactory.unpackFault(error);
      }

      // HMS faults are kept as they are; base vim, vmodl and hmsdrs faults are also kept; HBR
      // faults are converted using the datastore map; anything else becomes a generic HMS fault.
      // For example, an exception whose getMessage() returns null produces an HMS fault whose
      // message is that exception's fully qualified class name.
      if (!(error instanceof HmsMethodFault) && !(error instanceof HmsRuntimeFault)) {
         // base vim/vmodl/hmsdrs faults remain, the rest of the exceptions are converted
         if (FaultFactory.isBaseVimOrVmodlOrHmsdrsFault(error)) {
            // do nothing, means base vim/vmodl/hmsdrs fault remains
         } else if (HbrFaultConverter.isHbrFault(error)) {
            error = HbrFaultConverter.convertHbrFault(datastoreInfoMap, error, null);
         } else {
            String message = error.getMessage();
            if (StringUtil.isEmptyOrNull(message)) {
               message = error.getClass().getName();
            }
            error = FaultFactory.newHmsFault(message);
         }
      }

      FaultFactory.checkAndSetDefaultMessage(error);

      // The old fault entity is taken before being replaced, so the new one is attached first and
      // the old one is removed afterwards. Unlike success, this path does not change progress, so
      // the last reported value remains.
      FaultEntity previousFaultEntity = entity.getError();
      FaultEntity faultEntity = new FaultEntity(error);
      entity.setError(faultEntity);
      String vcTaskMoid = entity.getMirroredVcTaskMoid();
      if (vcTaskMoid != null) {
         taskMirror.reportStateUpdate(
            entity.getMoValue(),
            TaskInfo.State.error,
            error);
      }
      removeOrLogWarning(previousFaultEntity);
      persist();

      publishHmsTaskFinishedEvent(originalError, false, null);
      if (taskResultFuture != null) {
         taskResultFuture.completeExceptionally(originalError);
      }
   }

   @Transactional
   private void logError(Exception error) {
      eventService.logEvent(new TaskCompletedEvent(
         entity.getMoValue(),
         TaskInfo.State.error.name(),
         error,
         entity.getTag(),
         entity.getNotificationHmsSite(),
         null));
   }

   @Transactional
   private void removeOrLogWarning(FaultEntity previousFaultEntity) {
      if (previousFaultEntity != null) {
         faultRepository.removeOrLogWarning(previousFaultEntity, log);
      }
   }

   /**
    * Changes the entity and the mirrored VC task only; callers must persist to make the new state
    * visible to other readers.
    */
   synchronized public void setState(TaskInfo.State state) {
      entity.setState(state.name());
      String vcTaskMoid = entity.getMirroredVcTaskMoid();
      if (vcTaskMoid != null) {
         taskMirror.reportStateUpdate(
            entity.getMoValue(),
            state,
            null);
      }
   }

   synchronized public Calendar getQueuedTime() {
      return entity.getQueueTime();
   }

   synchronized public void setQueuedTime(Calendar queuedTime) {
      entity.setQueueTime(queuedTime);
   }

   /**
    * Not synchronized. The order is entity, mirrored VC task, persist, then the callback, so the
    * callback runs only after the value has been stored.
    */
   public void updateProgress(int progress) {
      entity.setProgress(progress);
      String vcTaskMoid = entity.getMirroredVcTaskMoid();
      if (vcTaskMoid != null) {
         taskMirror.reportProgressUpdate(entity.getMoValue(), progress);
      }
      persist();

      if (progressUpdateCallback != null) {
         progressUpdateCallback.progressUpdated(progress);
      }
   }

   /**
    * A task whose progress was never set reports 0.
    */
   @Transactional(readOnly = true)
   public int getProgress() {
      // Reload the entity from the db before reading the progress.
      load(taskRepository);
      Integer progress = entity.getProgress();
      return (progress != null) ? progress : 0;
   }

   /**
    * The state stored in the entity must be the name of a TaskInfo.State constant; every setter
    * here stores it through name().
    */
   @Transactional(readOnly = true)
   public TaskInfo buildInfo() {
      if (entity == null) {
         throw new IllegalStateException("Task not loaded.");
      }

      TaskInfo taskInfo = new TaskInfo();
      taskInfo.setKey(_getRef().getValue());
      taskInfo.setTask(_getRef());
      taskInfo.setDescriptionId(Strings.nullToEmpty(entity.getTaskTypeId()));
      taskInfo.setDescription(null);
      taskInfo.setEntity(entity.getManagedEntity());
      taskInfo.setState(Enum.valueOf(TaskInfo.State.class, entity.getState()));
      taskInfo.setCancelled(entity.isCancelled());
      taskInfo.setCancelable(entity.isCancelable());
      taskInfo.setProgress(entity.getProgress());
      Object result;
      // A result held in the entity takes precedence over a volatile one. A result that can no
      // longer be read is reported to the caller as ManagedObjectNotFound for this task.
      try {
         result = entity.getResult();
         if (result == null) {
            result = taskRepository.getVolatileTaskResult(entity.getMoValue());
         }
      } catch (HmsTaskResultEntity.ResultNotAvailableException e) {
         log.warn("Result for task {} is not available.", _getRef(), e);
         throw new ManagedObjectNotFound(_getRef());
      }
      if (result != null) {
         // A result reference whose type equals the DiagnosticsManager VMODL type is taken as a
         // key into the support bundle table and replaced by that row's bundle info, or by null
         // when no row matches.
         if (result instanceof ManagedObjectReference
               && ((ManagedObjectReference) result).getType().equals(SUPPORT_BUNDLE_MAGIC_MANAGEDOBJECT_TYPE)) {

            SupportBundleInfoHmsEntity supportBundleInfoHmsEntity =
                  supportBundleInfoRepository.find(((ManagedObjectReference) result).getValue());
            result = (supportBundleInfoHmsEntity != null)
                  ? supportBundleInfoHmsEntity.getHmsSupportBundleInfo()
                  : null;
         }
         taskInfo.setResult(result);
      }
      FaultEntity faultEntity = entity.getError();
      if (faultEntity != null) {
         Exception error = faultEntity.getException();
         if (error != null) {
            taskInfo.setError(error);
         }
      }
      // The reason is always a user reason, with an empty user name when none was recorded.
      TaskReasonUser reason = new TaskReasonUser();
      reason.setUserName(Strings.nullToEmpty(entity.getUserName()));
      taskInfo.setReason(reason);

      taskInfo.setQueueTime(entity.getQueueTime());
      taskInfo.setStartTime(entity.getStartTime());
      taskInfo.setCompleteTime(entity.getCompleteTime());

      return taskInfo;
   }

   /**
    * The future receives null when the task is not mirrored or its VC task did not show up in
    * time, and an unpacked fault if the lookup failed.
    */
   public void getVcTask(Future<ManagedObjectReference> f) {
      try {
         f.set(getVcTaskInternal());
      } catch (Exception e) {
         log.error("HmsTask.getVcTask() failed with ", e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional(readOnly = true)
   private ManagedObjectReference getVcTaskInternal() {
      // Reload the entity from the db before returning the vc task mo id.
      load(taskRepository);

      // A null moid means no mirroring was requested, so there is nothing to wait for.
      if (entity.getMirroredVcTaskMoid() == null) {
         return null;
      }

      /* While the VC task mo id is still pending, wait for it to be set. */
      int i = 0;
      // Each round sleeps 100 ms and refreshes the entity from the database. If the real moid is
      // written after 350 ms, the fourth refresh sees it and the loop ends; an interrupt stops the
      // wait early.
      while (i < GET_VCTASK_TRIES && VCTASK_PENDING.equals(entity.getMirroredVcTaskMoid())) {
         try {
            Thread.sleep(GET_VCTASK_SLEEP);
            taskRepository.refresh(entity);
            i++;
         } catch (InterruptedException e) {
            break;
         }
      }

      // The moid is still pending after all tries or an interrupt, so no VC task is reported.
      if (VCTASK_PENDING.equals(entity.getMirroredVcTaskMoid())) {
         /* The VC task did not appear in time. */
         return null;
      }

      // The stored moid is turned into a Task reference on the local VC.
      ManagedObjectReference vcTaskRef = moRefFactory.toLocalVc(
         Task.class,
         entity.getMirroredVcTaskMoid());

      return vcTaskRef;
   }

   @Transactional(readOnly = true)
   private TaskInfo getInfoImpl() {
      // Reload the entity from the db before building the info.
      load(taskRepository);
      return buildInfo();
   }

   @Override
   public TaskInfo getInfo() {
      return getInfoImpl();
   }

   @Override
   @Transactional(readOnly = true)
   synchronized public void load()
      throws ManagedObjectNotFound {
      load(taskRepository);
   }

   /**
    * Runs in a new transaction, so each persist commits on its own even when the caller already
    * has a transaction open; a checked InvalidState from the repository is rethrown unchecked.
    */
   @Override
   @Transactional(propagation = Propagation.REQUIRES_NEW)
   public void persist() {
      try {
         persist(taskRepository);
      } catch (InvalidState e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   @Transactional(readOnly = true)
   public boolean checkExistence() {
      HmsTaskEntity entityFound = taskRepository.find(_getRef().getValue());
      if (entityFound != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Helper method. Waits for a single task and returns result
    * 
    * @param taskMoid task managed object id
    * @param taskRepo task repository
    * @param timeout waiting timeout in ms
    * @param sleepInterval sleep time in ms between checks
    * @return the task result
    * @throws Exception if the task failed
    */
   static public TaskInfo waitLocalTask(String taskMoid, HmsTaskRepository taskRepo, long timeout, long sleepInterval,
                                        String errorMessage)
      throws Exception {
      return waitLocalTask(taskMoid, taskRepo, null, timeout, sleepInterval, errorMessage);
   }

   /**
    * Helper method. Waits for a single task and returns result
    * 
    * @param taskMoid task managed object id
    * @param taskRepo task repository
    * @param taskMonitor optional monitor instance for updating task progress
    * @param timeout waiting timeout in ms
    * @param sleepInterval sleep time in ms between checks
    * @param errorMessage error message to be printed in case of an exception which happened on task
    *           execution
    * @return the task result
    * @throws Exception if the task failed
    */
   static public TaskInfo waitLocalTask(String taskMoid, HmsTaskRepository taskRepo, TaskProgressMonitor taskMonitor,
                                        long timeout, long sleepInterval, String errorMessage)
      throws Exception {
      // Blocks until the repository helper finishes waiting, then reads the final state through a
      // transient task that is loaded explicitly before its info is built.
      HmsTaskRepositoryImpl.waitForTasks(taskRepo, taskMonitor, new String[] { taskMoid }, timeout, sleepInterval);

      HmsTask hmsLocalTask = new HmsTask(taskMoid);
      hmsLocalTask.load();
      TaskInfo taskInfo = hmsLocalTask.getInfo();
      String logMsg;
      // Any state other than success, including a task still unfinished after the wait, is logged
      // with the optional prefix and answered by throwing the fault stored on the task, or an HMS
      // fault with the logged message when none is stored.
      if (!taskInfo.getState().equals(TaskInfo.State.success)) {
         if (errorMessage != null) {
            logMsg = String.format("%s. Task '%s' finished with status '%s'", errorMessage, taskMoid,
                  taskInfo.getState());
         } else {
            logMsg = String.format("Task '%s' finished with status '%s'", taskMoid, taskInfo.getState());
         }
         log.error(logMsg);
         if (taskInfo.getError() != null) {
            throw taskInfo.getError();
         }
         throw FaultFactory.newHmsFault(logMsg);
      }

      return taskInfo;
   }

   /**
    * Helper method. Waits for multiple tasks a returns their corresponding result
    * 
    * @param taskRepo task repository
    * @param taskMonitor optional monitor instance for updating task progress
    * @param timeout waiting timeout in ms
    * @param sleepInterval sleep time in ms between checks
    * @param taskMoids task managed object ids
    * @return array with task results
    */
   static public TaskInfo[] waitLocalTasks(HmsTaskRepository taskRepo, TaskProgressMonitor taskMonitor, long timeout,
                                           long sleepInterval, String... taskMoids) {
      // The results follow the order of taskMoids. No state is checked here, so failed tasks come
      // back as TaskInfo rather than as exceptions; getInfo loads each transient task before
      // reading it.
      HmsTaskRepositoryImpl.waitForTasks(taskRepo, taskMonitor, taskMoids, timeout, sleepInterval);
      return Arrays.stream(taskMoids).map((id) -> {
         HmsTask task = new HmsTask(id);
         return task.getInfo();
      }).toArray((i) -> new TaskInfo[i]);
   }

   /**
    * All throwables are caught and logged so that a failing listener cannot interrupt the running
    * transition.
    */
   private void publishHmsTaskStartedEvent() {
      try {
         String id = entity.getMoValue();
         ManagedObjectReference me = entity.getManagedEntity();
         String taskManagedEntityId = me == null ? null : me.getValue();
         HmsTaskStartedEvent event = new HmsTaskStartedEvent(
                 id, taskName, taskManagedEntityId,
                 entity.getTaskTypeId(), requestedExecutorId,
                 entity.getTag(), entity.isAutoAbort(),
                 entity.getQueueTime(), entity.getStartTime());

         eventPublisher.publishEvent(event);
      } catch (Throwable t) {
         log.error("publishHmsTaskStartedEvent FAILED", t);
      }
   }

   /**
    * Carries the complete time and the success flag, error and result that the success and error
    * paths supply; listener failures are only logged, so the future and the mirror updates still
    * run.
    */
   private void publishHmsTaskFinishedEvent(Exception error, boolean success, Object result) {
      try {
         String id = entity.getMoValue();
         ManagedObjectReference me = entity.getManagedEntity();
         String taskManagedEntityId = me == null ? null : me.getValue();
         HmsTaskFinishedEvent event = new HmsTaskFinishedEvent(
                 id, taskName, taskManagedEntityId,
                 entity.getTaskTypeId(), requestedExecutorId,
                 entity.getTag(), entity.isAutoAbort(),
                 entity.getQueueTime(), entity.getStartTime(), entity.getCompleteTime(),
                 error, success, result);

         eventPublisher.publishEvent(event);
      } catch (Throwable t) {
         log.error("publishHmsTaskFinishedEvent FAILED", t);
      }
   }
}
