/*
 * Reads privilege entities through JPQL on the entity manager. A single query method selects
 * privileges that match a name, a target and a VIM flag, typed to a caller-chosen subclass of
 * PrivilegeEntity.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.repository.PrivilegeRepository;
import com.vmware.hms.security.authorization.PrivilegeEntity;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

public class PrivilegeRepositoryImpl extends EntityAdapter<PrivilegeEntity>
      implements PrivilegeRepository {

   public PrivilegeRepositoryImpl() {
      super(PrivilegeEntity.class);
   }

   public PrivilegeRepositoryImpl(DatabaseService dbService) {
      super(PrivilegeEntity.class, dbService);
   }

   public PrivilegeRepositoryImpl(EntityManager manager) {
      super(PrivilegeEntity.class, manager);
   }

   public PrivilegeRepositoryImpl(EntityManager manager,
         EntityTransaction transaction) {
      super(PrivilegeEntity.class, manager, transaction);
   }

   /**
    * The entity name in the query comes from objClass, so callers pick which privilege subclass is
    * queried and receive a list of that type.
    */
   @Override
   public <T extends PrivilegeEntity> List<T> getPrivilegesByName(String name,
         String target, Boolean isVimPrivilege, Class<T> objClass) {
      Query objQuery = manager.createQuery(
            new StringBuilder("select obj from ")
                  .append(objClass.getName())
                  .append(" obj ").append("where ")
                  .append("(obj.name = ? and obj.target = ? and obj.isVimPrivilege = ?)").toString());
      // Positional parameters 1 to 3 must stay in the order of the three "?" markers: name,
      // target, isVimPrivilege.
      objQuery.setParameter(1, name);
      objQuery.setParameter(2, target);
      objQuery.setParameter(3, isVimPrivilege);

      // The unchecked cast holds because the query selects only objClass entities.
      @SuppressWarnings("unchecked")
      List<T> listResult = (List<T>) objQuery.getResultList();

      return listResult;
   }
}
