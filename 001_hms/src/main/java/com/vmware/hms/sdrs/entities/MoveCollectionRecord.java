/*
 * Immutable record that pairs a collection move spec with the task reference reported for it and,
 * optionally, the MoveCollection operation running it. MoveCollectionTracker keys these records by
 * the spec's collection id.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.hms.sdrs.MoveCollection;
import com.vmware.hms.sdrs.ReplicaCollectionMoveSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Stores the details of a <code>MoveCollection()</code> operation.
 */
public class MoveCollectionRecord {

	private final ReplicaCollectionMoveSpec spec;
	private final ManagedObjectReference hmsTask;
	private final MoveCollection operation;

	public MoveCollectionRecord(ReplicaCollectionMoveSpec spec,
			ManagedObjectReference hmsTask) {
		this.spec = spec;
		this.hmsTask = hmsTask;
		// The two-argument form leaves operation null, so callers of getOperation must handle
		// null.
		this.operation = null;
	}

	public MoveCollectionRecord(ReplicaCollectionMoveSpec spec,
			ManagedObjectReference hmsTask, MoveCollection operation) {
		this.spec = spec;
		this.hmsTask = hmsTask;
		this.operation = operation;
	}

	public ReplicaCollectionMoveSpec getSpec() {
		return spec;
	}

	public ManagedObjectReference getHmsTask() {
		return hmsTask;
	}

	public MoveCollection getOperation() {
		return operation;
	}
}
