/*
 * Flags a group whose data sets are enabled but whose data set replication is off, using the
 * shared refresh flow of GroupIssueCalculator; new issues get warning severity.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;

/**
 * A calculator for {@link Group} {@link com.vmware.vim.binding.hms.Group.IssueType#dataSetsNotReplicated}
 * issue.
 */
public class DataSetsNotReplicatedIssueCalculator extends GroupIssueCalculator {

   private GroupEntity entity;

   /**
    * Creates an instance for a specific group.
    *
    * @param issueCalculatorContext Issue calculator context used to share state between all issue calculators.
    * @param groupMoId Identifier of the group whose issues are computed
    * @param groupName the name of the current group.
    * @param entity group entity.
    */
   public DataSetsNotReplicatedIssueCalculator(
         GroupIssueCalculatorContext issueCalculatorContext, String groupMoId, String groupName,
         GroupEntity entity) {
      super(Group.IssueType.dataSetsNotReplicated, issueCalculatorContext, groupMoId, groupName);
      this.entity = entity;
   }

   @Override
   protected boolean hasIssue() {
      // Both flags are read from the entity captured at construction, so the answer changes only
      // if that entity object is modified elsewhere.
      if (entity.isDataSetsEnabled() && !entity.isDataSetsReplicationEnabled()) {
         return true;
      }
      return false;
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      // The base call sets the target object ID before severity is added; without it the new issue
      // would have no group attached.
      super.fillInNewIssue(issue);

      issue.setSeverity(Issue.Severity.warning.name());
   }
}
