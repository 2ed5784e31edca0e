/*
 * Adds to the HbrHostEntity repository a lookup by host VC MoId together with an HBR UUID.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HbrHostEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.UUID;

public interface HbrHostRepository extends Repository<HbrHostEntity> {

   HbrHostEntity findByHostVcMoIdAndHbr(String hostId, UUID uuid);
}
