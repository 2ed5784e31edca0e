/*
 * Keeps VM DRM info in memory in two concurrent maps keyed by VM managed-object id. Updates
 * overwrite one value after turning null into 0 or an empty list, which the maps require because
 * they reject null values. setVmDrmInfo stores only values not already present and returns what
 * the maps hold afterwards.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HbrVmDrmInfoRepositoryImpl implements HbrVmDrmInfoRepository {
	private final ConcurrentHashMap<String, Long> vmRequirements = new ConcurrentHashMap<>(
			100);
	private final ConcurrentHashMap<String, List<ManagedObjectReference>> datastoresForSingleMove = new ConcurrentHashMap<>(
			100);

	@Override
	public Long getVmSpaceRequirements(String hmsVmMoId) {
		return vmRequirements.get(hmsVmMoId);
	}

	@Override
	public List<ManagedObjectReference> getVmDatastoresForSingleMove(
			String hmsVmMoId) {
		return datastoresForSingleMove.get(hmsVmMoId);
	}

	@Override
	public void updateVmSpaceRequirements(String hmsVmMoId,
			Long spaceRequirements) {
		// Null becomes 0 so the map can hold it.
		if (spaceRequirements == null) {
			spaceRequirements = 0L;
		}

		vmRequirements.put(hmsVmMoId, spaceRequirements);
	}

	@Override
	public void updateVmDatastoresForSingleHostMove(String hmsVmMoId,
			List<ManagedObjectReference> datastoresForSingleHostMove) {
		if (datastoresForSingleHostMove == null) {
			datastoresForSingleHostMove = Collections.emptyList();
		}

		datastoresForSingleMove.put(hmsVmMoId, datastoresForSingleHostMove);
	}

	@Override
	public DrmInfoEntity setVmDrmInfo(String hmsVmMoId, Long spaceRequirements,
			List<ManagedObjectReference> datastoresForSingleHostMove) {
		if (spaceRequirements == null) {
			spaceRequirements = 0L;
		}
		if (datastoresForSingleHostMove == null) {
			datastoresForSingleHostMove = Collections.emptyList();
		}

		// Existing values win: with 200 stored and 300 passed, the map keeps 200 and the entity
		// reports 200. The two putIfAbsent calls are separate, so a concurrent set may interleave
		// between them.
		Long previousRequirements = vmRequirements.putIfAbsent(hmsVmMoId,
				spaceRequirements);
		List<ManagedObjectReference> previousDatastores = datastoresForSingleMove
				.putIfAbsent(hmsVmMoId, datastoresForSingleHostMove);
		Long currentRequirements = previousRequirements == null ? spaceRequirements
				: previousRequirements;
		List<ManagedObjectReference> currentDatastores = previousDatastores == null ? datastoresForSingleHostMove
				: previousDatastores;
		// VM entries keep no movability information, so isMovable is null.
		return new DrmInfoEntity(currentRequirements, currentDatastores, null);
	}

	@Override
	public void removeVmDrmInfo(String hmsVmMoId) {
		// After removal, getters return null rather than 0 or an empty list.
		vmRequirements.remove(hmsVmMoId);
		datastoresForSingleMove.remove(hmsVmMoId);
	}
}
