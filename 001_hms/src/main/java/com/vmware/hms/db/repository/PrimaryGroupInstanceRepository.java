/*
 * Stores, finds and removes PrimaryGroupInstanceEntity records keyed by group MoId; put takes the
 * key and the entity separately.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.PrimaryGroupInstanceEntity;

public interface PrimaryGroupInstanceRepository {
   void put(String groupMoId, PrimaryGroupInstanceEntity instance);

   void removeByGroupMoId(String groupMoId);

   PrimaryGroupInstanceEntity findByGroupMoId(String groupMoId);
}
