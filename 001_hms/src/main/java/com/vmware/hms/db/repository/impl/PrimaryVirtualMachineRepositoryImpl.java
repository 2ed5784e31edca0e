/*
 * Reads primary virtual machine entities and their groups through JPQL on the shared entity
 * manager. VMs are looked up by destination site (paged or counted), by VC MO id, by instance
 * uuid, or all at once, and VM ids can be mapped in bulk to the MO ids of their primary groups.
 * Lookups by a single key return null for a null key or no match instead of throwing.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.Page;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class PrimaryVirtualMachineRepositoryImpl
      extends
         VirtualMachineRepositoryImpl<PrimaryVirtualMachineEntity>
         implements
         PrimaryVirtualMachineRepository {

   public PrimaryVirtualMachineRepositoryImpl() {
      super(PrimaryVirtualMachineEntity.class);
   }

   public PrimaryVirtualMachineRepositoryImpl(DatabaseService dbService) {
      super(PrimaryVirtualMachineEntity.class, dbService);
   }

   public PrimaryVirtualMachineRepositoryImpl(EntityManager manager) {
      super(PrimaryVirtualMachineEntity.class, manager);
   }

   public PrimaryVirtualMachineRepositoryImpl(EntityManager manager,
         EntityTransaction transaction) {
      super(PrimaryVirtualMachineEntity.class, manager, transaction);
   }

   /**
    * Ordering by vcVmMoId gives a stable order, so successive pages from genericReadPage do not
    * overlap or skip rows.
    */
   @Override
   public Page<PrimaryVirtualMachineEntity> readVmMoIds(String destinationSiteMoId,
         int capacity,
         int startIndex) {
      String statement = new StringBuilder("select obj from ")
            .append(type.getCanonicalName())
            .append(" obj where obj.group.destinationSite.moValue = :destination")
            .append(" order by obj.vcVmMoId")
            .toString();
      Query query = manager.createQuery(statement);
      query.setParameter("destination", destinationSiteMoId);
      Page<PrimaryVirtualMachineEntity> result = genericReadPage(capacity,
            startIndex, query);
      return result;
   }

   /**
    * Returns every primary VM entity, ordered by VC VM MO id, with no paging.
    */
   @Override
   public List<PrimaryVirtualMachineEntity> readAllVmMoIds() {
      String statement = new StringBuilder("select obj from ")
            .append(type.getCanonicalName())
            .append(" obj order by obj.vcVmMoId")
            .toString();
      Query query = manager.createQuery(statement);

      return query.getResultList();
   }

   /**
    * A count query yields one row; the empty-list branch returns 0 instead of failing on get(0).
    */
   @Override
   public int countVms(String destinationSiteMoId) {
      String queryString = new StringBuilder("select count(obj) from ")
            .append(type.getCanonicalName())
            .append(" obj where obj.group.destinationSite.moValue = :destination")
            .toString();
      Query query = manager.createQuery(queryString);
      query.setParameter("destination", destinationSiteMoId);
      int result;
      List<Number> res = query.getResultList();
      if (res.size() > 0) {
         result = res.get(0).intValue();
      } else {
         result = 0;
      }
      return result;
   }

   /**
    * Returns a VM-id-to-group-MO-id map; ids with no matching VM are absent, and if a VM id
    * appeared in several rows the last row read would win.
    */
   @Override
   public Map<String, String> findGroupsFor(List<String> vcVmMoIds) {
      Map<String, String> vmToGroupMoIds = new HashMap<>();
      try {
         // The query runs between transaction.begin() and commit(), and the finally block calls
         // rollback on the same transaction if it is still active, that is if the query threw.
         transaction.begin();
         String selectStatement = new StringBuilder(
               "SELECT vm.vcVmMoId, primaryGroup.moValue FROM ")
                     .append(PrimaryGroupEntity.class.getCanonicalName())
                     .append(" primaryGroup ")
                     .append("LEFT OUTER JOIN primaryGroup.vms vm ")
                     .append("WHERE (vm.vcVmMoId in (:vmmoids))").toString();
         Query query = manager.createQuery(selectStatement);
         query.setParameter("vmmoids", vcVmMoIds);

         List<Object[]> results = query.getResultList();

         for (Object[] result : results) {
            String primaryVirtualMachineVcVmMoId =
                  (String) result[0];
            String groupMoId = (String) result[1];

            vmToGroupMoIds.put(primaryVirtualMachineVcVmMoId, groupMoId);
         }
         transaction.commit();
         return vmToGroupMoIds;
      } finally {
         if (transaction.isActive()) {
            transaction.rollback();
         }
      }
   }

   /**
    * If several VM entities shared the id, only the first result's group is returned, and the
    * query has no order-by, so which one that is is not fixed.
    */
   @Override
   public PrimaryGroupEntity findGroupEntityFor(String vcVmMoId) {
      if (vcVmMoId == null) {
         return null;
      }

      StringBuilder selectStatement = new StringBuilder();

      selectStatement.append(
            new StringBuilder("select obj.group from ")
                  .append(type.getCanonicalName())
                  .append(" obj where obj.vcVmMoId = :id ").toString());

      Query query = manager.createQuery(selectStatement.toString());
      query.setParameter("id", vcVmMoId);

      @SuppressWarnings("unchecked")
      List<PrimaryGroupEntity> result = query.getResultList();

      if (result.size() < 1) {
         return null;
      }

      return result.get(0);
   }


   /**
    * Uses getResultList and takes the first element, so duplicates do not raise an error; no match
    * gives null.
    */
   @Override
   public PrimaryVirtualMachineEntity findVmByVcMoId(String vcVmMoId) {
      if (vcVmMoId == null) {
         return null;
      }

      String selectStatement =
            new StringBuilder("select obj from ")
                  .append(type.getCanonicalName())
                  .append(" obj where obj.vcVmMoId = :id ").toString();

      Query query = manager.createQuery(selectStatement.toString());
      query.setParameter("id", vcVmMoId);

      @SuppressWarnings("unchecked")
      List<PrimaryVirtualMachineEntity> result = query.getResultList();

      if (result.size() < 1) {
         return null;
      }

      return result.get(0);
   }

   /**
    * Instance uuids are stored as strings, so the UUID is bound in its toString form.
    */
   @Override
   public PrimaryVirtualMachineEntity findVmForInstanceUuid(UUID uuid) {
      if (uuid == null) {
         return null;
      }
      String tableName = PrimaryVirtualMachineEntity.class.getCanonicalName();
      String strQuery =
            new StringBuilder("select obj from ").append(tableName)
                  .append(" obj where obj.instanceUuid = :uuid")
                  .toString();
      try {
         Query query = manager.createQuery(strQuery);
         query.setParameter("uuid", uuid.toString());
         // getSingleResult throws NoResultException when nothing matches, turned into null below;
         // a NonUniqueResultException from duplicate uuids is not caught and reaches the caller.
         PrimaryVirtualMachineEntity result =
               (PrimaryVirtualMachineEntity) query.getSingleResult();
         return result;
      } catch (NoResultException noResult) {
         return null;
      }
   }
}
