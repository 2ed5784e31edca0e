/*
 * Reads and removes IssueEntity rows by object, fault, site and group, and reads incoming and
 * outgoing ReplicationIssueView data for a local site id. It converts both entity and view forms
 * into the Issue and ReplicationIssue binding types.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.view.ReplicationIssueView;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.ReplicationIssue;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IssueRepository extends Repository<IssueEntity> {

   Collection<IssueEntity> findAllForObject(String objectId);
   
   /**
    * This overload of findAllForObject also narrows by issue type.
    */
   Collection<IssueEntity> findAllForObject(String objectId, String issueType);

   void removeAllForObject(String objectId);

   void removeAllForFault(int faultId);

   Collection<ReplicationIssueView> readIncomingReplicationIssues(String localSiteId);

   Collection<ReplicationIssueView> readOutgoingReplicationIssues(String localSiteId);

   Collection<IssueEntity> readSiteIssues(String localSiteId);

   Collection<IssueEntity> findReplicationIssuesForGroupMoIds(Set<String> groupMoIds);

   /**
    * Reduces a collection of views to one view per String key, named for the most serious issue of
    * each group.
    */
   Map<String, ReplicationIssueView> filterMostSeriousForEachGroup(Collection<ReplicationIssueView> source);

   Map<String, Collection<IssueEntity>> groupIssuesByType(Collection<IssueEntity> source);

   Issue toVmodl(IssueEntity issue);

   ReplicationIssue toVmodl(ReplicationIssueView issue);

   Collection<Issue> issuesToVmodl(Collection<IssueEntity> issues);

   Collection<ReplicationIssue> replicationIssuesToVmodl(Collection<ReplicationIssueView> replicationIssues);

   Collection<String> findReplicationsByHbrIssueType(String hbrIssueType);
}
