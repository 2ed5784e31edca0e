/* Stand-in for the session library's JPA repository of the local virtualization manager's record. */
package com.vmware.jvsl.sessions.db.repository.impl;

import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;

import java.util.List;

public class LocalVcRepositoryImpl extends EntityAdapter<LocalVcEntity> implements LocalVcRepository {

   public LocalVcRepositoryImpl() {
      super(LocalVcEntity.class);
   }

   public LocalVcRepositoryImpl(DatabaseService dbService) {
      super(LocalVcEntity.class, dbService);
   }

   @Override
   public LocalVcEntity getLocalVc() {
      List<LocalVcEntity> vcs = list();
      if (vcs.isEmpty()) {
         throw new IllegalStateException("Missing local VC data.");
      }
      return vcs.get(0);
   }
}
