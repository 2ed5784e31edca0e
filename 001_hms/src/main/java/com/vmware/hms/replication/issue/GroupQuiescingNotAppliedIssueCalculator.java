/*
 * Warns when guest quiescing is enabled for a group but the group instance reports a quiesced type
 * of none. The instance's quiescedType string is validated against GroupInstance.QuiescedType
 * before conversion, so null or unknown strings count as no issue instead of throwing.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.BaseGroupInstanceEntity;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.Issue;

import org.apache.commons.lang3.EnumUtils;

/**
 * A calculator for {@link Group}
 * {@link com.vmware.vim.binding.hms.Group.IssueType#quiescingNotApplied}
 * issue.
 */
public class GroupQuiescingNotAppliedIssueCalculator extends GroupIssueCalculator {

   private final GroupEntity entity;

   private final BaseGroupInstanceEntity instanceEntity;

   /**
    * Creates an instance for a specific group.
    *
    * @param issueCalculatorContext Issue calculator context used to share state between all issue calculators.
    * @param groupMoId              Identifier of the group whose issues are computed
    * @param groupName              the name of the current group.
    * @param entity                 group entity.
    * @param instanceEntity         group instance entity.
    */
   public GroupQuiescingNotAppliedIssueCalculator(GroupIssueCalculatorContext issueCalculatorContext, String groupMoId,
                                                  String groupName, GroupEntity entity,
                                                  BaseGroupInstanceEntity instanceEntity) {
      super(Group.IssueType.quiescingNotApplied, issueCalculatorContext, groupMoId, groupName);
      this.entity = entity;
      this.instanceEntity = instanceEntity;
   }

   @Override
   protected boolean hasIssue() {
      // A null instance entity yields no issue; because of short-circuiting, the group entity is
      // read only when an instance entity exists.
      if (instanceEntity == null || !entity.isQuiesceGuestEnabled()) {
         return false;
      }

      // For example, "none" gives an issue and any other valid name gives none, while an
      // unrecognized string fails isValidEnum, so valueOf never receives it.
      if (EnumUtils.isValidEnum(GroupInstance.QuiescedType.class, instanceEntity.getQuiescedType()) &&
         GroupInstance.QuiescedType.valueOf(instanceEntity.getQuiescedType()) ==
            GroupInstance.QuiescedType.none) {
         return true;
      }
      return false;
   }

   @Override
   protected void fillInNewIssue(IssueEntity issue) {
      super.fillInNewIssue(issue);

      issue.setSeverity(Issue.Severity.warning.name());
   }
}
