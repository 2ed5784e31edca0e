/*
 * Looks up replicated virtual machine rows by the source site of their group, by the datastore
 * holding their configuration files, or by instance UUID, through JPQL strings built from entity
 * class names. Every method runs its query on the manager inherited from the base repository.
 * Results come back as entities, a paged view, a count, or sets and maps of identifier strings, so
 * callers get no managed group objects. readVmMoIds and countVms use the same filter, so a page
 * count worked out from countVms matches what paging through readVmMoIds returns. Only
 * findGroupsFor begins and ends a transaction of its own.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.Group;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class SecondaryVirtualMachineRepositoryImpl extends
      VirtualMachineRepositoryImpl<SecondaryVirtualMachineEntity> implements
      SecondaryVirtualMachineRepository {
   public SecondaryVirtualMachineRepositoryImpl() {
      super(SecondaryVirtualMachineEntity.class);
   }

   public SecondaryVirtualMachineRepositoryImpl(DatabaseService dbService) {
      super(SecondaryVirtualMachineEntity.class, dbService);
   }

   public SecondaryVirtualMachineRepositoryImpl(EntityManager manager) {
      super(SecondaryVirtualMachineEntity.class, manager);
   }

   public SecondaryVirtualMachineRepositoryImpl(EntityManager manager,
         EntityTransaction transaction) {
      super(SecondaryVirtualMachineEntity.class, manager, transaction);
   }

   /**
    * Returns only VMs whose group came from the given site and is in the ok configuration state,
    * sorted by vcVmMoId so that consecutive pages neither overlap nor skip rows; genericReadPage
    * applies capacity and startIndex to the prepared query.
    */
   @Override
   public Page<SecondaryVirtualMachineEntity> readVmMoIds(
         String sourceSiteMoId, int capacity, int startIndex) {
      String statement = new StringBuilder().append("select obj from ")
            .append(type.getCanonicalName()).append(" obj where obj.group.sourceSite.moValue = :source").append(" and obj.group.configurationState = :configurationState").append(
                  " order by obj.vcVmMoId").toString();

      Query query = manager.createQuery(statement);
      query.setParameter("source", sourceSiteMoId);
      query.setParameter("configurationState",
            Group.CommonInfo.ConfigurationState.ok.toString());

      Page<SecondaryVirtualMachineEntity> result = genericReadPage(capacity,
            startIndex, query);
      return result;
   }

   /**
    * Uses the same site and configuration-state filter as readVmMoIds, so the count matches the
    * number of rows that paging can reach.
    */
   @Override
   public int countVms(String sourceSiteMoId) {
      int result;

      String queryString = new StringBuilder()
            .append("select count(obj) from ").append(type.getCanonicalName())
            .append(" obj where obj.group.sourceSite.moValue = :source")
            .append(" and obj.group.configurationState = :configurationState")
            .toString();

      Query query = manager.createQuery(queryString);
      query.setParameter("source", sourceSiteMoId);
      query.setParameter("configurationState",
            Group.CommonInfo.ConfigurationState.ok.toString());

      // A count query yields one row holding a Number; the empty-list branch falls back to 0, and
      // intValue narrows the count to an int.
      List<Number> res = query.getResultList();
      if (res.size() > 0) {
         result = res.get(0).intValue();
      } else {
         result = 0;
      }
      return result;
   }

   /**
    * Maps each requested VM MoId to the moValue of a group from the given site that holds it;
    * requested MoIds with no match are simply absent from the map.
    */
   @Override
   public Map<String, String> findGroupsFor(String remoteSiteMoId, List<String> vcVmMoIds) {

      Map<String, String> vmToGroupMoIds = new HashMap<>();

      try {
         transaction.begin();
         // Although the join is LEFT OUTER, the IN condition on vm.vcVmMoId drops groups with no
         // VMs, so each row pairs a real VM with its group.
         String selectStatement  = new StringBuilder("SELECT vm.vcVmMoId, secondaryGroup.moValue FROM ")
               .append(SecondaryGroupEntity.class.getCanonicalName())
               .append(" secondaryGroup ")
               .append("LEFT OUTER JOIN secondaryGroup.vms vm ")
               .append("WHERE secondaryGroup.sourceSite.moValue = :siteid ")
               .append("AND (vm.vcVmMoId in (:vmmoids))").toString();

         Query query = manager.createQuery(selectStatement);
         query.setParameter("siteid", remoteSiteMoId);
         query.setParameter("vmmoids", vcVmMoIds);

         List<Object[]> results = query.getResultList();

         for(Object[] result : results) {
            String secondaryVirtualMachineVcVmMoId = (String)result[0];
            String groupMoId = (String)result[1];

            // If one VM MoId came back under two groups, the later row replaces the earlier entry.
            vmToGroupMoIds.put(secondaryVirtualMachineVcVmMoId,  groupMoId);
         }

         transaction.commit();
         return vmToGroupMoIds;

      } finally {
         // Runs on every exit; rolls back only when the query or a cast throws before commit is reached.
         if (transaction.isActive()) {
            transaction.rollback();
         }
      }
   }

   /**
    * Builds a map from config-file datastore MoId to destination datastore UUID; if one MoId shows
    * up with two UUIDs, the last row read wins.
    */
   @Override
   public Map<String, String> findDistinctReplicaDatastores() {
      String queryStr  = new StringBuilder("SELECT distinct configFilesDatastoreMoid, destConfigFilesDatastoreUuid FROM ")
            .append(SecondaryVirtualMachineEntity.class.getCanonicalName()).toString();

      Query query = manager.createQuery(queryStr);

      Map<String, String> dsMoidToUuidMap = new HashMap<>();
      List<Object[]> rows = query.getResultList();
      if (rows != null) {
         for (Object[] row : rows) {
            dsMoidToUuidMap.put((String)row[0], (String)row[1]);
         }
         return dsMoidToUuidMap;
      }

      return dsMoidToUuidMap;
   }

   /**
    * Collects the distinct group moValues of VMs whose config files sit on the given datastore
    * MoId; the HashSet keeps no order.
    */
   @Override
   public Set<String> findGroupsByConfigFilesDatastore(String datastoreMoid) {
      String queryStr  = new StringBuilder("SELECT distinct vm.group.moValue FROM ")
            .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
            .append(" vm where vm.configFilesDatastoreMoid=:datastoreMoId").toString();

      Query query = manager.createQuery(queryStr);
      query.setParameter("datastoreMoId", datastoreMoid);

      Collection<String> groupMoids = query.getResultList();
      return new HashSet<>(groupMoids);
   }

   /**
    * Both the destination datastore UUID and the destination datacenter must match for a VM's
    * group to be included.
    */
   @Override
   public Set<String> findGroupsByConfigFilesDatastoreUuid(String datastoreUuid,
            String datacenterMoid) {
      String queryStr  = new StringBuilder("SELECT distinct vm.group.moValue FROM ")
            .append(SecondaryVirtualMachineEntity.class.getCanonicalName())
            .append(" vm where vm.destConfigFilesDatastoreUuid=:datastoreUuid")
            .append(" AND destConfigFilesDatacenter=:datacenterMoid").toString();

      Query query = manager.createQuery(queryStr);
      query.setParameter("datastoreUuid", datastoreUuid);
      query.setParameter("datacenterMoid", datacenterMoid);

      Collection<String> groupMoids = query.getResultList();
      return new HashSet<>(groupMoids);
   }

   /**
    * A null UUID returns null without any query; otherwise the UUID is matched in its string form.
    * Only NoResultException is caught, so more than one matching row raises the JPA
    * NonUniqueResultException.
    */
   @Override
   public SecondaryVirtualMachineEntity findVmForInstanceUuid(UUID uuid) {
      if (uuid == null) {
         return null;
      }
      String tableName = SecondaryVirtualMachineEntity.class.getCanonicalName();
      String strQuery = new StringBuilder().append("select obj from ").append(
            tableName).append(" obj where obj.instanceUuid = :uuid").toString();

      try {
         Query query = manager.createQuery(strQuery);
         query.setParameter("uuid", uuid.toString());
         return (SecondaryVirtualMachineEntity) query.getSingleResult();
      } catch (NoResultException e) {
         return null;
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Set<String> getDatastoresMoIdsWithReplicationConfigFiles(boolean scaleOutGroups, boolean excludeCommitted) {
      // With both flags false the query has no join and returns the config datastore of every VM.
      // With both true the tail becomes "WHERE g.scaleOut = 'true' AND g.committedImage IS NULL".
      StringBuilder strQuery = new StringBuilder("SELECT obj.configFilesDatastoreMoid FROM ");

      strQuery.append(SecondaryVirtualMachineEntity.class.getCanonicalName()).append(" obj");

      if(scaleOutGroups || excludeCommitted) {
         strQuery.append(" JOIN ").append(SecondaryGroupEntity.class.getCanonicalName()).append(" g ON obj.group.moValue = g.moValue WHERE ");

         if(scaleOutGroups) {
            strQuery.append("g.scaleOut = 'true'");
         }
         if(excludeCommitted) {
            strQuery.append(scaleOutGroups ? " AND " : "");    // handle the case where both flags are true
            strQuery.append("g.committedImage IS NULL");
         }
      }

      Query query = manager.createQuery(strQuery.toString());

      // The HashSet folds repeated datastore MoIds into one, since many VMs can share a datastore.
      return new HashSet<>(query.getResultList());

   }


}
