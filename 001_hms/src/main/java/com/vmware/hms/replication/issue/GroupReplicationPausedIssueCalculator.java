/*
 * Raises a replication-paused issue for a group when the status given at construction is paused.
 * The class only supplies the two hooks, hasIssue and fillInNewIssue, that the base calculator
 * defines.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;

public class GroupReplicationPausedIssueCalculator extends GroupIssueCalculator {

   private final Group.Status groupStatus;

   public GroupReplicationPausedIssueCalculator(
           GroupIssueCalculatorContext issueCalculatorContext,
           String groupMoId, String groupName, Group.Status groupStatus) {
      super(Group.IssueType.replicationPaused, issueCalculatorContext, groupMoId, groupName);
      this.groupStatus = groupStatus;
   }

   @Override
   protected boolean hasIssue() {
      // Calling equals on the constant rather than on the field makes a null status count as no
      // issue instead of throwing.
      return Group.Status.paused.equals(groupStatus);
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      super.fillInNewIssue(issue);
      // The base fields are filled first, then severity is set to warning.
      issue.setSeverity(Issue.Severity.warning.name());
   }
}
