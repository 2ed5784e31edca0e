/*
 * Stores user records and looks them up by name, letting the caller choose which UserEntity
 * subtype to query. Every constructor fixes the entity type to UserEntity and differs only in how
 * the database service, manager or transaction are supplied.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.repository.UserRepository;
import com.vmware.hms.security.authorization.UserEntity;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

public class UserRepositoryImpl extends EntityAdapter<UserEntity>
                     implements UserRepository {
   public UserRepositoryImpl() {
      super(UserEntity.class);
   }

   public UserRepositoryImpl(DatabaseService dbService){
      super(UserEntity.class, dbService);
   }

   public UserRepositoryImpl(EntityManager manager) {
      super(UserEntity.class, manager);
   }

   public UserRepositoryImpl(EntityManager manager, EntityTransaction transaction) {
      super(UserEntity.class, manager, transaction);
   }

   /**
    * The query names objClass, not UserEntity, so the caller picks the entity subtype and the
    * result list is typed to match. Every row with that name is returned, and the list is empty
    * when there are none.
    */
   @Override
   public <T extends UserEntity> List<T> getUsersByName(String name, Class<T> objClass) {
      Query objQuery = manager.createQuery(
            "select obj from " + objClass.getName() + " obj " + "where obj.name = ?")
                                      .setParameter(1, name);
      return objQuery.getResultList();
   }

}
