/*
 * Raises an error-severity configurationError issue for a group when its configuration state is
 * error or a configuration fault entity is present, and copies that fault onto the issue. It plugs
 * into the base refresh: hasIssue decides, fillInNewIssue runs once for a new entity, and
 * updateIssue runs for both new and reused ones.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;

/**
 * A calculator for {@link Group}
 * {@link com.vmware.vim.binding.hms.Group.IssueType#configurationError} issue.
 */
public class GroupConfigurationErrorIssueCalculator extends GroupIssueCalculator {

   private final Group.CommonInfo.ConfigurationState configurationState;

   private final FaultEntity configurationError;

   /**
    * Creates an instance for a specific group.
    *
    * @param groupMoId Identifier of the group whose issues are computed
    * @param groupName Name of group
    * @param issueCalculatorContext Issue calculator context used to share state between all issue calculators.
    * @param configurationState State of the configuration.
    * @param configurationError Configuration fault entity.
    */
   public GroupConfigurationErrorIssueCalculator(
         GroupIssueCalculatorContext issueCalculatorContext,
         String groupMoId,
         String groupName, Group.CommonInfo.ConfigurationState configurationState, FaultEntity configurationError) {
      super(Group.IssueType.configurationError, issueCalculatorContext, groupMoId, groupName);
      this.configurationState = configurationState;
      this.configurationError = configurationError;
   }

   @Override
   protected boolean hasIssue() {
      // Either condition alone is enough, so an error state with a null fault still yields an
      // issue, just with no fault attached.
      if (Group.CommonInfo.ConfigurationState.error.equals(configurationState) || configurationError != null) {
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

      // Runs on reused issues too, so the stored fault is replaced by the current one on every
      // refresh, possibly with null.
      issue.setFault(configurationError);
   }
}
