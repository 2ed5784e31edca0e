/*
 * Mirrors HMS tasks into VC tasks so their progress, state and result show in VC. setupVcMirroring
 * creates a VC task, builds a VcTaskInfoUpdater for the pair of MoIds, persists the pairing and
 * registers the updater. resumeMirroring rebuilds an updater from a stored pairing without
 * persisting it again. The report methods then fan each update out to every updater registered
 * under the HMS task MoId, so one of the two setup calls must come first for a task or its updates
 * are only logged as errors. The updater list is dropped once a final state is reported.
 */
package com.vmware.hms.util;

import com.vmware.hms.db.entities.MirroredTaskEntity;
import com.vmware.hms.db.repository.MirroredTaskRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.util.taskupdates.TaskInfoUpdater;
import com.vmware.hms.util.taskupdates.VcTaskInfoUpdater;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * HMS task mirroring. Provides HMS tasks visibility in VC via VC tasks.
 */
public class TaskMirrorImpl implements TaskMirror {
   public static final Logger log = LoggerFactory
         .getLogger(TaskMirror.class);

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private MirroredTaskRepository mirroredTaskRepository;

   @Autowired
   private VcFaultTranslator vcFaultTranslator;

   @Autowired
   private SiteManagerImpl siteManager;

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService executor;

   /**
    * Prefix for every task type id sent to the VC TaskManager; for example, key "ext" with type id
    * "sync" gives "ext.sync".
    */
   private final String extensionKey;
   /**
    * Keyed by HMS task MoId; each list holds the updaters that receive that task's reports. An
    * entry is added on first registration and removed only when a final state is reported.
    */
   private final Map<String, List<TaskInfoUpdater>> taskUpdaters = Collections
         .synchronizedMap(new HashMap<String, List<TaskInfoUpdater>>());

   public TaskMirrorImpl(String extensionKey) {
      this.extensionKey = extensionKey;
   }

   /**
    * Used as the task target when the caller gives none or when the given entity is rejected.
    */
   private ManagedObjectReference getVcRootFolder() {
      return ((VcConnectionContext) getLocalVcServerView()
            .getConnectionContext()).getSic().getRootFolder();
   }

   /**
    * Returns the MoId of the newly created VC task, which is also stored with the HMS MoId for
    * later resumption.
    */
   @Override
   public synchronized String setupVcMirroring(String hmsTaskMoid,
         String taskTypeId, ManagedObjectReference targetObj) {
      // A null target attaches the VC task to the root folder instead of a specific entity.
      if (targetObj == null) {
         targetObj = getVcRootFolder();
      }
      String taskResourceId = this.extensionKey + "." + taskTypeId;
      TaskInfo taskInfo = null;

      // The user name stays null when no session is bound to the calling thread, and it is passed
      // to createTask as null.
      String userName = null;
      UserSession session = ThreadLocalStorage.getSession();
      if (session != null) {
         userName = session.getUserName();
      }
      try {
         TaskManager taskManager = getTaskManager();
         // Creates the task as not cancelable, with no parent task and no activation id.
         taskInfo = taskManager.createTask(targetObj, taskResourceId,
                  userName, false, null, null);
      } catch (InvalidArgument ex) {
         // check whether the failing target object was cause of the fault
         if (! "entity".equals(ex.getInvalidProperty())) {
            throw ex;
         }
         // we tried to create task for a managed entity, which can be deleted
         // (i.e. VM) - now fail back to root folder
         targetObj = getVcRootFolder();
         TaskManager taskManager = getTaskManager();
         taskInfo = taskManager.createTask(targetObj, taskResourceId,
                  userName, false, null, null);

      }

      // The VC task MoId is the value of the returned task reference and is what the updater and
      // the stored record use.
      String vcTaskMoid = taskInfo.getTask().getValue();

      TaskInfoUpdater taskInfoUpdater = createVcTaskInfoUpdater(hmsTaskMoid,
            vcTaskMoid);

      // Passing true persists the HMS/VC pairing before the updater joins the map; if that fails,
      // the HMS task is marked as errored and a runtime fault is thrown.
      registerTaskUpdater(taskInfoUpdater, true);

      log.debug("Established mirroring for HMS task '" + hmsTaskMoid
            + "' with type Id '" + taskTypeId + "'. VC task MoId: '"
            + vcTaskMoid + "'");

      return vcTaskMoid;
   }

   /**
    * Returns the HMS MoIds of every stored mirror record, in the order the repository lists them;
    * any failure is rethrown as an HMS runtime fault.
    */
   @Override
   public List<String> getPendingMirroredTasks() {
      List<String> pendingTasks = null;
      try {
         pendingTasks = getPendingHmsTasksInternal();
      } catch (Exception ex) {
         throw FaultFactory.newHmsRuntimeFault(
               "Can not list pending HMS tasks", ex);
      }
      return pendingTasks;
   }

   /**
    * A missing record makes mirrorEntity null, and the resulting NullPointerException is wrapped
    * as a runtime fault. A record whose VC MoId is null resumes nothing. Calling this twice for
    * one task registers two updaters.
    */
   @Override
   public synchronized void resumeMirroring(String hmsTaskMoid) {
      String vcTaskMoid = null;
      try {
         MirroredTaskEntity mirrorEntity = getTaskMirrors(hmsTaskMoid);
         vcTaskMoid = mirrorEntity.getVcTaskMoid();
      } catch (Exception ex) {
         throw FaultFactory.newHmsRuntimeFault(
               "Can not lookup VC task MoId for HMS task MoId:" + hmsTaskMoid,
               ex);
      }
      if (vcTaskMoid != null) {
         TaskInfoUpdater taskInfoUpdater = createVcTaskInfoUpdater(hmsTaskMoid,
               vcTaskMoid);
         // resume is called before registration, and false skips persisting because the record
         // already exists.
         taskInfoUpdater.resume();
         registerTaskUpdater(taskInfoUpdater, false);
         log.debug("VC mirroring resumed for HMS task '" + hmsTaskMoid + "'");
      }
   }

   /**
    * The progress value is forwarded unchanged to every updater, with no range check here.
    */
   @Override
   public void reportProgressUpdate(String hmsTaskMoid, int progress) {
      List<TaskInfoUpdater> updatersList = this.taskUpdaters.get(hmsTaskMoid);
      if (updatersList != null) {
         for (TaskInfoUpdater updater : updatersList) {
            updater.updateProgress(progress);
         }
      } else {
         log.error("TaskInfoUpdater not found for task " + hmsTaskMoid);
      }
   }

   @Override
   public void reportStateUpdate(String hmsTaskMoid, TaskInfo.State state,
         Exception error) {
      List<TaskInfoUpdater> updatersList = this.taskUpdaters.get(hmsTaskMoid);
      if (updatersList != null) {
         for (TaskInfoUpdater updater : updatersList) {
            updater.updateState(state, error);
         }
         // After success or error the list is removed, so any later report for the same MoId only
         // logs an error.
         if (isFinalState(state)) {
            log.debug("Releasing updaters for HMS task '" + hmsTaskMoid + "'");
            this.taskUpdaters.remove(hmsTaskMoid);
         }
      } else {
         log.error("TaskInfoUpdater not found for task " + hmsTaskMoid);
      }
   }

   @Override
   public void reportResult(String hmsTaskMoid, ManagedObjectReference result) {
      List<TaskInfoUpdater> updatersList = this.taskUpdaters.get(hmsTaskMoid);
      if (updatersList != null) {
         for (TaskInfoUpdater updater : updatersList) {
            updater.updateResult(result);
         }
      } else {
         log.error("TaskInfoUpdater not found for task " + hmsTaskMoid);
      }
   }

   /**
    * Any failure to reach the local VC admin view is rethrown as a runtime fault.
    */
   protected VcServerView getLocalVcServerView() {
      VcServerView serverView = null;
      try {
         serverView = (VcServerView) this.serverRegistry.getLocalVcServer()
               .getAdminView();
      } catch (Exception ex) {
         throw FaultFactory.convertToRuntimeFault(ex);
      }
      return serverView;
   }

   /**
    * Reads the TaskManager reference from the service content of the local VC connection and wraps
    * it in a stub for remote calls.
    */
   protected TaskManager getTaskManager() {
      ManagedObjectReference taskManagerRef = ((VcConnectionContext) getLocalVcServerView()
            .getConnectionContext())
            .getSic().getTaskManager();
      TaskManager taskManager =
            getLocalVcServerView().createStub(TaskManager.class, taskManagerRef);
      return taskManager;
   }

   protected MirroredTaskRepository getRepository() {
      return mirroredTaskRepository;
   }

   /**
    * Only success and error count as final; queued and running leave the updaters registered.
    */
   public static boolean isFinalState(TaskInfo.State state) {
      if (state == TaskInfo.State.success || state == TaskInfo.State.error) {
         return true;
      }
      return false;
   }

   /**
    * The updater is added to the map only after persisting succeeds, so a failed registration
    * leaves no entry behind.
    */
   private void registerTaskUpdater(TaskInfoUpdater taskInfoUpdater,
         boolean persistTaskInfo) {
      String hmsTaskMoid = taskInfoUpdater.getHmsTaskMoid();
      try {
         if (persistTaskInfo) {
            taskInfoUpdater.recordMirroredTaskInfo();
         }
         List<TaskInfoUpdater> updatersList = this.taskUpdaters
               .get(hmsTaskMoid);
         // The list is created lazily on the first updater for an HMS task.
         if (updatersList == null) {
            updatersList = Collections
                  .synchronizedList(new ArrayList<TaskInfoUpdater>());
            this.taskUpdaters.put(hmsTaskMoid, updatersList);
         }
         updatersList.add(taskInfoUpdater);
      } catch (Exception ex) {
         String msg = "Failed to register task mirroring info for HMS task:"
               + hmsTaskMoid;
         log.error(msg, ex);
         // try to update state for the HMS task
         taskInfoUpdater.updateState(TaskInfo.State.error,
               new HmsMethodFault(msg));
         throw FaultFactory.convertToRuntimeFault(ex);
      }
   }

   /**
    * Each call builds a new updater that shares this object's executor, repository, server
    * registry and fault translator.
    */
   protected TaskInfoUpdater createVcTaskInfoUpdater(String hmsTaskMoid,
         String vcTaskMoid) {

      VcTaskInfoUpdater taskInfoUpdater =
            new VcTaskInfoUpdater(hmsTaskMoid, vcTaskMoid, executor);

      // set dependency services manually
      taskInfoUpdater.setMirroredTaskRepository(getRepository());
      taskInfoUpdater.setServerRegistry(serverRegistry);
      taskInfoUpdater.setVcFaultTranslator(vcFaultTranslator);
      return taskInfoUpdater;
   }

   /**
    * Builds an entity that pairs the two MoIds and hands it to the repository's create.
    */
   @Transactional(propagation = Propagation.REQUIRES_NEW)
   private void recordMirroredTaskInfo(final String hmsTaskMoid,
         final String vcTaskMoid) {
      // create entity - this execution is transactional
      MirroredTaskEntity entity = new MirroredTaskEntity();
      entity.setHmsTaskMoid(hmsTaskMoid);
      entity.setVcTaskMoid(vcTaskMoid);
      getRepository().create(entity);
   }

   /**
    * Returns the stored pairing for the HMS MoId as given by the repository's find.
    */
   @Transactional(readOnly = true)
   private MirroredTaskEntity getTaskMirrors(String hmsTaskMoid) {
      return getRepository().find(hmsTaskMoid);
   }

   /**
    * Collects only the HMS side of each stored pairing.
    */
   @Transactional(readOnly = true)
   private List<String> getPendingHmsTasksInternal() {
      List<MirroredTaskEntity> mirroredTasks = getRepository().list();
      List<String> hmsTasks = new LinkedList<String>();
      for (MirroredTaskEntity mirroredTask : mirroredTasks) {
         hmsTasks.add(mirroredTask.getHmsTaskMoid());
      }
      return hmsTasks;
   }
}
