/*
 * One overflow piece of a split timeout event, keyed by the owner's id together with its position.
 */
package com.vmware.hms.eventlog.timeout;

import com.vmware.hms.eventlog.AbstractEventLogPart;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

@Entity
@IdClass(AbstractEventLogPart.PK.class)
public class TimeoutEventLogPartEntity extends AbstractEventLogPart {
    @Id
    @Column(name = TimeoutEventLogEntity.ID_COLUMN_NAME)
    private String id;
    
    @Id
    @Column(name = "partIndex")
    protected Integer partIndex;
    
    public TimeoutEventLogPartEntity() {
        
    }
        
    /**
     * partIndex comes from the owner's constructor and runs from 1 upward; the owner's own event
     * column holds piece 0.
     */
    public TimeoutEventLogPartEntity(String parentId, int partIndex, String part) {
        this.id = parentId;
        this.partIndex = partIndex;
        this.part = part;
    }   
}
