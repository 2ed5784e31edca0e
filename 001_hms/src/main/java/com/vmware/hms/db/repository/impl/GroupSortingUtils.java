/*
 * Turns client SortingSpec arrays for groups into an ordered map of field to direction and appends
 * it to a JPQL query as an order by clause. prepareSorter parses each key as a Group.Property and
 * each order as a Sorter.Order, then asks the mapper for the entity field. applySortings collects
 * the result in a LinkedHashMap, so the clause follows the order of the request.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.entities.Sorter;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.SortingSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupSortingUtils {
    /**
     * Log messages are recorded under EntityAdapter's logger name, not under this class.
     */
    private static final Logger log = LoggerFactory.getLogger(EntityAdapter.class.getCanonicalName());

    public static interface GroupPropertyToFieldMapper {
        String toField(Group.Property property);
    }

    /**
     * Null or empty sortings leave result untouched, so no default ordering is added here.
     */
    public static <V extends Map<String, Sorter.Order>> void prepareSorter(SortingSpec[] sortings, GroupPropertyToFieldMapper mapper, V result) {
        if ((sortings == null) || (sortings.length == 0)) {
            return;
        }

        for (SortingSpec sorting : sortings) {
            Group.Property property;
            try {
                property = Group.Property.valueOf(sorting.getKey());
            } catch (IllegalArgumentException e) {
                log.warn("Cannot sort groups by property " + sorting.getKey(), e);
                // An unknown key is skipped with a warning instead of failing the whole request.
                continue;
            }
            // A null or unparseable order stays null, and the query then falls back to the
            // database's default direction.
            Sorter.Order order = null;
            if (sorting.getOrder() != null) {
                try {
                    order = Sorter.Order.valueOf(sorting.getOrder());
                } catch (IllegalArgumentException e) {
                    log.warn("Cannot determine valid order for Group sorting property " + sorting.getKey() + ", provided value was " + sorting.getOrder()
                            + ". Continue with default order.", e);
                }
            }
            String field = mapper.toField(property);
            if (field != null) {
                // A repeated field overwrites the earlier direction, and in a LinkedHashMap it
                // keeps its first position.
                result.put(field, order);
            }
        }
    }

    public static void applySortings(StringBuilder strQuery, SortingSpec[] sortings, GroupPropertyToFieldMapper mapper) {
        // Add ordering clause
        Map<String, Sorter.Order> sorter = new LinkedHashMap<>();
        prepareSorter(sortings, mapper, sorter);
        if (!sorter.isEmpty()) {
            // For example, name with ASC followed by rpo with no order gives " order by name ASC,
            // rpo".
            strQuery.append(" order by");

            List<java.util.Map.Entry<String, Sorter.Order>> entries = new ArrayList<java.util.Map.Entry<String, Sorter.Order>>(sorter.entrySet());
            int entriesSize = entries.size();
            for (int i = 0; i < entriesSize; ++i) {
                java.util.Map.Entry<String, Sorter.Order> currentEntry = entries.get(i);
                strQuery.append(" " + currentEntry.getKey());
                if (currentEntry.getValue() != null) {
                    strQuery.append(" " + currentEntry.getValue());
                }
                // A comma goes between entries only, never after the last one.
                if (i != entriesSize - 1) {
                    strQuery.append(",");
                }
            }
        }
    }

}
