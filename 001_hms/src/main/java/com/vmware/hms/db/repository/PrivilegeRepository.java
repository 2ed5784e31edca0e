/*
 * Finds privileges by name, server id and default-HMS flag, typed by the Class passed in, so
 * callers get a List of that PrivilegeEntity subtype.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.security.authorization.PrivilegeEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;

public interface PrivilegeRepository extends Repository<PrivilegeEntity> {
   public <T extends PrivilegeEntity> List<T> getPrivilegesByName(
      String privilegeName, String serverId, Boolean isDefaultHms, Class<T> clazz);
}
