/*
 * Stores network mappings per peer site in the database and keeps them in an in-memory cache keyed
 * by peer id, then by source network id. It uses that cache to resolve each source NIC of a
 * secondary VM to its recovery and test recovery networks. getReplicationNicNetworkMappingInfo
 * gets the VM's peer id through the secondary VM repository and fetches that peer's map through
 * getNetworkMappingsMap, which loads from the database only on a cache miss.
 * setPeerNetworkMappings rewrites a peer's rows and replaces or drops its cache entry, while
 * getAllNetworkMappings reads the table directly without touching the cache. Every method that
 * reads or writes the shared HashMap cache is synchronized on the instance.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.NetworkMappingEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.SourceVmNicEntity;
import com.vmware.hms.db.repository.NetworkMappingRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.vim.binding.hms.VirtualMachine;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for NetworkMappingEntity rows that also caches the converted mappings per peer, so
 * reads after the first one skip the database until the mappings are rewritten.
 */
public class NetworkMappingRepositoryImpl extends EntityAdapter<NetworkMappingEntity>
        implements NetworkMappingRepository {

    // Looked up by raw mo-value.
    @Autowired
    private SecondaryVirtualMachineRepository secondaryVirtualMachineRepository;

    /**
     * This map stores peerId to {sourceNetworkId to NetworkMapping}
     */
    private final Map<String, Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping>> mappingsCache
               = new HashMap<String, Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping>>();


    public NetworkMappingRepositoryImpl() {
        super(NetworkMappingEntity.class);
    }

    /**
     * Builds one NicNetworkInfo per source NIC, keyed by MAC; an empty NIC list gives an empty
     * map. For example, a NIC on network "n2" with parent "n1", when the peer map holds only "n1",
     * gets hasMapping true and n1's two target ids.
     */
    @Override
    public Map<String, VirtualMachine.NicNetworkInfo> getReplicationNicNetworkMappingInfo(SecondaryVirtualMachineEntity vmEntity) {
        Map<String, VirtualMachine.NicNetworkInfo> result = new HashMap<String, VirtualMachine.NicNetworkInfo>();

        // The peer id is the UUID string of the source site of the group, read from the entity
        // reloaded by mo-value rather than from the passed instance.
        String peerId = getVmPeerId(vmEntity);
        Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping> mappings = getNetworkMappingsMap(peerId);
        List<SourceVmNicEntity> nics = vmEntity.getSourceVmNics();
        for(SourceVmNicEntity nicInfo : nics) {
            VirtualMachine.NicNetworkInfo nic = new VirtualMachine.NicNetworkInfo();
            nic.setMacAddress(nicInfo.getMac());
            nic.setNetworkId(nicInfo.getNetworkId());
            nic.setParentNetworkId(nicInfo.getParentNetworkId());
            nic.setNetworkName(nicInfo.getNetworkName());

            // A NIC without a network id skips the lookup entirely and is still reported as
            // mapped.
            if (nicInfo.getNetworkId() == null) {
                // No network id: treated as mapped, without recovery networks
                nic.setHasMapping(true);
                nic.setRecoveryNetworkId(null);
                nic.setTestRecoveryNetworkId(null);
            } else {
                // Look for a mapping of the network first, then of its parent network.
                // If none of those exists we don't have a mapping
                com.vmware.vim.binding.hms.remote.NetworkMapping mapping =
                        mappings.get(nicInfo.getNetworkId());
                // The parent network is consulted only when the NIC's own network has no entry, so
                // a direct mapping always wins over the parent's.
                if(mapping == null && nicInfo.getParentNetworkId() != null) {
                    mapping = mappings.get(nicInfo.getParentNetworkId());
                }
                if(mapping == null) {
                    nic.setHasMapping(false);
                    nic.setRecoveryNetworkId(null);
                    nic.setTestRecoveryNetworkId(null);
                } else {
                    nic.setHasMapping(true);
                    String targetRecoveryNetId = mapping.getTargetRecoveryNetworkId();
                    nic.setRecoveryNetworkId(targetRecoveryNetId);
                    String targetTestRecoveryNetId = mapping.getTargetTestRecoveryNetworkId();
                    nic.setTestRecoveryNetworkId(targetTestRecoveryNetId);
                }
            }
            // Two NICs with the same MAC collapse into one entry, and the later NIC in the list
            // wins.
            result.put(nicInfo.getMac(), nic);
        }
        return result;
    }

    @Transactional(readOnly = true)
    private String getVmPeerId(final SecondaryVirtualMachineEntity vmEntity) {
        SecondaryVirtualMachineEntity entity = secondaryVirtualMachineRepository.find(vmEntity.getMoValue());
        return entity.getGroupEntity().getSourceSite().getUuid().toString();
    }

    public synchronized Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping> getNetworkMappingsMap(
            String peerId) {
        // An empty map is cached too, so a peer without rows is not queried again until
        // setPeerNetworkMappings changes its entry.
        if (!mappingsCache.containsKey(peerId)) {
            Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping> peerNetworkMap;
            peerNetworkMap = getNetworkMappingsMapTx(peerId);
            mappingsCache.put(peerId, peerNetworkMap);
        }
        // Returns the cached map object itself, so any change a caller makes to it also changes
        // what later calls see.
        return mappingsCache.get(peerId);
    }

    @Transactional(readOnly = true)
    private Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping> getNetworkMappingsMapTx(String peerId) {
        // JPQL that selects every stored mapping for the given peer, using the entity class name
        // as the entity name.
        final String selectStatement = new StringBuilder()
                .append("SELECT obj FROM ")
                .append(type.getCanonicalName())
                .append(" obj")
                .append(" WHERE obj.peerId = :peerId")
                .toString();
        Query query = this.manager.createQuery(selectStatement);
        query.setParameter("peerId", peerId);


        @SuppressWarnings("unchecked")
        List<NetworkMappingEntity> result = query.getResultList();
        if (result.size() < 1) {
            result = Collections.emptyList();
        }

        // result second level map
        Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping> peerNetworkMap =
                new HashMap<String, com.vmware.vim.binding.hms.remote.NetworkMapping>();
        for (NetworkMappingEntity entity : result) {
            com.vmware.vim.binding.hms.remote.NetworkMapping mapping = modelFromEntity(entity);
            // When several rows share a source network id, the last one returned replaces the
            // earlier ones.
            peerNetworkMap.put(mapping.getSourceNetworkId(), mapping);
        }

        return peerNetworkMap;
    }

    @Override
    public synchronized com.vmware.vim.binding.hms.remote.NetworkMapping[] getPeerNetworkMappings(String peerId) {
        // The array order follows HashMap iteration and carries no meaning.
        return getNetworkMappingsMap(peerId)
                .values()
                .toArray(new com.vmware.vim.binding.hms.remote.NetworkMapping[0]);
    }

    /**
     * Replaces all mappings of a peer: existing rows are deleted first, then only entries with at
     * least one target id are inserted and cached.
     */
    @Override
    public synchronized void setPeerNetworkMappings(String peerId,
            com.vmware.vim.binding.hms.remote.NetworkMapping[] mappings) {
        // Delete the existing mappings
        this.deletePeerMappings(peerId);

        // Refresh mapping state
        Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping> peerNetworkMap = new HashMap<String, com.vmware.vim.binding.hms.remote.NetworkMapping>();
        for(com.vmware.vim.binding.hms.remote.NetworkMapping mapping : mappings) {

            // If both target recovery and target test recovery network ids are null this is not considered configured.
            if (mapping.getTargetRecoveryNetworkId() == null && mapping.getTargetTestRecoveryNetworkId() == null) {
                continue;
            }

            // Insert the new mappings.
            NetworkMappingEntity entity = entityFromModel(peerId, mapping);
            // The cache stores the caller's mapping object rather than one rebuilt from the saved
            // entity.
            this.create(entity);

            // Cache the mapping.
            peerNetworkMap.put(mapping.sourceNetworkId, mapping);
        }

        // If every entry was skipped, the cache entry is dropped, so the next read queries the
        // now-empty table and caches an empty map.
        if (peerNetworkMap.isEmpty()) {
            mappingsCache.remove(peerId);
        } else {
            mappingsCache.put(peerId, peerNetworkMap);
        }
    }

    /**
     * Bulk JPQL delete of every row for the peer; it does not update mappingsCache, which the
     * caller handles.
     */
    private void deletePeerMappings(final String peerId) {
        final String deleteStatement = new StringBuilder()
                .append("DELETE FROM ")
                .append(this.type.getCanonicalName())
                .append(" obj WHERE ")
                .append("obj.peerId = :peerId")
                .toString();
        final Query deleteQuery = this.manager.createQuery(deleteStatement);
        deleteQuery.setParameter("peerId", peerId);
        deleteQuery.executeUpdate();
    }

    /**
     * The peer id is not part of the model object, so it is passed in separately and stored on the
     * entity.
     */
    private NetworkMappingEntity entityFromModel(String peerId,
            com.vmware.vim.binding.hms.remote.NetworkMapping mapping) {
        NetworkMappingEntity result = new NetworkMappingEntity();
        result.setPeerId(peerId);
        result.setSourceNetworkId(mapping.getSourceNetworkId());
        result.setTargetRecoveryNetworkId(mapping.getTargetRecoveryNetworkId());
        result.setTargetTestRecoveryNetworkId(mapping.getTargetTestRecoveryNetworkId());
        return result;
    }

    /**
     * The reverse conversion drops the peer id, which callers keep as the outer map key.
     */
    private com.vmware.vim.binding.hms.remote.NetworkMapping modelFromEntity(NetworkMappingEntity entity) {
        com.vmware.vim.binding.hms.remote.NetworkMapping result = new com.vmware.vim.binding.hms.remote.NetworkMapping();
        result.setSourceNetworkId(entity.getSourceNetworkId());
        result.setTargetRecoveryNetworkId(entity.getTargetRecoveryNetworkId());
        result.setTargetTestRecoveryNetworkId(entity.getTargetTestRecoveryNetworkId());
        return result;
    }

    /**
     * Returns the _whole_ table, grouped by peer id.
     */
    @Override
    public synchronized Map<String, Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping>>
      getAllNetworkMappings() {
        // Builds fresh maps from every row on each call; peers with no rows do not appear, and
        // within a peer a duplicate source network id keeps the last row.
        Map<String, Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping>> result =
                new HashMap<String, Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping>>();
        List<NetworkMappingEntity> queryResult = this.list();
        for(NetworkMappingEntity entity : queryResult) {
            String peerId = entity.getPeerId();
            if (!result.containsKey(peerId)) {
                result.put(peerId, new HashMap<>());
            }
            Map<String, com.vmware.vim.binding.hms.remote.NetworkMapping> peerMap = result.get(peerId);
            peerMap.put(entity.getSourceNetworkId(), modelFromEntity(entity));
        }
        return result;
    }
}
