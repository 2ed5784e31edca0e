/*
 * Queues a ChangeRecord for processing under a generated Long id, with a processed flag. The
 * constructor passes the record to the base class and sets the flag to false; callers set it to
 * true once the record has been handled.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.updates.ChangeRecord;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.Table;

/**
 * A queued change record, flagged once it has been processed.
 */
@Entity
@Table(appliesTo = "PendingChangeRecordEntity")
public class PendingChangeRecordEntity extends ChangeRecordBaseEntity {

    /**
     * Stays null until the provider assigns it when the entity is persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(nullable = false)
    private boolean processed;

    // Used by JPA
    public PendingChangeRecordEntity() {}

    public PendingChangeRecordEntity(ChangeRecord changeRecord) {
        super(changeRecord);

        processed = false;
    }

    public Long getId() {
        return id;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
