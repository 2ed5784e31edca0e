/*
 * JPA entity vr_replication_vm_disk records one disk of a replicated VM, with its capacity in
 * bytes and whether it is excluded. It is keyed by the replication id and disk uuid and also links
 * to the HMS server.
 */
package com.vmware.hms.phcollector.model.resources;

import com.vmware.hms.phcollector.model.support.Relation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "vr_replication_vm_disk")
public class VmDiskResource {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "uuid")
    private String diskUuid;

    @Relation
    @Column(name = "replication__fk")
    private String replicationId;

    @Relation
    @Column(name = "hms__fk")
    private String hmsServerUuid;

    @Column(name = "capacity")
    private long capacityInBytes;

    /**
     * A primitive, so it is stored as true or false and never null.
     */
    @Column(name = "excluded")
    private boolean isExcluded;

    @SuppressWarnings("unused")
    @Deprecated
    public VmDiskResource() {
    }

    public VmDiskResource(String hmsServerUuid,
        String replicationId,
        String diskUuid,
        long capacityInBytes,
        boolean isExcluded) {
        this.hmsServerUuid = hmsServerUuid;
        // The same disk under two replications gets two separate rows, for example "r9" and "d1"
        // give "r9|d1".
        this.id = replicationId + "|" + diskUuid;
        this.diskUuid = diskUuid;
        this.replicationId = replicationId;
        this.capacityInBytes = capacityInBytes;
        this.isExcluded = isExcluded;
    }
}
