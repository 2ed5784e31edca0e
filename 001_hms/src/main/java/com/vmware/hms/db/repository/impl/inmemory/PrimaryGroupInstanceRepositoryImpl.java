/*
 * Keeps the latest instance of each outgoing (primary) replication group in memory, keyed by the
 * group's moId; a put replaces the previous one. Nothing survives a restart.
 */
package com.vmware.hms.db.repository.impl.inmemory;

import com.vmware.hms.db.entities.PrimaryGroupInstanceEntity;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrimaryGroupInstanceRepositoryImpl implements PrimaryGroupInstanceRepository {

   private final Map<String, PrimaryGroupInstanceEntity> instances = new ConcurrentHashMap<>();

   /** A null instance removes the group's entry. */
   @Override
   public void put(String groupMoId, PrimaryGroupInstanceEntity instance) {
      if (instance == null) {
         instances.remove(groupMoId);
      } else {
         instances.put(groupMoId, instance);
      }
   }

   @Override
   public void removeByGroupMoId(String groupMoId) {
      instances.remove(groupMoId);
   }

   @Override
   public PrimaryGroupInstanceEntity findByGroupMoId(String groupMoId) {
      return instances.get(groupMoId);
   }
}
