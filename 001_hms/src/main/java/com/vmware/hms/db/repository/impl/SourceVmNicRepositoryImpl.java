/*
 * Binds the generic EntityAdapter operations to SourceVmNicEntity and adds no queries; it has only
 * a no-argument constructor.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.SourceVmNicEntity;
import com.vmware.hms.db.repository.SourceVmNicRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

public class SourceVmNicRepositoryImpl extends EntityAdapter<SourceVmNicEntity>
                                     implements SourceVmNicRepository {
   public SourceVmNicRepositoryImpl() {
      super(SourceVmNicEntity.class);
   }
}
