/*
 * Generic group repository built on EntityAdapter that maps group sort properties to entity fields
 * and folds grouped count rows into a per-status summary. prepareSorter passes this object to
 * GroupSortingUtils as the mapper, so toField decides which requested sort keys survive.
 * processReplicationsSummaryQueryResult is static and works only on rows a caller has already
 * fetched.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.repository.GroupRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.entities.Sorter;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public class GroupRepositoryImpl<T extends GroupEntity>
      extends EntityAdapter<T>
      implements GroupRepository<T>, GroupSortingUtils.GroupPropertyToFieldMapper {

   public GroupRepositoryImpl(Class<T> type) {
      super(type);
   }

   public GroupRepositoryImpl(Class<T> type, DatabaseService dbService) {
      super(type, dbService);
   }

   public GroupRepositoryImpl(Class<T> type, EntityManager manager) {
      super(type, manager);
   }

   public GroupRepositoryImpl(Class<T> type, EntityManager manager, EntityTransaction transaction) {
      super(type, manager, transaction);
   }

   /**
    * Fills result with field-to-order entries. Only name and rpo end up in it, because toField
    * returns null for every other property and GroupSortingUtils drops null fields.
    */
   protected <V extends Map<String, Sorter.Order>> void prepareSorter(SortingSpec sortings[], V result) {
      GroupSortingUtils.prepareSorter(sortings, this, result);
   }

   @Override
   public String toField(Group.Property property) {
      // The returned strings are entity field names used in the order by clause. Returning null
      // makes the sorter skip the property.
      switch (property) {
      case name:
         return "name";

      case rpo:
         return "rpo";

      default:
         return null;
      }
   }

   /**
    * Each row must be [count as a Number, Group.Status, Boolean rpoViolation], and rows sharing a
    * status are summed. For example, rows (3, X, false) and (2, X, true) give X a total count of 5
    * and an RPO violation count of 2.
    */
   protected static CountForGroupStatus[] processReplicationsSummaryQueryResult(List<Object[]> summaryRows) {
      Map<Group.Status, CountForGroupStatus> summaryMap = new HashMap<>();

      for (Object[] row : summaryRows) {
         long count = ((Number) row[0]).longValue();
         Group.Status status = (Group.Status) row[1];
         // A null in the third column fails here with a NullPointerException when it is unboxed.
         boolean rpoViolation = (Boolean) row[2];

         CountForGroupStatus countForGroupStatus = summaryMap.get(status);

         if (countForGroupStatus == null) {
            countForGroupStatus = new CountForGroupStatus(status.name(), 0L, 0L);
            summaryMap.put(status, countForGroupStatus);
         }

         countForGroupStatus.setTotalCount(countForGroupStatus.getTotalCount() + count);
         if (rpoViolation) {
            countForGroupStatus.setRpoViolationCount(countForGroupStatus.getRpoViolationCount() + count);
         }
      }

      // The output holds one entry per enum constant, in declaration order. Statuses absent from
      // the rows still appear with zero counts, so the array length never depends on the input.
      CountForGroupStatus summary[] = new CountForGroupStatus[Group.Status.values().length];

      int i = 0;
      for (Group.Status status : Group.Status.values()) {
         CountForGroupStatus countForGroupStatus = summaryMap.get(status);
         if (countForGroupStatus == null) {
            // This zero-filled placeholder is not put into the map, because it is used only once.
            countForGroupStatus = new CountForGroupStatus(status.name(), 0L, 0L);
         }
         summary[i++] = countForGroupStatus;
      }

      return summary;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.hms.db.repository.GroupRepository#findGroupsByDestinationDisk(java.util.UUID, java.util.List)
    */
   @Override
   public Map<? extends GroupEntity, List<DatastorePath>> findGroupsByDestinationDisk(UUID otherSiteUUID,
                                                                                      List<DatastorePath> datastorePaths) {
      throw new NotImplemented();
   }
}
