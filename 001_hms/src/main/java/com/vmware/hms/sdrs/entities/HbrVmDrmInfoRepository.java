/*
 * Per-VM store, keyed by VM managed-object id, of a space requirement and the datastores for a
 * single-host move. It offers single-value updates, a combined insert-if-missing set, and removal.
 * Unlike the disk store, it keeps no movability.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public interface HbrVmDrmInfoRepository {
	Long getVmSpaceRequirements(String hmsVmMoId);

	List<ManagedObjectReference> getVmDatastoresForSingleMove(String hmsVmMoId);

	void updateVmSpaceRequirements(String hmsVmMoId, Long spaceRequirements);

	void updateVmDatastoresForSingleHostMove(String hmsVmMoId,
			List<ManagedObjectReference> datastoresForSingleHostMove);

	DrmInfoEntity setVmDrmInfo(String hmsVmMoId, Long spaceRequirements,
			List<ManagedObjectReference> datastoresForSingleHostMove);

	void removeVmDrmInfo(String hmsVmMoId);
}
