/*
 * Immutable value holder returned by the disk and VM DRM info repositories after a set call. It
 * carries a space requirement, the datastores usable for a single-host move, and an optional
 * movability flag.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.hms.db.entities.BaseEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class DrmInfoEntity extends BaseEntity {
	private final long spaceRequirement;
	private final List<ManagedObjectReference> datastoresForSingleHostMove;
	/**
	 * Null when the entry has no movability, as for VM entries.
	 */
	private final Boolean isMovable;

	public DrmInfoEntity(long spaceRequirement,
			List<ManagedObjectReference> datastoresForSingleHostMove,
			Boolean isMovable) {
		this.spaceRequirement = spaceRequirement;
		this.datastoresForSingleHostMove = datastoresForSingleHostMove;
		this.isMovable = isMovable;
	}

	public long getSpaceRequirement() {
		return spaceRequirement;
	}

	public List<ManagedObjectReference> getDatastoresForSingleHostMove() {
		return datastoresForSingleHostMove;
	}

	public Boolean isMovable() {
		return isMovable;
	}

}
