/*
 * JPA entity describing one VM move, keyed by the VM managed-object id. It holds the group id, the
 * relocation task id, retry and scale-out flags, and the disks being moved. The disk list is the
 * inverse side of HbrDrmDiskEntity.vmMoveEntity, and all persistence operations cascade to it.
 * Each disk must point back to this entity for its row to be linked.
 */
package com.vmware.hms.sdrs.entities;

import com.vmware.hms.db.entities.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class VmMoveEntity extends BaseEntity {

	/**
	 * The key is assigned by callers, not generated, so there is one row per VM id.
	 */
	@Id
	private String vmMoId;
	private String groupMoId;
	private String relocationTaskId;

	private boolean retryOnFailure;

	private boolean scaleOut;

	@OneToMany(mappedBy = "vmMoveEntity", cascade = CascadeType.ALL)
	private List<HbrDrmDiskEntity> drmDisks;

	public String getVmMoId() {
		return vmMoId;
	}

	public void setVmMoId(String vmMoId) {
		this.vmMoId = vmMoId;
	}

	public String getGroupMoId() {
		return groupMoId;
	}

	public void setGroupMoId(String groupMoId) {
		this.groupMoId = groupMoId;
	}

	public String getRelocationTaskId() {
		return relocationTaskId;
	}

	public void setRelocationTaskId(String relocationTaskId) {
		this.relocationTaskId = relocationTaskId;
	}

	public List<HbrDrmDiskEntity> getDrmDisks() {
		return drmDisks;
	}

	public void setDrmDisks(List<HbrDrmDiskEntity> drmDisks) {
		this.drmDisks = drmDisks;
	}

	public boolean isScaleOut() {
		return scaleOut;
	}

	public void setScaleOut(boolean scaleOut) {
		this.scaleOut = scaleOut;
	}

	public boolean isRetryOnFailure() {
		return retryOnFailure;
	}

	public void setRetryOnFailure(boolean retryOnFailure) {
		this.retryOnFailure = retryOnFailure;
	}
}
