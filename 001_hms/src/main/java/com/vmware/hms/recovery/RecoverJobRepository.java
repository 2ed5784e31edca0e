/*
 * Tracks running recover jobs by group, maps task tags to their group and keeps a last-update time
 * per tag. A job is registered once per group, tags are added for it and refreshed by updateTask,
 * and getRecoverWorkflow consumes a tag. unregisterWorkflow drops the group together with all its
 * tags.
 */
package com.vmware.hms.recovery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverJobRepository {
   private static final Logger log = LoggerFactory.getLogger(RecoverJobRepository.class);

   private ConcurrentHashMap<String, RecoverJob> runningWorkflows = new ConcurrentHashMap<String, RecoverJob>();
   private ConcurrentHashMap<String, String> runningTasks = new ConcurrentHashMap<String, String>();
   private ConcurrentHashMap<String, Long> lastTasksUpdate = new ConcurrentHashMap<String, Long>();

   public void registerWorkflow(RecoverJob recoverJob) {
      // putIfAbsent makes registration atomic. A second job for the same groupMoId throws, and the
      // first job stays registered.
      RecoverJob res = runningWorkflows.putIfAbsent(recoverJob.groupMoId, recoverJob);
      if (res != null) {
         throw new RuntimeException("Only one recover workflow per group is allowed.");
      }
   }

   public void addTag(String taskTag, String groupMoId) {
      runningTasks.put(taskTag, groupMoId);
      updateTask(taskTag);
   }

   /**
    * A tag that was never added, or was already consumed, gets no timestamp.
    */
   public synchronized void updateTask(String tag) {
      if (runningTasks.containsKey(tag)) {
         lastTasksUpdate.put(tag, System.currentTimeMillis());
      }
   }

   public Long getLastTaskUpdate(String tag) {
      return lastTasksUpdate.get(tag);
   }

   /**
    * Removes the tag and its timestamp, so a second call with the same tag returns null. It also
    * returns null when the tag's group is no longer registered.
    */
   public synchronized RecoverJob getRecoverWorkflow(String taskTag) {
      lastTasksUpdate.remove(taskTag);

      String groupMoId = runningTasks.remove(taskTag);
      if (groupMoId == null) {
         return null;
      }

      return runningWorkflows.get(groupMoId);
   }

   public synchronized void unregisterWorkflow(String groupMoId) {
      runningWorkflows.remove(groupMoId);
      // Removing entries from a ConcurrentHashMap while iterating over it is allowed, because its
      // iterators are weakly consistent.
      for (Map.Entry<String, String> entry : runningTasks.entrySet()) {
         if (entry.getValue().equals(groupMoId)) {
            runningTasks.remove(entry.getKey());
            lastTasksUpdate.remove(entry.getKey());
         }
      }
   }
}
