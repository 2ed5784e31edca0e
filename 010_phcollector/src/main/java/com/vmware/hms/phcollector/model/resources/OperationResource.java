/*
 * JPA entity vr_operation records one operation run on an HMS server: its type, result and start
 * and end times. Its id is prefixed with the server uuid so that operation ids only need to be
 * unique within one server.
 */
package com.vmware.hms.phcollector.model.resources;

import com.vmware.hms.phcollector.model.support.Relation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "vr_operation")
public class OperationResource {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "start_time")
    private Long startTime;

    @Column(name = "end_time")
    private Long endTime;

    @Column(name = "op_type")
    private String operationType;

    @Column(name = "result")
    private String result;

    @Relation
    @Column(name = "hms__fk")
    private String hmsServerUuid;

    /**
     * The constructor never assigns this field, so every row built through it keeps "unknown".
     */
    @Column(name = "owner_id")
    private String ownerId = "unknown";

    @SuppressWarnings("unused")
    @Deprecated
    public OperationResource() {
    }

    public OperationResource(
            String id,
            Long startTime,
            Long endTime,
            String operationType,
            String result,
            String hmsServerUuid) {

        // Ids are prefixed so that two servers can reuse the same local id, for example server "a"
        // and id "7" give "a|7". A null uuid becomes the text "null".
        this.id = hmsServerUuid + "|" + id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.operationType = operationType;
        this.result = result;
        this.hmsServerUuid = hmsServerUuid;
    }
}
