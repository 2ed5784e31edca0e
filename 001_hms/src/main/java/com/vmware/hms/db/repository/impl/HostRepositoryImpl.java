/*
 * Reads stored host records: lists hosts by lifecycle state, compares them against a supplied list
 * of host references to find new or stale ones, and maps host references to product versions.
 * State lookups all go through one filter query built from a state code, and the other checks are
 * built on top of those lookups or on the full host list.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.CompareCondition;
import com.vmware.jvsl.persistence.entities.Condition;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.persistence.entities.Filter;
import com.vmware.jvsl.persistence.entities.NamedParameter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

public class HostRepositoryImpl extends EntityAdapter<HostEntity> implements HostRepository {

    public HostRepositoryImpl() {
        super(HostEntity.class);
    }

    public HostRepositoryImpl(DatabaseService dbService) {
        super(HostEntity.class, dbService);
    }

    public HostRepositoryImpl(EntityManager em) {
        super(HostEntity.class, em);
    }

    public HostRepositoryImpl(EntityManager em, EntityTransaction transaction) {
        super(HostEntity.class, em, transaction);
    }

    /**
     * Builds an equality filter on the state column and binds the state's code rather than the
     * enum itself.
     */
    private List<HostEntity> getHostInState(HostEntity.HostState state) {
        Filter filter = new Filter(HostEntity.class);

        // filter by state
        NamedParameter stateParam = new NamedParameter("state");
        Condition compareState = new CompareCondition(HostEntity.class, "=",
                "state", stateParam);
        filter.addCondition(compareState);

        Query filterQuery = manager.createQuery(filter.prepareStatement());
        filterQuery.setParameter(stateParam.getName(), state.getCode());

        return filterQuery.getResultList();
    }

    @Override
    public List<HostEntity> getAllNewHost() {
        return getHostInState(HostEntity.HostState.NEW);
    }

    @Override
    public List<HostEntity> getAllActiveHost() {
        return getHostInState(HostEntity.HostState.ACTIVE);
    }

    @Override
    public List<HostEntity> getAllRemovedHost() {
        return getHostInState(HostEntity.HostState.REMOVED);
    }

    @Override
    public List<HostEntity> getAllDeletedHost() {
        return getHostInState(HostEntity.HostState.DELETED);
    }

    @Override
    public List<HostEntity> getAllUnsupportedHosts() {
        return getHostInState(HostEntity.HostState.UNSUPPORTED);
    }

    @Override
    public List<HostEntity> getAllDisallowedHosts() {
        return getHostInState(HostEntity.HostState.DISALLOWED);
    }

    @Override
    public List<ManagedObjectReference> getHostsNotInHMSInventory(
            List<ManagedObjectReference> mos) {

        List<ManagedObjectReference> result;

        // A null or empty input gives an empty list that cannot be modified.
        if (mos == null || mos.isEmpty()) {
            result = Collections.emptyList();
            return result;
        }

        List<HostEntity> listOfKnownHost = list();
        result = new ArrayList<>();
        for (ManagedObjectReference currentMoId : mos) {
            // Loads every stored host once and tests membership with a probe entity holding only
            // the reference, so the match relies on HostEntity equality.
            if (!listOfKnownHost.contains(new HostEntity(currentMoId, null, null))) {
                result.add(currentMoId);
            }
        }

        return result;
    }

    @Override
    public List<HostEntity> getHostsToRemove(List<String> mos) {

        // Only new, active and unsupported hosts are candidates; removed, deleted and disallowed
        // ones are never returned.
        List<HostEntity> hostToProcess = new ArrayList<>();
        hostToProcess.addAll(getAllNewHost());
        hostToProcess.addAll(getAllActiveHost());
        hostToProcess.addAll(getAllUnsupportedHosts());

        List<HostEntity> result;
        // With no references given, every candidate host is returned.
        if (mos == null || mos.isEmpty()) {
            result = hostToProcess;
            return result;
        }

        Set<String> vcMoSet = new HashSet<>(mos);
        result = new ArrayList<>();
        for (HostEntity currentHost : hostToProcess) {
            ManagedObjectReference hostsMo = currentHost.getMoRef();
            // Hosts are matched by reference value; with mos host-1 and candidates host-1 and
            // host-2, only host-2 is returned.
            if (!vcMoSet.contains(hostsMo.getValue())) {
                result.add(currentHost);
            }
        }

        return result;
    }

    @Override
    public Map<String, String> getHostsVersionsByMoRefs(Set<String> morefs) {
        // An empty set returns null rather than an empty map, and a null set throws
        // NullPointerException here.
        if (morefs.isEmpty()) {
            return null;
        }

        String queryStr = new StringBuilder("select x").append(" from ")
            .append(HostEntity.class.getCanonicalName()).append(" x")
            .append(" where ").append("x.vcMoId in (:morefs)").toString();
        Query query = manager.createQuery(queryStr);
        query.setParameter("morefs", morefs);

        List<HostEntity> hostEntities = query.getResultList();
        Map<String, String> result = new HashMap<>();
        for (HostEntity hostEntity : hostEntities) {
            // Keys are the reference values of the matched hosts, and a later row with the same
            // key replaces an earlier one.
            result.put(hostEntity.getMoRef().getValue(), hostEntity.getProductVersion());
        }

        return result;
    }
}
