/*
 * Looks up HmsServerEntity records by UUID or by name, each giving one entity, or by address,
 * giving a list.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;
import java.util.UUID;

public interface HmsServerRepository extends Repository<HmsServerEntity> {
   HmsServerEntity findByUUID(UUID id);

   HmsServerEntity findByName(String name);

   List<HmsServerEntity> findByAddress(String address);
}
