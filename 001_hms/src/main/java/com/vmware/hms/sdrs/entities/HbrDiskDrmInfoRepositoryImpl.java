/*
 * Keeps disk DRM info in memory in three concurrent maps keyed by replicated disk id, one map per
 * value, so each value can be read or replaced alone. Null inputs are normalized: space becomes 0,
 * datastores become an empty list, and a null movability removes the entry. So getters return null
 * only for ids never set, removed, or cleared. setDiskDrmInfo fills in only the missing values and
 * reports the stored state.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HbrDiskDrmInfoRepositoryImpl implements HbrDiskDrmInfoRepository {
	private final ConcurrentHashMap<String, Long> disksRequirements = new ConcurrentHashMap<>(
			100);
	private final ConcurrentHashMap<String, List<ManagedObjectReference>> datastoresForSingleMove = new ConcurrentHashMap<>(
			100);
	private final ConcurrentHashMap<String, Boolean> disksMovability = new ConcurrentHashMap<>(
			100);

	@Override
	public Long getDiskSpaceRequirements(String replicatedDiskId) {
		return disksRequirements.get(replicatedDiskId);
	}

	@Override
	public List<ManagedObjectReference> getDiskDatastoresForSingleMove(
			String replicatedDiskId) {
		return datastoresForSingleMove.get(replicatedDiskId);
	}

	@Override
	public Boolean isDiskMovable(String replicatedDiskId) {
		return disksMovability.get(replicatedDiskId);
	}

	@Override
	public void updateDiskSpaceRequirements(String replicatedDiskId,
			Long spaceRequirements) {
		// ConcurrentHashMap rejects null values, so a missing requirement is stored and later read
		// back as 0.
		if (spaceRequirements == null) {
			spaceRequirements = 0L;
		}

		disksRequirements.put(replicatedDiskId, spaceRequirements);
	}

	@Override
	public void updateDiskDatastoresForSingleHostMove(String replicatedDiskId,
			List<ManagedObjectReference> datastoresForSingleHostMove) {
		if (datastoresForSingleHostMove == null) {
			datastoresForSingleHostMove = Collections.emptyList();
		}

		datastoresForSingleMove.put(replicatedDiskId,
				datastoresForSingleHostMove);
	}

	@Override
	public void updateDiskIsMovable(String replicatedDiskId, Boolean isMovable) {
		// Null cannot be stored in the map, so it clears the flag and isDiskMovable then returns
		// null.
		if (isMovable == null) {
			disksMovability.remove(replicatedDiskId);
		} else {
			disksMovability.put(replicatedDiskId, isMovable);
		}
	}

	@Override
	public DrmInfoEntity setDiskDrmInfo(String replicatedDiskId,
			Long spaceRequirements,
			List<ManagedObjectReference> datastoresForSingleHostMove) {
		// Defaults movability to true.
		return setDiskDrmInfo(replicatedDiskId, spaceRequirements,
				datastoresForSingleHostMove, true);
	}

	@Override
	public DrmInfoEntity setDiskDrmInfo(String replicatedDiskId,
			Long spaceRequirements,
			List<ManagedObjectReference> datastoresForSingleHostMove,
			Boolean isMovable) {
		if (spaceRequirements == null) {
			spaceRequirements = 0L;
		}

		if (datastoresForSingleHostMove == null) {
			datastoresForSingleHostMove = Collections.emptyList();
		}

		// Existing values win. If 500 is stored and 800 is passed, 500 stays and is returned.
		// Space and datastores are checked separately, so one may be new while the other is old.
		Long previousRequirements = disksRequirements.putIfAbsent(
				replicatedDiskId, spaceRequirements);
		List<ManagedObjectReference> previousDatastores = datastoresForSingleMove
				.putIfAbsent(replicatedDiskId, datastoresForSingleHostMove);
		Long currentRequirements = previousRequirements == null ? spaceRequirements
				: previousRequirements;
		List<ManagedObjectReference> currentDatastores = previousDatastores == null ? datastoresForSingleHostMove
				: previousDatastores;
		// Unlike the other two values, movability is always overwritten, and the returned entity
		// carries the argument as given.
		updateDiskIsMovable(replicatedDiskId, isMovable);
		return new DrmInfoEntity(currentRequirements, currentDatastores,
				isMovable);
	}

	@Override
	public void removeDiskDrmInfo(String replicatedDiskId) {
		// The three removals are separate steps, so a concurrent reader may briefly see some
		// values gone and others present.
		disksRequirements.remove(replicatedDiskId);
		datastoresForSingleMove.remove(replicatedDiskId);
		disksMovability.remove(replicatedDiskId);
	}
}
