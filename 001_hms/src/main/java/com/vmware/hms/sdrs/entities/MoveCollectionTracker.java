/*
 * Tracks in-progress collection moves in memory, one record per collection id, in a concurrent
 * map. addRecord inserts only if no record exists for the id, and otherwise throws a
 * MoveAlreadyInProgress fault wrapped in ExceptionAdapter. replaceRecord overwrites without
 * checking, and removeRecord frees the id for a new move. getRecordsByDatastore scans all records
 * for those whose disks touch the given datastores.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.hms.sdrs.ReplicaCollectionMoveSpec;
import com.vmware.hms.sdrs.ReplicaDiskMoveSpec;
import com.vmware.hms.util.HmsCollections;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.vim.binding.hmsdrs.fault.MoveAlreadyInProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MoveCollectionTracker {

	private final ConcurrentHashMap<String, MoveCollectionRecord> operationMap = new ConcurrentHashMap<>();

	public List<MoveCollectionRecord> getRecordsByDatastore(
			String[] datastoreMoIds) {
		Collection<MoveCollectionRecord> allRecords = operationMap.values();
		// A null filter means every record, copied into a new list.
		if (datastoreMoIds == null) {
			return new ArrayList<>(allRecords);
		}

		List<String> dsMoIdsList = Arrays.asList(datastoreMoIds);
		List<MoveCollectionRecord> result = new ArrayList<>();

		for (MoveCollectionRecord moveTask : allRecords) {
			ReplicaDiskMoveSpec[] diskMoveSpecs = moveTask.getSpec()
					.getDiskSpecs();

			// Records whose spec has no disk specs never match a filter.
			if (diskMoveSpecs == null) {
				continue;
			}

			boolean shouldIncludeEntity = false;

			for (ReplicaDiskMoveSpec diskMoveSpec : diskMoveSpecs) {
				// A record matches when any disk's source or destination datastore is in the list.
				// For example, filter {ds-2} matches a disk moving from ds-1 to ds-2. The loop
				// keeps checking after the first hit.
				if (HmsCollections.find(diskMoveSpec
						.getDestinationDatastoreMoId(), dsMoIdsList) >= 0) {
					shouldIncludeEntity = true;
				}

				if (HmsCollections.find(
						diskMoveSpec.getSourceDatastoreMoId(), dsMoIdsList) >= 0) {
					shouldIncludeEntity = true;
				}
			}

			if (shouldIncludeEntity) {
				result.add(moveTask);
			}
		}
		return result;
	}

	public MoveCollectionRecord getRecord(String collectionId) {
		return operationMap.get(collectionId);
	}

	public void addRecord(MoveCollectionRecord moveRecord) {
		ReplicaCollectionMoveSpec spec = moveRecord.getSpec();
		// putIfAbsent makes the check and the insert one atomic step, so only one of two
		// concurrent adds for the same id succeeds.
		MoveCollectionRecord currentMove = operationMap.putIfAbsent(
				spec.getCollectionId(), moveRecord);

		// Check if there is an ongoing move operation for collection
		// with the current ID.
		if (currentMove != null) {
			String message = new StringBuilder(
					"Cannot move collection with id ").append(
					spec.getCollectionId()).append(
					" because there is an ongoing move operation for").append(
					" this collection.").toString();
			MoveAlreadyInProgress fault = new MoveAlreadyInProgress(message,
					moveRecord.getHmsTask());
			throw new ExceptionAdapter(fault);
		}
	}

	public MoveCollectionRecord replaceRecord(MoveCollectionRecord moveRecord) {
		// Returns the replaced record, or null if there was none.
		return operationMap.put(moveRecord.getSpec().getCollectionId(),
				moveRecord);
	}

	public void removeRecord(String collectionId) {
		operationMap.remove(collectionId);
	}
}
