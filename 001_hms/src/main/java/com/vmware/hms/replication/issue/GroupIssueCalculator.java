/*
 * Base class for per-group issue checks: each subclass answers hasIssue, and refresh turns that
 * answer into changes recorded in a shared GroupIssueCalculatorContext. With no issue, all old
 * issues of the type are queued for removal; otherwise one old issue is reused, or a new entity is
 * built and registered, and then updated.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;

import java.util.Calendar;

/**
 * A generic Group issue calculator.
 */
public abstract class GroupIssueCalculator {

   final Group.IssueType issueType;

   final GroupIssueCalculatorContext issueCalculatorContext;

   final String groupMoId;

   final String groupName;

   public GroupIssueCalculator(Group.IssueType issueType,
                               GroupIssueCalculatorContext issueCalculatorContext,
                               String groupMoId, String groupName) {
      this.issueType = issueType;
      this.issueCalculatorContext = issueCalculatorContext;
      this.groupMoId = groupMoId;
      this.groupName = groupName;
   }

   /**
    * Refreshes the issue for the specific issue type.
    *
    * @param targetGroupType the group type (primary/secondary).
    */
   public void refresh(String targetGroupType) {
      if (!hasIssue()) {
         issueCalculatorContext.removeAllIssuesOfType(issueType);
         return;
      }

      // Keeps at most one stored issue per type; any extra old issues of the type are queued for
      // removal by the context.
      IssueEntity issue = issueCalculatorContext
         .getOneOldIssueAndRemoveOtherOld(issueType);

      if (issue == null) {
         issue = new IssueEntity();
         issue.setTargetObjectType(targetGroupType);
         issue.setTriggeredTime(Calendar.getInstance());
         issue.setIssueType(issueType.name());
         fillInNewIssue(issue);
         issueCalculatorContext.addNewIssue(issue);
      }

      // Runs for both reused and new issues, so values set here, such as the group name, are
      // refreshed each time, while values from fillInNewIssue stay as first set.
      updateIssue(issue);
   }

   protected abstract boolean hasIssue();

   protected void fillInNewIssue(IssueEntity issue) {
      issue.setTargetObjectMoId(groupMoId);
   }

   protected void updateIssue(IssueEntity issue) {
      issue.setTargetObjectName(groupName);
   }
}
