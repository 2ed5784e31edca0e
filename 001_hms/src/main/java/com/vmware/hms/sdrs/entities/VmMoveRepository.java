/*
 * Repository contract for VmMoveEntity that adds nothing to the generic Repository methods.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.jvsl.persistence.Repository;

public interface VmMoveRepository extends Repository<VmMoveEntity> {
}
