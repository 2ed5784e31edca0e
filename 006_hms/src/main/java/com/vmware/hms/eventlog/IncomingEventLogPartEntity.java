/*
 * Stores one numbered piece of an event log entry's text as its own row, keyed by the parent
 * entry's id together with the piece's index.
 */
package com.vmware.hms.eventlog;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

@Entity
@IdClass(AbstractEventLogPart.PK.class)
public class IncomingEventLogPartEntity extends AbstractEventLogPart {
    /**
     * This holds the parent's id rather than an id of its own, so all parts of one entry share it
     * and partIndex tells them apart.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Id
    @Column(name = "partIndex")
    protected Integer partIndex;

    //================================================================================================================
    // Public API
    //----------------------------------------------------------------------------------------------------------------
    /**
     * For frameworks and serialization.
     */
    public IncomingEventLogPartEntity() {
    }

    public IncomingEventLogPartEntity(String parentId, int partIndex, String part) {
        this.id = parentId;
        this.partIndex = partIndex;
        this.part = part;
    }
}
