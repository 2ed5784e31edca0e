/*
 * Raises an error-severity replicationError issue whenever the group's last replication fault is
 * present and attaches that fault to the issue. Both the decision and the fault come from the
 * FaultEntity passed at construction and are applied through the base refresh.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;

/**
 * A calculator for {@link Group} {@link com.vmware.vim.binding.hms.Group.IssueType#replicationError}
 * issue.
 */
public class GroupReplicationErrorIssueCalculator extends GroupIssueCalculator {

   private final FaultEntity lastGroupError;

   /**
    * Creates an instance for a specific group.
    *
    * @param groupMoId              Identifier of the group whose issues are computed
    * @param groupName Name of group
    * @param issueCalculatorContext Issue calculator context used to share state between all issue calculators.
    * @param lastGroupError         Last group replication error from the group instance entity.
    */
   public GroupReplicationErrorIssueCalculator(
         GroupIssueCalculatorContext issueCalculatorContext, String groupMoId,
         String groupName, FaultEntity lastGroupError) {
      super(Group.IssueType.replicationError, issueCalculatorContext, groupMoId, groupName);
      this.lastGroupError = lastGroupError;
   }

   @Override
   protected boolean hasIssue() {
      // The only test is whether a fault is present; its content is not inspected.
      if (lastGroupError != null) {
         return true;
      }
      return false;
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      super.fillInNewIssue(issue);

      issue.setSeverity(Issue.Severity.error.name());
   }

   @Override
   protected void updateIssue(IssueEntity issue) {
      super.updateIssue(issue);

      // Called for reused issues too, so after refresh a stored issue always carries the current
      // last fault.
      issue.setFault(lastGroupError);
   }
}
