/*
 * Holds, per group id, the pause/resume workflows that are waiting for a status update, so a
 * status notifier can find them. Registration and removal are atomic per key, lists are
 * synchronized, and a group's key is dropped once its last workflow leaves.
 */
package com.vmware.hms.replication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory repository that keeps as in-progress primary group workflow tasks:
 * waiting for the group's replication status to be updated.
 *
 */
public class PauseOrResumePrimaryWorkflowRepository {
   private Map<String, List<PauseOrResumePrimaryGroupWorkflow>> workflows = new ConcurrentHashMap<>();

   public void registerWorkflow(PauseOrResumePrimaryGroupWorkflow workflow) {
      // compute creates the list at most once per group and adds to it atomically, even under
      // concurrent registration or removal.
      workflows.compute(workflow.getGroupMoId(), (mo, listOfWorkflows) -> {
         List<PauseOrResumePrimaryGroupWorkflow> list = listOfWorkflows != null
            ? listOfWorkflows : Collections.synchronizedList(new ArrayList<>());
         list.add(workflow);
         return list;
      });
   }

   public void unregisterWorkflow(PauseOrResumePrimaryGroupWorkflow workflow) {
      this.workflows.computeIfPresent(
         workflow.getGroupMoId(),
         (mo, listOfWorkflows) -> {
            listOfWorkflows.remove(workflow);
            // Returning null removes the key, so getWorkflows then returns null rather than an
            // empty list.
            return listOfWorkflows.isEmpty() ? null : listOfWorkflows;
         });
   }

   public List<PauseOrResumePrimaryGroupWorkflow> getWorkflows(String groupMoid) {
      // Returns the live synchronized list, or null when nothing is registered for that group.
      return this.workflows.get(groupMoid);
   }
}
