/*
 * Looks up users by name, typed to the requested UserEntity subtype given as a class.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.security.authorization.UserEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;

public interface UserRepository extends Repository<UserEntity> {
   public <T extends UserEntity> List<T> getUsersByName(String name, Class<T> clazz);
}
