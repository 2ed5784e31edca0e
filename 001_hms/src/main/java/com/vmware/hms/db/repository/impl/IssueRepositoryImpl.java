/*
 * Reads, deletes and converts issue records through JPQL queries run on the inherited entity
 * manager. Issues point at their object only through a target type and moId string. The
 * replication-issue reads join those strings to primary or secondary group rows to attach site
 * UUIDs. filterMostSeriousForEachGroup ranks group issue types through the static priority map.
 * toVmodl, issuesToVmodl and replicationIssuesToVmodl all build their results through toVmodlBase,
 * which needs the injected moRefFactory, so injection must happen before any conversion.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.view.ReplicationIssueView;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.ReplicationIssue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * IssueRepositoryImpl.java
 *
 * Repository implementation for {@link IssueEntity} entities.<br>
 * <br>
 *
 */
public class IssueRepositoryImpl extends EntityAdapter<IssueEntity> implements IssueRepository {
   /**
    * Establish priorities between group issues from highest to lowest priority.
    */
   private static final Map<Group.IssueType, Integer> groupIssuePriority = new EnumMap<Group.IssueType, Integer>(Group.IssueType.class);

   /**
    *  HBR connection error issue code
    */
   public static final String HBR_CONNECTION_ISSUE_TYPE = "hbrConnectionIssue";

   /**
    * HMS-to-HMS connection error issue code
    */
   public static final String HMS_CONNECTION_ISSUE_TYPE = "hmsConnectionIssue";

   /**
    * HMS-to-HMS certificate error issue code
    */
   public static final String HMS_CERTIFICATE_ISSUE_TYPE = "hmsCertificateIssue";

   /**
    * Disallowed hbr server issue code
    */
   public static final String HBRSRVUW_DISALLOWED_ISSUE = "hbrsrvuwDisallowedIssue";

   /**
    * Site issue types for filtering purposes.
    */
   private static final Set<String> SITE_ISSUE_TYPES;
   static {
      // Lower numbers are more serious, so configurationError (0) outranks dataSetsNotReplicated
      // (8); every Group.IssueType passed to compare must have an entry here, since compare
      // unboxes the looked-up value.
      groupIssuePriority.put(Group.IssueType.configurationError, 0);
      groupIssuePriority.put(Group.IssueType.lwdEncryptionNotApplied, 1);
      groupIssuePriority.put(Group.IssueType.replicationError, 2);
      groupIssuePriority.put(Group.IssueType.rpoViolated, 3);
      groupIssuePriority.put(Group.IssueType.replicationNotActive, 4);
      groupIssuePriority.put(Group.IssueType.inaccessibleNkpEncryptionKeys, 5);
      groupIssuePriority.put(Group.IssueType.replicationPaused, 6);
      groupIssuePriority.put(Group.IssueType.quiescingNotApplied, 7);
      groupIssuePriority.put(Group.IssueType.dataSetsNotReplicated, 8);

      // Issue type codes that readSiteIssues binds as its issueTypes list; the four codes are the
      // public constants declared above.
      SITE_ISSUE_TYPES = new HashSet<String>();
      SITE_ISSUE_TYPES.add(HBR_CONNECTION_ISSUE_TYPE);
      SITE_ISSUE_TYPES.add(HMS_CONNECTION_ISSUE_TYPE);
      SITE_ISSUE_TYPES.add(HMS_CERTIFICATE_ISSUE_TYPE);
      SITE_ISSUE_TYPES.add(HBRSRVUW_DISALLOWED_ISSUE);
   }

   /**
    * Field-injected rather than passed to a constructor, so it stays null until injection runs;
    * toVmodlBase dereferences it for every conversion.
    */
   @Autowired
   private MoRefFactory moRefFactory;

   /**
    * Constructs a new {@link IssueRepositoryImpl} object, backed by a {@link IssueEntity} instance.
    */
   public IssueRepositoryImpl() {
      // Each constructor passes IssueEntity.class to the adapter, which
      // findReplicationsByHbrIssueType later reads back through the inherited type field.
      super(IssueEntity.class);
   }

   /**
    * Constructs a new {@link IssueRepositoryImpl} object, backed by a {@link IssueEntity} instance.
    *
    * @param manager The {@link EntityManager} used for this adapter.
    */
   public IssueRepositoryImpl(final EntityManager manager) {
      super(IssueEntity.class, manager);
   }

   /**
    * Constructs a new {@link IssueRepositoryImpl} object, backed by a {@link IssueEntity} instance.
    *
    * @param manager     The {@link EntityManager} used for this adapter.
    * @param transaction The {@link javax.persistence.EntityTransaction} used within this
    *                    adapter/repository.
    */
   public IssueRepositoryImpl(final EntityManager manager, final EntityTransaction transaction) {
      super(IssueEntity.class, manager, transaction);
   }

   /**
    * {@inheritDoc}
    */
   public Collection<IssueEntity> findAllForObject(final String targetObjectMoId) {
      // Matches the moId exactly and returns issues of every type on that object; the moId is
      // bound as a parameter, not spliced into the query text.
      StringBuilder strQuery = new StringBuilder();
      strQuery.append(new StringBuilder("select issue from ").append(IssueEntity.class.getName()).append(" issue")
            .toString());
      strQuery.append(" where issue.targetObjectMoId=:targetObjectMoId");

      final Query query = manager.createQuery(strQuery.toString());
      query.setParameter("targetObjectMoId", targetObjectMoId);
      return query.getResultList();
   }

   /**
    * {@inheritDoc}
    */
   public Collection<IssueEntity> findAllForObject(
         final String targetObjectMoId, final String issueType) {
      // A null, empty or whitespace-only type such as "  " falls back to the one-argument
      // overload, so it returns every issue on the object rather than none.
      if (StringUtils.isBlank(issueType)) {
         return this.findAllForObject(targetObjectMoId);
      }

      // Both conditions must hold, so this returns only the issues of that single type on that
      // object.
      final String strQuery = new StringBuilder("select issue from "). append(
            IssueEntity.class.getName()).append(" issue ").append(
            "where targetObjectMoId=:targetObjectMoId ").append(
            "and issuetype=:issueType").toString();
      final Query query = manager.createQuery(strQuery.toString());
      query.setParameter("targetObjectMoId", targetObjectMoId);
      query.setParameter("issueType", issueType);
      return query.getResultList();
   }

   /**
    * {@inheritDoc}
    */
   public void removeAllForObject(final String targetObjectMoId) {
      // A bulk JPQL delete runs straight against the database, so IssueEntity instances already
      // loaded in the persistence context are not removed from it.
      StringBuilder strQuery = new StringBuilder();
      strQuery.append(new StringBuilder("delete from ").append(IssueEntity.class.getName()).append(" issue")
            .toString());
      strQuery.append(" where issue.targetObjectMoId=:targetObjectMoId");

      final Query query = manager.createQuery(strQuery.toString());
      query.setParameter("targetObjectMoId", targetObjectMoId);
      query.executeUpdate();
   }

   /**
    * {@inheritDoc}
    */
   public void removeAllForFault(final int faultId) {
      // Delegates to the static overload, handing it the adapter's EntityManager.
      IssueRepositoryImpl.removeAllForFault(faultId, this.getManager());
   }

   /*
    * Bulk remove all issues which are associated with the passed faultId.
    */
   public static void removeAllForFault(final int faultId, final EntityManager manager) {
      // Static so callers holding only an EntityManager can clear issues without building a
      // repository; the match goes through the fault association's entityId.
      final StringBuilder strQuery = new StringBuilder();
      strQuery.append(new StringBuilder("delete from ")
            .append(IssueEntity.class.getName()).append(" issue").toString());
      strQuery.append(" where issue.fault.entityId=:faultId");

      final Query query = manager.createQuery(strQuery.toString());
      query.setParameter("faultId", faultId);
      query.executeUpdate();
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   public Collection<ReplicationIssueView> readIncomingReplicationIssues(final String siteMoId) {
      // The constructor expression yields one ReplicationIssueView per matching issue and
      // secondary-group pair, pairing the source site's server UUID with the destination site's
      // UUID.
      StringBuilder strQuery = new StringBuilder();
      strQuery.append(new StringBuilder("select new ").append(ReplicationIssueView.class.getName())
            .append("(issue, gr.sourceSite.server.uuid, gr.destinationSite.uuid) from ")
            .append(IssueEntity.class.getName())
            .append(" issue, ")
            .append(SecondaryGroupEntity.class.getName())
            .append(" gr")
            .toString());
      // Restricting targetObjectType to group types keeps issues on other kinds of objects out,
      // even if their moId happens to equal a group's moValue.
      strQuery.append(" where issue.targetObjectType in (:targetObjectTypes)");
      strQuery.append(" and issue.targetObjectMoId=gr.moValue");
      // A null siteMoId means all source sites; the parameter is bound only when its clause was
      // appended, because JPA rejects a value for a parameter the query does not contain.
      if (siteMoId != null) {
         strQuery.append(" and gr.sourceSite.moValue = :siteMoId");
      }

      final Query query = this.manager.createQuery(strQuery.toString());
      query.setParameter("targetObjectTypes", GroupMoRef.getGroupVmodlTypeNames());
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }

      return query.getResultList();
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   public Collection<ReplicationIssueView> readOutgoingReplicationIssues(final String siteMoId) {
      // Mirror of the incoming read, but over primary groups, taking the source site's UUID and
      // the destination site's server UUID, and filtering on the destination site.
      StringBuilder strQuery = new StringBuilder();
      strQuery.append(new StringBuilder("select new ").append(ReplicationIssueView.class.getName())
            .append("(issue, gr.sourceSite.uuid, gr.destinationSite.server.uuid) from ")
            .append(IssueEntity.class.getName())
            .append(" issue, ")
            .append(PrimaryGroupEntity.class.getName())
            .append(" gr")
            .toString());
      strQuery.append(" where issue.targetObjectType in (:targetObjectTypes)");
      strQuery.append(" and issue.targetObjectMoId=gr.moValue");
      if (siteMoId != null) {
         strQuery.append(" and gr.destinationSite.moValue = :siteMoId");
      }

      final Query query = this.manager.createQuery(strQuery.toString());
      query.setParameter("targetObjectTypes", GroupMoRef.getGroupVmodlTypeNames());
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }
      return query.getResultList();
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   public Collection<IssueEntity> readSiteIssues(final String siteMoId) {
      // With a siteMoId the issues are joined to primary groups whose destination site matches;
      // with null the text is just "select issue from … issue where issuetype in (:issueTypes)",
      // covering all sites.
      final String strQuery = new StringBuilder("select issue from ").append(IssueEntity.class.getName())
         .append(" issue ")
         .append(siteMoId != null ?
            new StringBuilder("inner join ").append(PrimaryGroupEntity.class.getName())
               .append(" on targetobjectmoid = movalue ")
               .append("where destinationsite_movalue = :siteMoId and ").toString() :
            "where ")
         .append("issuetype in (:issueTypes)").toString();

      final Query query = this.manager.createQuery(strQuery);
      query.setParameter("issueTypes", SITE_ISSUE_TYPES);
      // As in the replication reads, siteMoId is bound only when the join clause that uses it was
      // built.
      if (siteMoId != null) {
         query.setParameter("siteMoId", siteMoId);
      }

      return query.getResultList();
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   public Collection<IssueEntity> findReplicationIssuesForGroupMoIds(final Set<String> groupMoIds) {
      // An empty set returns an immutable empty list without querying, which avoids an empty
      // in-list; a null set throws here.
      if (groupMoIds.isEmpty()) {
         return Collections.<IssueEntity>emptyList();
      }

      StringBuilder strQuery = new StringBuilder();
      strQuery.append(new StringBuilder("select issue from ").append(IssueEntity.class.getName()).append(" issue")
            .toString());
      strQuery.append(" where issue.targetObjectType in (:targetObjectTypes)");
      strQuery.append(" and issue.targetObjectMoId in (:groupMoIds)");

      final Query query = this.manager.createQuery(strQuery.toString());
      query.setParameter("targetObjectTypes", GroupMoRef.getGroupVmodlTypeNames());
      query.setParameter("groupMoIds", groupMoIds);
      return query.getResultList();
   }

   /**
    * Negative when issueType1 is more serious, for example replicationError (2) against
    * rpoViolated (3).
    */
   private int compare(final Group.IssueType issueType1, final Group.IssueType issueType2) {
      return groupIssuePriority.get(issueType1).compareTo(groupIssuePriority.get(issueType2));
   }

   /**
    * {@inheritDoc}
    */
   public Map<String, ReplicationIssueView> filterMostSeriousForEachGroup(
      final Collection<ReplicationIssueView> issueViewCollection) {
      // Keeps one view per group moId: if rpoViolated arrives first and then replicationError, the
      // second compares 2 against 3, gives a negative result and replaces the first. Ties keep the
      // earlier view. Stored type strings must be exact Group.IssueType constant names, or valueOf
      // throws IllegalArgumentException.
      final Map<String, ReplicationIssueView> mostSerious = new HashMap<String, ReplicationIssueView>(issueViewCollection.size());
      for (final ReplicationIssueView issueView : issueViewCollection) {
         final String groupMoId = issueView.getIssueEntity().getTargetObjectMoId();
         final ReplicationIssueView previous = mostSerious.get(groupMoId);
         if (previous == null ||
            compare(
               Group.IssueType.valueOf(issueView.getIssueEntity().getIssueType()),
               Group.IssueType.valueOf(previous.getIssueEntity().getIssueType())) < 0) {
            mostSerious.put(groupMoId, issueView);
         }
      }
      return mostSerious;
   }

   /**
    * {@inheritDoc}
    */
   public Map<String, Collection<IssueEntity>> groupIssuesByType(
      final Collection<IssueEntity> issueEntityCollection) {
      // Each list keeps its issues in input order, but the map itself has no defined key order.
      final Map<String, Collection<IssueEntity>> result = new HashMap<String, Collection<IssueEntity>>();
      for (final IssueEntity issueEntity : issueEntityCollection) {
         final String issueType = issueEntity.getIssueType();
         Collection<IssueEntity> issuesForType = result.get(issueType);
         if (issuesForType == null) {
            issuesForType = new ArrayList<IssueEntity>();
            result.put(issueType, issuesForType);
         }
         issuesForType.add(issueEntity);
      }
      return result;
   }

   private void toVmodlBase(final IssueEntity issueEntity, final Issue issue) {
      // A missing fault entity leaves the VMODL fault null rather than failing.
      final FaultEntity faultEntity = issueEntity.getFault();
      final Exception fault;
      if (faultEntity != null) {
         fault = faultEntity.getException();
      } else {
         fault = null;
      }

      // The stored type and moId are turned into a reference on the local HMS through
      // moRefFactory.
      final ManagedObjectReference targetObject = moRefFactory.toLocalHms(
            new MoRef(issueEntity.getTargetObjectType(), issueEntity.getTargetObjectMoId()));
      issue.setTargetObject(targetObject);
      issue.setTargetObjectName(issueEntity.getTargetObjectName());
      issue.setTriggeredTime(issueEntity.getTriggeredTime());
      issue.setIssueType(issueEntity.getIssueType());
      issue.setFault(fault);
      issue.setSeverity(issueEntity.getSeverity());
   }

   /**
    * {@inheritDoc}
    */
   public Issue toVmodl(final IssueEntity issueEntity) {
      // Null in gives null out, so issuesToVmodl copies a null element into its result as null.
      if (issueEntity == null) {
         return null;
      }

      final Issue issue = new Issue();
      toVmodlBase(issueEntity, issue);
      return issue;
   }

   /**
    * {@inheritDoc}
    */
   public ReplicationIssue toVmodl(final ReplicationIssueView issueView) {
      if (issueView == null) {
         return null;
      }

      // Fills the fields shared with plain issues first, then adds the two site UUIDs as strings.
      final ReplicationIssue replicationIssue = new ReplicationIssue();
      toVmodlBase(issueView.getIssueEntity(), replicationIssue);
      replicationIssue.setSourceSiteUuid(issueView.getSourceSiteUuid().toString());
      replicationIssue.setDestinationSiteUuid(issueView.getDestinationSiteUuid().toString());
      return replicationIssue;
   }

   /**
    * {@inheritDoc}
    */
   public Collection<Issue> issuesToVmodl(final Collection<IssueEntity> issueEntityCollection) {
      // Presized; holds one result per input, in iteration order.
      final Collection<Issue> result = new ArrayList<Issue>(issueEntityCollection.size());
      for (final IssueEntity issueEntity : issueEntityCollection) {
         result.add(toVmodl(issueEntity));
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   public Collection<ReplicationIssue> replicationIssuesToVmodl(
      final Collection<ReplicationIssueView> issueViewCollection) {
      // Presized; each view is converted through the ReplicationIssue overload of toVmodl, in
      // iteration order.
      final Collection<ReplicationIssue> result = new ArrayList<ReplicationIssue>(issueViewCollection.size());
      for (final ReplicationIssueView issueView : issueViewCollection) {
         result.add(toVmodl(issueView));
      }
      return result;
   }

   /**
    * Returns the moValue of every secondary group whose hbrServer equals the moValue of an HBR
    * server that has an issue of this type. There is one row per matching issue-and-group pair, so
    * a group can appear more than once.
    */
   public Collection<String> findReplicationsByHbrIssueType(final String issueType) {

      String queryStr = new StringBuilder("SELECT rep.moValue ")
         .append("FROM ")
         .append(this.type.getCanonicalName())
         .append(" issue")

         .append(" JOIN ")
         .append(HbrServerEntity.class.getCanonicalName())
         .append(" hbr")
         .append(" ON issue.targetObjectMoId = hbr.moValue")

         .append(" JOIN ")
         .append(SecondaryGroupEntity.class.getCanonicalName())
         .append(" rep")
         .append(" ON hbr.moValue = rep.hbrServer")

         .append(" WHERE issue.issueType = :issueType").toString();

      final Query query = this.manager.createQuery(queryStr);
      query.setParameter("issueType", issueType);
      return query.getResultList();
   }
}
