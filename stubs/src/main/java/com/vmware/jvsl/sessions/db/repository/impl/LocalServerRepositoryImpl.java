/* Stand-in for the session library's JPA repository of this site's record. */
package com.vmware.jvsl.sessions.db.repository.impl;

import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.db.repository.LocalServerRepository;

import java.util.List;

public class LocalServerRepositoryImpl extends EntityAdapter<LocalServerEntity> implements LocalServerRepository {

   public LocalServerRepositoryImpl() {
      super(LocalServerEntity.class);
   }

   public LocalServerRepositoryImpl(DatabaseService dbService) {
      super(LocalServerEntity.class, dbService);
   }

   @Override
   public LocalServerEntity getLocalSite() {
      List<LocalServerEntity> sites = list();
      if (sites.isEmpty()) {
         throw new IllegalStateException("Missing local site data.");
      }
      return sites.get(0);
   }
}
