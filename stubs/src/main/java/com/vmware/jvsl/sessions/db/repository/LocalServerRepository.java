/* Stand-in for the session library's repository of this site's record. */
package com.vmware.jvsl.sessions.db.repository;

import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;

public interface LocalServerRepository extends Repository<LocalServerEntity> {
   /** The record of this site; IllegalStateException when none is stored. */
   LocalServerEntity getLocalSite();
}
