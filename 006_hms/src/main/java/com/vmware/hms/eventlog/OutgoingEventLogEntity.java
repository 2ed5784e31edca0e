/*
 * Persists an outgoing event log entry keyed by destination site and sequence number, with its
 * body held as indexed part rows built by createPartEntity. The base class supplies the shared
 * fields (source data, event, parts, partsCount, secondaryId). getParts loads part rows lazily
 * through the injected repository when they are not already in memory, while persist writes the
 * in-memory parts through a repository the caller passes in. A sequence number may be assigned
 * only once, and getId and toString render the composite key as text.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.eventlog.repository.OutgoingEventLogRepository;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
@Entity
@IdClass(OutgoingEventLogEntity.PK.class)
public class OutgoingEventLogEntity extends AbstractEventLog<OutgoingEventLogPartEntity> {
    public static final String DEST_SITE_ID_COLUMN_NAME = "destinationSiteId";

    /**
     * Together with sequenceNumber this forms the composite key that PK mirrors, so the field
     * names here must match PK's.
     */
    @Id
    @Column(nullable=true, name=DEST_SITE_ID_COLUMN_NAME)
    protected String destinationSiteId;

    @Id
    @Column(nullable=true, name="sequenceNumber")
    protected Long sequenceNumber;

    /**
     * Transient keeps the repository reference out of the mapped columns; only getParts uses this
     * field.
     */
    @Transient
    @Autowired
    protected OutgoingEventLogRepository outgoingEventLogRepository;

    public OutgoingEventLogEntity() {}

    public OutgoingEventLogEntity(String sourceId, Long sourceVersion, String destinationSiteAlias,
           String sourceType, Long timestamp, String event) {
        super(sourceId, sourceVersion, sourceType, timestamp, event);
        // The alias argument is stored as the destination site id, and sequenceNumber stays null
        // until setSequenceNumber is called.
        this.destinationSiteId = destinationSiteAlias;
    }


    @Override
    protected OutgoingEventLogPartEntity createPartEntity(String secondaryId, int partIndex, String part) {
        return new OutgoingEventLogPartEntity(secondaryId, partIndex, part);
    }

    /**
     * Writes the first partsCount parts in order through the repository given here, not the
     * injected field; no entity row is passed to persist by this method.
     */
    public void persist(OutgoingEventLogRepository outgoingEventLogRepository) {
        if (partsCount == 0) {
            return;
        }
        for (int i = 0; i < partsCount; i++) {
            outgoingEventLogRepository.persist(parts.get(i));
        }
    }

    @Override
    protected List<OutgoingEventLogPartEntity> getParts() {
        // Zero parts yields null rather than an empty list, so callers must handle null. Otherwise
        // parts not yet loaded are fetched once by secondaryId and cached in parts.
        if (partsCount == 0) {
            return null;
        } else if (parts == null) {
            parts = outgoingEventLogRepository.findOutgoingEventLogParts(secondaryId);
        }
        return parts;
    }

    public void setSequenceNumber(long sequenceNumber) {
        // The value can be written only once: setSequenceNumber(5) followed by
        // setSequenceNumber(6) throws IllegalStateException and leaves 5 in place.
        if (this.sequenceNumber == null) {
            this.sequenceNumber = sequenceNumber;
        } else {
            throw new IllegalStateException("sequenceNumber already set");
        }
    }

    @Override
    public Object getId() {
        StringBuilder sb = new StringBuilder();
        // The key text has the form site/sequence, so site "a" with sequence 7 gives "a/7", and an
        // unset value prints as "null".
        sb.append(destinationSiteId).append("/").append(sequenceNumber);
        return sb.toString();
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    public String getDestinationSiteAlias() {
        return destinationSiteId;
    }

    @Deprecated
    public void setOutgoingEventLogRepository(OutgoingEventLogRepository outgoingEventLogRepository) {
        this.outgoingEventLogRepository = outgoingEventLogRepository;
    }

    /**
     * Package-private, so only code in this package can replace the event text.
     */
    void setEvent(String event) {
        super.event = event;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(OutgoingEventLogEntity.class.getSimpleName()).append('[');
        sb
            .append("Id: ").append(getId())
            .append("; sequenceNumber: ").append(sequenceNumber)
            .append("; sourceId: ").append(sourceId)
            .append("; sourceVersion: ").append(sourceVersion)
            .append("; sourceType: ").append(sourceType)
            .append("; timestamp: ").append(timestamp)
            .append("; destinationSiteAlias: ").append(destinationSiteId)
            ;
        sb.append(']');
        return sb.toString();
    }

    public static class PK implements Serializable {
        private static final long serialVersionUID = 1L;

        protected String destinationSiteId;
        protected Long sequenceNumber;

        public PK() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PK pk = (PK) o;

            if (!Objects.equals(destinationSiteId, pk.destinationSiteId)) {
                return false;
            }
            if (!Objects.equals(sequenceNumber, pk.sequenceNumber)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(destinationSiteId, sequenceNumber);
        }
    }
}
