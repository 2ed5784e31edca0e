/*
 * Base HbrDiskEntity repository plus a single lookup by replication id string.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.replica.HbrDiskEntity;
import com.vmware.jvsl.persistence.Repository;

public interface HbrDiskRepository extends Repository<HbrDiskEntity> {

   public HbrDiskEntity findByReplicationId(String replicationId);
}
