/*
 * Implements VmMoveRepository by giving the generic EntityAdapter the VmMoveEntity class.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.jvsl.persistence.entities.EntityAdapter;

public class VmMoveRepositoryImpl extends EntityAdapter<VmMoveEntity>
		implements VmMoveRepository {
	public VmMoveRepositoryImpl() {
		super(VmMoveEntity.class);
	}
}
