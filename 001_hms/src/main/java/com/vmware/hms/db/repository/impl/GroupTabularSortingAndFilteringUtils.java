/*
 * Builds the order by and filter clauses for tabular group queries from client SortingSpec and
 * FilteringSpec arrays. Property keys are parsed as ReplicationTabularInfo.TabularProperty, and a
 * mapper turns each one into a query field and says whether it can be filtered. applyFilter writes
 * named parameters into the query text and fills filterValues with the values to bind under the
 * same names, so the query and the map must be used together.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.entities.Sorter;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.PropertySpec;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupTabularSortingAndFilteringUtils {

   /**
    * Log messages are recorded under EntityAdapter's logger name, not under this class.
    */
   private static final Logger log = LoggerFactory.getLogger(EntityAdapter.class.getCanonicalName());

   public static interface GroupTabularPropertyToFieldMapper {
      String toField(ReplicationTabularInfo.TabularProperty property);

      boolean isFilteringSupported(ReplicationTabularInfo.TabularProperty property);
   }

   public static <V extends Map<String, Sorter.Order>> void prepareSorter(SortingSpec[] sortings, GroupTabularPropertyToFieldMapper mapper, V result) {
      if ((sortings == null) || (sortings.length == 0)) {
         // With no sortings, the order is by group MO value ascending only, so paging stays
         // deterministic.
         result.put("gr.moValue", Sorter.Order.ASC);
         return;
      }

      for (SortingSpec sorting : sortings) {
         ReplicationTabularInfo.TabularProperty property;
         try {
            property = ReplicationTabularInfo.TabularProperty.valueOf(sorting.getKey());
         } catch (IllegalArgumentException e) {
            log.warn("Cannot sort replications by property " + sorting.getKey(), e);
            continue;
         }
         Sorter.Order order = null;
         if (sorting.getOrder() != null) {
            try {
               order = Sorter.Order.valueOf(sorting.getOrder());
            } catch (IllegalArgumentException e) {
               log.warn("Cannot determine valid order for replication sorting property " + sorting.getKey() + ", provided value was " + sorting.getOrder()
                     + ". Continue with default order.", e);
            }
         }
         String field = mapper.toField(property);
         if (field != null) {
            // A repeated field overwrites the earlier direction. The final put of gr.moValue sets
            // it to ASC, and if a requested field was already gr.moValue, that entry stays at its
            // earlier position.
            result.put(field, order);
         }
      }

      // The group MO id is always the last ordering key.
      result.put("gr.moValue", Sorter.Order.ASC);
   }

   public static void applySortings(StringBuilder strQuery, SortingSpec[] sortings, GroupTabularPropertyToFieldMapper mapper) {
      // Add ordering clause
      Map<String, Sorter.Order> sorter = new LinkedHashMap<>();
      // The sorter is never empty after prepareSorter, so an order by clause is always appended.
      prepareSorter(sortings, mapper, sorter);
      if (!sorter.isEmpty()) {
         strQuery.append(" order by");

         List<java.util.Map.Entry<String, Sorter.Order>> entries = new ArrayList<>(sorter.entrySet());
         int entriesSize = entries.size();
         for (int i = 0; i < entriesSize; ++i) {
            java.util.Map.Entry<String, Sorter.Order> currentEntry = entries.get(i);
            strQuery.append(" " + currentEntry.getKey());
            if (currentEntry.getValue() != null) {
               strQuery.append(" " + currentEntry.getValue());
            }
            if (i != entriesSize - 1) {
               strQuery.append(",");
            }
         }
      }
   }

   /**
    * The appended text starts with " and (", so strQuery must already end inside a where clause.
    * Unknown or unfilterable keys throw InvalidArgument, and an unknown joining or matching
    * strategy string throws IllegalArgumentException from valueOf.
    */
   public static void applyFilter(StringBuilder strQuery, FilteringSpec filter, Map<String, Object> filterValues, GroupTabularPropertyToFieldMapper mapper) {

      // A null filter, or one without properties, appends nothing and binds no parameters.
      if ((filter == null) || (filter.getFilteringProperties() == null) || (filter.getFilteringProperties().length == 0)) {
         return;
      }

      strQuery.append(" and (");
      FilteringSpec.JoiningStrategy joiningStrategory;
      if (filter.getJoiningStrategy() != null) {
         joiningStrategory = FilteringSpec.JoiningStrategy.valueOf(filter.getJoiningStrategy());
      } else {
         joiningStrategory = FilteringSpec.JoiningStrategy.OR;
      }

      boolean first = true;
      int paramIndex = 0;
      for (PropertySpec filtering : filter.getFilteringProperties()) {
         if (first) {
            first = false;
         } else {
            // Only an AND strategy joins with " and ". Any other strategy, including the default,
            // joins with " or ".
            strQuery.append(FilteringSpec.JoiningStrategy.AND.equals(joiningStrategory) ? " and " : " or ");
         }

         ReplicationTabularInfo.TabularProperty property;

         try {
            property = ReplicationTabularInfo.TabularProperty.valueOf(filtering.getKey());
         } catch (IllegalArgumentException e) {
            log.error("Cannot filter replications by property " + filtering.getKey(), e);
            throw new InvalidArgument("filteringProperties");
         }
         String field = mapper.toField(property);
         // The mapper must give a field and also allow filtering on it. Otherwise the whole filter
         // is rejected instead of being skipped as sortings are.
         if (field == null || !mapper.isFilteringSupported(property)) {
            log.error("Cannot filter replications by property " + property);
            throw new InvalidArgument("filteringProperties");
         }

         PropertySpec.MatchingStrategy matchingStrategy;
         if (filtering.getMatchingStrategy() != null) {
            matchingStrategy = PropertySpec.MatchingStrategy.valueOf(filtering.getMatchingStrategy());
         } else {
            matchingStrategy = PropertySpec.MatchingStrategy.LIKE;
         }

         // For LIKE matching, both the field and the bound parameter go through lower(), so the
         // match ignores case.
         if (PropertySpec.MatchingStrategy.LIKE.equals(matchingStrategy)) {
            // case-insensitive
            field = "lower(" + field + ")";
         }

         strQuery.append(field);

         // EXACT uses equality. Every other strategy, including the default LIKE, uses like.
         strQuery.append(PropertySpec.MatchingStrategy.EXACT.equals(matchingStrategy) ? " = " : " like ");

         String paramName = property.name() + "_" + paramIndex++;
         if (PropertySpec.MatchingStrategy.LIKE.equals(matchingStrategy)) {
            // The parameter is named after the property plus its position, so the same property
            // given twice binds each value to its own occurrence.
            strQuery.append("lower(:" + paramName + ")");
         } else {
            strQuery.append(":" + paramName);
         }

         // The status value is bound as received, with no wildcards added, even under LIKE
         // matching.
         if (property == ReplicationTabularInfo.TabularProperty.status) {
            // The status value is bound unchanged; other values are bound as strings.
            filterValues.put(paramName, filtering.getValue());
         } else {
            String stringValue = filtering.getValue().toString();
            if (PropertySpec.MatchingStrategy.LIKE.equals(matchingStrategy)) {
               // For example, LIKE with the value "ab" binds "%ab%", giving a case-insensitive
               // substring match on the field. A null value fails above on toString.
               stringValue = "%" + stringValue + "%";
            }
            filterValues.put(paramName, stringValue);
         }
      }

      // The closing parenthesis keeps the joined conditions grouped, so an or between them cannot
      // escape the earlier where conditions.
      strQuery.append(")");
   }
}
