/*
 * Base repository for virtual machine entities, generic in the entity subtype T, which is handed
 * to EntityAdapter to fix the type its inherited operations work on. The four constructors forward
 * the type together with whatever mix of database service, entity manager and transaction the
 * caller supplies. Its one query finds a VM by instance UUID.
 * SecondaryVirtualMachineRepositoryImpl extends it with T set to its own entity and overrides that
 * lookup.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.VirtualMachineRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * Repository implementation for {@link VirtualMachineEntity}.
 *
 */
public class VirtualMachineRepositoryImpl<T extends VirtualMachineEntity>
      extends EntityAdapter<T> implements VirtualMachineRepository<T> {
   public VirtualMachineRepositoryImpl(Class<T> type) {
      super(type);
   }

   public VirtualMachineRepositoryImpl(Class<T> type, DatabaseService dbService) {
      super(type, dbService);
   }

   public VirtualMachineRepositoryImpl(Class<T> type, EntityManager em) {
      super(type, em);
   }

   public VirtualMachineRepositoryImpl(Class<T> type, EntityManager em, EntityTransaction tr) {
      super(type, em, tr);
   }

   /**
    * The query names VirtualMachineEntity, not T, so it is not limited to the subtype this
    * repository was built for. A null UUID returns null without a query, and the UUID is compared
    * in its string form.
    */
   @Override
   public VirtualMachineEntity findVmForInstanceUuid(UUID uuid) {
      if (uuid == null) {
         return null;
      }

      String tableName = VirtualMachineEntity.class.getCanonicalName();
      String strQuery = new StringBuilder().append("select obj from ")
                                           .append(tableName)
                                           .append(" obj where obj.instanceUuid = :uuid")
                                           .toString();
      try {
         Query query = manager.createQuery(strQuery);
         query.setParameter("uuid", uuid.toString());
         // Only NoResultException is caught, so if two rows share the UUID the JPA
         // NonUniqueResultException reaches the caller.
         return (VirtualMachineEntity) query.getSingleResult();
      } catch (NoResultException e) {
         return null;
      }
   }
}
