/* Stand-in for the session library's repository of the local virtualization manager's record. */
package com.vmware.jvsl.sessions.db.repository;

import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;

public interface LocalVcRepository extends Repository<LocalVcEntity> {
   /** The local VC record; IllegalStateException when none is stored. */
   LocalVcEntity getLocalVc();
}
