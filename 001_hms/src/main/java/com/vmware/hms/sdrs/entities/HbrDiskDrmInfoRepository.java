/*
 * Per-disk store, keyed by replicated disk id, of a space requirement, the datastores for a
 * single-host move, and a movability flag. Getters read each value on its own and update methods
 * replace one value. setDiskDrmInfo registers all three at once and returns what is stored.
 * removeDiskDrmInfo drops every value for the id.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public interface HbrDiskDrmInfoRepository {
	Long getDiskSpaceRequirements(String replicatedDiskId);

	List<ManagedObjectReference> getDiskDatastoresForSingleMove(
			String replicatedDiskId);

	Boolean isDiskMovable(String replicatedDiskId);

	void updateDiskSpaceRequirements(String replicatedDiskId,
			Long spaceRequirements);

	void updateDiskDatastoresForSingleHostMove(String replicatedDiskId,
			List<ManagedObjectReference> datastoresForSingleHostMove);

	void updateDiskIsMovable(String replicatedDiskId, Boolean isMovable);

	DrmInfoEntity setDiskDrmInfo(String replicatedDiskId,
			Long spaceRequirements,
			List<ManagedObjectReference> datastoresForSingleHostMove);

	DrmInfoEntity setDiskDrmInfo(String replicatedDiskId,
			Long spaceRequirements,
			List<ManagedObjectReference> datastoresForSingleHostMove,
			Boolean isMovable);

	void removeDiskDrmInfo(String replicatedDiskId);
}
