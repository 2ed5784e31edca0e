/*
 * Collects the database changes produced by a batch of group issue calculators. Old issues loaded
 * beforehand are looked up by issue type name, and the calculators' decisions are gathered into a
 * removal list and a new-issue list that the caller reads afterwards. Nothing here writes to the
 * database or alters the old issue map.
 */
package com.vmware.hms.replication.issue;

import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.vim.binding.hms.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains information shared between all issue calculators in order to calculate whether an
 * issue entity in the database should be removed or a new one needs to be created.
 */
public class GroupIssueCalculatorContext {

   /**
    * Keyed by IssueType name; a missing key and an empty collection are both treated as having no
    * old issues.
    */
   private Map<String, Collection<IssueEntity>> oldIssuesByType;

   private Collection<IssueEntity> issuesToRemove;

   private Collection<IssueEntity> newIssues;

   public GroupIssueCalculatorContext(Map<String, Collection<IssueEntity>> oldIssuesByType) {
      this.oldIssuesByType = oldIssuesByType;
      this.issuesToRemove = new ArrayList<>();
      this.newIssues = new ArrayList<>();
   }

   /**
    * Remove all old issues with the specified {@code issueType}
    *
    * @param issueType the type of issue that needs to be removed.
    */
   public void removeAllIssuesOfType(Group.IssueType issueType) {
      final Collection<IssueEntity> oldIssues = oldIssuesByType.get(issueType.name());
      if (oldIssues != null) {
         // Adds every old issue of the type; the old issue map itself is left unchanged.
         issuesToRemove.addAll(oldIssues);
      }
   }

   private void removeIssue(IssueEntity issueEntity) {
      issuesToRemove.add(issueEntity);
   }

   /**
    * Checks if there is an existing old issue with the specified {@code issueType}. If there
    * is none, then returns {@code null}. Otherwise, one of the old issues will be returned and
    * the rest will be removed.
    * <p>
    * In this way we remove any duplicated old issues and we can reuse the remaining one later
    * on.
    *
    * @param issueType the type of issue that needs to be checked.
    * @return the old issue
    */
   public IssueEntity getOneOldIssueAndRemoveOtherOld(Group.IssueType issueType) {
      IssueEntity oldIssue;
      Collection<IssueEntity> oldIssues = oldIssuesByType.get(issueType.name());
      if (oldIssues == null || oldIssues.isEmpty()) {
         oldIssue = null;
      } else {
         final Iterator<IssueEntity> oldIssuesIterator = oldIssues.iterator();
         // The first element of the iterator is kept, so which one survives depends on the
         // collection's iteration order. For example, with old issues A, B and C in that order, A
         // is returned and B and C are added to the removal list.
         oldIssue = oldIssuesIterator.next();
         while (oldIssuesIterator.hasNext()) {
            removeIssue(oldIssuesIterator.next());
         }
      }
      return oldIssue;
   }

   /**
    * @return all old database entities that need to be removed
    */
   public Collection<IssueEntity> getIssuesToRemove() {
      // Returns the live list rather than a copy, so later callers, such as the LWD calculator,
      // see entries added by earlier calculators.
      return issuesToRemove;
   }

   public void addNewIssue(IssueEntity issueEntity) {
      newIssues.add(issueEntity);
   }

   public Collection<IssueEntity> getNewIssues() {
      return newIssues;
   }
}
