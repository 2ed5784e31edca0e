/*
 * Generic repository for VcVmReplicationTagEntity records, with no extra queries.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.VcVmReplicationTagEntity;
import com.vmware.jvsl.persistence.Repository;

public interface VcVmReplicationTagRepository extends Repository<VcVmReplicationTagEntity> {}
