/*
 * Stores one part row of an outgoing event log, keyed by the owning log's id plus partIndex, with
 * the part text kept in the inherited part field.
 */
package com.vmware.hms.eventlog;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

@Entity
@IdClass(AbstractEventLogPart.PK.class)
public class OutgoingEventLogPartEntity extends AbstractEventLogPart {

    @Id
    @Column(name="id")
    private String id;

    @Id
    @Column(name="partIndex")
    protected Integer partIndex;

    public OutgoingEventLogPartEntity() {}

    public OutgoingEventLogPartEntity(String _id, int _partIndex, String _part) {
        id = _id;
        partIndex = _partIndex;
        part = _part;
    }
}
