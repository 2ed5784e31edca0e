/*
 * Abstract base for repositories that read groups as tabular rows. Subclasses supply the JPQL
 * select and count queries and the mapping from a result row to a ReplicationTabularInfo. A query
 * string and a map of named parameter values come in and are bound onto a query from the inherited
 * entity manager. The query then runs as a page, a single row or a count, and each Object[] row
 * becomes a property-name map and then a tabular info object. The gr and vm constants are aliases
 * and field paths for subclass queries.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.repository.GroupTabularInfoRepository;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public abstract class GroupTabularInfoRepositoryImpl<T extends GroupEntity> extends EntityAdapter<T>
      implements GroupTabularInfoRepository, GroupTabularSortingAndFilteringUtils.GroupTabularPropertyToFieldMapper {

   protected static final String VC_ROOT_FOLDER = "group-d1";
   protected static final String groupName = "gr";
   protected static final String vmName = "vm";
   protected static final String columnGroupMoValue = groupName + ".moValue";
   protected static final String columnGroupName = groupName + ".name";
   protected static final String columnGroupTestRecoveryState = groupName + ".testRecoveryState";
   protected static final String columnGroupCurrentRpoViolation = groupName + ".currentRpoViolation";
   protected static final String columnGroupRpo = groupName + ".rpo";
   protected static final String columnGroupScaleOut = groupName + ".scaleOut";
   protected static final String columnVmName = vmName + ".name";
   protected static final String columnVmVcMoId = vmName + ".vcVmMoId";

   public GroupTabularInfoRepositoryImpl(Class<T> type) {
      super(type);
   }

   protected abstract String constructReadGroupQuery();

   /**
    * The count query must already contain a where clause, because applyFilter appends " and (...)"
    * directly to it. A non-null siteMoId or groupMoIds adds the same restriction as readGroups.
    */
   protected abstract StringBuilder constructCountGroupsQuery(String siteMoId, String[] groupMoIds);

   /**
    * Every key in filterValues must match a named parameter in strQuery. applyFilter guarantees
    * this by using the property name for both.
    */
   protected Page<Object[]> readGroupsPage(String strQuery, Map<String, Object> filterValues, int capacity, int startIndex) {
      Query query = this.manager.createQuery(strQuery);
      for (Map.Entry<String, Object> entry : filterValues.entrySet()) {
         query.setParameter(entry.getKey(), entry.getValue());
      }
      // Paging is delegated to the inherited genericReadPage, which applies the capacity and start
      // index.
      return genericReadPage(capacity, startIndex, query);
   }

   protected Object[] readGroup(String strQuery, Map<String, Object> filterValues) {
      Query query = this.manager.createQuery(strQuery);
      for (Map.Entry<String, Object> entry : filterValues.entrySet()) {
         query.setParameter(entry.getKey(), entry.getValue());
      }

      try {
         // If several rows match, the JPA getSingleResult call throws NonUniqueResultException,
         // which is not caught here.
         return (Object[]) query.getSingleResult();
      } catch (NoResultException e) {
         // Both a missing row and an entity that cannot be found are reported as null, so callers
         // cannot tell the two cases apart.
         return null;
      } catch (EntityNotFoundException e) {
         return null;
      }
   }

   /**
    * The mapping is positional: property i gets column i. groupView must therefore have at least
    * allProperties.size() elements, in the same order as the select list.
    */
   protected Map<String, Object> convertGroupViewToPropertiesMap(Object[] groupView, List<String> allProperties) {
      Map<String, Object> properties = new HashMap<>();
      for (int i = 0; i < allProperties.size(); i++) {
         properties.put(allProperties.get(i), groupView[i]);
      }
      return properties;
   }

   protected abstract Map<String, Object> convertGroupViewToPropertiesMap(Object[] groupView);

   protected abstract ReplicationTabularInfo extractTabularInfo(Map<String, Object> properties);

   /**
    * The result keeps the iteration order of groupViewContent and has one entry per row, with the
    * two abstract hooks applied to each row in turn.
    */
   protected List<ReplicationTabularInfo> extractTabularInfoCollection(Collection<Object[]> groupViewContent) {
      List<ReplicationTabularInfo> resultList = new ArrayList<>();
      for (Object[] currentRow : groupViewContent) {
         Map<String, Object> properties = convertGroupViewToPropertiesMap(currentRow);
         ReplicationTabularInfo tabularInfo = extractTabularInfo(properties);
         resultList.add(tabularInfo);
      }
      return resultList;
   }

   /**
    * A null row, as returned by readGroup(String, Map) when nothing is found, maps to null instead
    * of reaching the subclass hooks.
    */
   protected ReplicationTabularInfo readGroup(Object[] groupView) {
      if (groupView == null) {
         return null;
      }

      Map<String, Object> properties = convertGroupViewToPropertiesMap(groupView);
      return extractTabularInfo(properties);
   }

   protected List<? extends ReplicationTabularInfo> readGroups(Collection<Object[]> groupViewContent) {
      // For an empty page this returns an immutable empty list, and otherwise a new ArrayList.
      if (groupViewContent.isEmpty()) {
         return Collections.emptyList();
      }

      return extractTabularInfoCollection(groupViewContent);
   }

   protected List<? extends ReplicationTabularInfo> readGroups(int capacity, int startIndex, String queryStr, Map<String, Object> filterValues) {
      List<? extends ReplicationTabularInfo> resultList = null;

      Page<Object[]> groupsView = readGroupsPage(queryStr, filterValues, capacity, startIndex);
      Collection<Object[]> groupViewContent = groupsView.content();
      resultList = readGroups(groupViewContent);

      return resultList;
   }

   private int countGroups(String queryStr, Map<String, Object> filterValues) {
      Query query = manager.createQuery(queryStr);

      for (Map.Entry<String, Object> entry : filterValues.entrySet()) {
         query.setParameter(entry.getKey(), entry.getValue());
      }

      // A count query that returns no row yields 0. An aggregate count normally returns a single
      // row, so this is only a fallback.
      Number result = 0;

      try {
         result = (Number) query.getSingleResult();
      } catch (NoResultException e) {
         // returns 0.
      }

      return result.intValue();
   }

   /**
    * Builds the subclass count query, appends the filter clause while collecting its parameter
    * values, and then runs the count with those bindings and the site and group ids.
    */
   public int countGroups(FilteringSpec filter, String siteMoId, String[] groupMoIds) {
      StringBuilder querySb = constructCountGroupsQuery(siteMoId, groupMoIds);
      Map<String, Object> filterValues = new HashMap<>();
      GroupTabularSortingAndFilteringUtils.applyFilter(querySb, filter, filterValues, this);
      if (siteMoId != null) {
         filterValues.put("siteMoId", siteMoId);
      }
      if (groupMoIds != null) {
         filterValues.put("groupMoIds", Arrays.asList(groupMoIds));
      }

      String queryStr = querySb.toString();
      return countGroups(queryStr, filterValues);
   }
}
