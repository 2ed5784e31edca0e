/*
 * Adds removal of entries by host id to the HostKeyEntity repository.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.vmcrypt.hks.HostKeyEntity;
import com.vmware.jvsl.persistence.Repository;

public interface HostKeyRepository extends Repository<HostKeyEntity> {
   void removeByHostId(String hostId);
}
