/*
 * Raises an RPO-violated issue for a group from a flag the caller computes. hasIssue returns that
 * flag as fixed at construction, so each instance reflects one snapshot, and new issues are marked
 * warning after the base fill-in.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;

public class GroupRpoViolatedIssueCalculator extends GroupIssueCalculator {

   private final boolean rpoViolated;

   public GroupRpoViolatedIssueCalculator(
           GroupIssueCalculatorContext issueCalculatorContext,
           String groupMoId, String groupName, boolean rpoViolated) {
      super(Group.IssueType.rpoViolated, issueCalculatorContext, groupMoId, groupName);
      this.rpoViolated = rpoViolated;
   }

   @Override
   protected boolean hasIssue() {
      return rpoViolated;
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      super.fillInNewIssue(issue);
      issue.setSeverity(Issue.Severity.warning.name());
   }
}
