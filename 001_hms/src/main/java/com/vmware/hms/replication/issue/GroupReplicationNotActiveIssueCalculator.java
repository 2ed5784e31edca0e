/*
 * Raises a warning-level replicationNotActive issue when the group status given at construction is
 * notActive, relying on the base refresh to create, reuse or remove the stored issue.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;

/**
 * A calculator for {@link Group} {@link Group.IssueType#replicationNotActive}
 * issue.
 */
public class GroupReplicationNotActiveIssueCalculator extends GroupIssueCalculator {

   private final Group.Status groupStatus;

   /**
    * Creates an instance for a specific group.
    *
    * @param groupMoId              Identifier of the group whose issues are computed
    * @param groupName              Name of group
    * @param issueCalculatorContext Issue calculator context used to share state between all issue calculators.
    * @param groupStatus            Group status.
    */
   public GroupReplicationNotActiveIssueCalculator(
         GroupIssueCalculatorContext issueCalculatorContext, String groupMoId,
         String groupName, Group.Status groupStatus) {
      super(Group.IssueType.replicationNotActive, issueCalculatorContext, groupMoId, groupName);
      this.groupStatus = groupStatus;
   }

   @Override
   protected boolean hasIssue() {
      // Calling equals on the constant means a null status gives false instead of throwing.
      return Group.Status.notActive.equals(groupStatus);
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      // The base call sets the group's ID on the new issue; the name is applied later by the
      // inherited updateIssue.
      super.fillInNewIssue(issue);

      issue.setSeverity(Issue.Severity.warning.name());
   }
}
