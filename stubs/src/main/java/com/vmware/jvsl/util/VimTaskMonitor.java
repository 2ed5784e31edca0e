/* Stand-in for the helper library's task monitor: waits for server-side tasks (by polling their
 * info) until they end in success or error, reporting progress to optional callbacks. */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class VimTaskMonitor {

   /** Told the progress (percent) of a monitored task whenever it changes. */
   public interface ProgressUpdateCallback {
      void progressUpdated(int progress);
   }

   static final long POLL_INTERVAL_MILLIS = 500;

   private static final class Entry {
      final ProgressUpdateCallback callback;
      Integer lastProgress;
      TaskInfo finalInfo;
      Exception failure;

      Entry(ProgressUpdateCallback callback) {
         this.callback = callback;
      }
   }

   private final Map<Task, Entry> tasks = new LinkedHashMap<>();

   public synchronized void addTask(Task task) {
      addTask(task, null);
   }

   public synchronized void addTask(Task task, ProgressUpdateCallback callback) {
      tasks.put(task, new Entry(callback));
   }

   /** Waits until every added task has ended (or its info could not be read). */
   public void waitForCompletion() throws InterruptedException {
      while (true) {
         boolean pending = false;
         synchronized (this) {
            for (Map.Entry<Task, Entry> e : tasks.entrySet()) {
               final Entry entry = e.getValue();
               if (entry.finalInfo != null || entry.failure != null) {
                  continue;
               }
               try {
                  final TaskInfo info = e.getKey().getInfo();
                  report(entry, info);
                  if (isFinished(info)) {
                     entry.finalInfo = info;
                  } else {
                     pending = true;
                  }
               } catch (RuntimeException ex) {
                  entry.failure = ex;
               }
            }
         }
         if (!pending) {
            return;
         }
         Thread.sleep(POLL_INTERVAL_MILLIS);
      }
   }

   /** The final state of a task after waitForCompletion; error when its info could not be read. */
   public synchronized TaskInfo.State getState(Task task) {
      final Entry entry = tasks.get(task);
      if (entry == null) {
         throw new IllegalArgumentException("Task is not monitored");
      }
      if (entry.failure != null) {
         return TaskInfo.State.error;
      }
      return entry.finalInfo == null ? null : entry.finalInfo.getState();
   }

   /**
    * The final info of a task after waitForCompletion; when its info could not be read, an info in
    * state error carrying that failure.
    */
   public synchronized TaskInfo getTaskInfo(Task task) {
      final Entry entry = tasks.get(task);
      if (entry == null) {
         throw new IllegalArgumentException("Task is not monitored");
      }
      if (entry.failure != null) {
         final TaskInfo info = new TaskInfo();
         info.setState(TaskInfo.State.error);
         info.setError(entry.failure);
         return info;
      }
      return entry.finalInfo;
   }

   /** The fault of a failed task, or null. */
   public synchronized Exception getError(Task task) {
      final Entry entry = tasks.get(task);
      if (entry == null) {
         throw new IllegalArgumentException("Task is not monitored");
      }
      if (entry.failure != null) {
         return entry.failure;
      }
      return entry.finalInfo == null ? null : entry.finalInfo.getError();
   }

   private static void report(Entry entry, TaskInfo info) {
      final Integer progress = info.getProgress();
      if (entry.callback != null && progress != null && !progress.equals(entry.lastProgress)) {
         entry.lastProgress = progress;
         entry.callback.progressUpdated(progress);
      }
   }

   static boolean isFinished(TaskInfo info) {
      return info.getState() == TaskInfo.State.success || info.getState() == TaskInfo.State.error;
   }

   /**
    * Waits until the task ends and returns its final info (state success or error). A failure to
    * read the task's info is reported as ExecutionException with that failure as cause.
    */
   public static TaskInfo waitForTask(Task task) throws InterruptedException, ExecutionException {
      while (true) {
         final TaskInfo info;
         try {
            info = task.getInfo();
         } catch (RuntimeException e) {
            throw new ExecutionException(e);
         }
         if (isFinished(info)) {
            return info;
         }
         Thread.sleep(POLL_INTERVAL_MILLIS);
      }
   }

   /** As waitForTask(Task), for the task with this reference on the server behind client. */
   public static TaskInfo waitForTask(Client client, ManagedObjectReference taskRef)
         throws InterruptedException, ExecutionException {
      return waitForTask(client.createStub(Task.class, taskRef));
   }
}
