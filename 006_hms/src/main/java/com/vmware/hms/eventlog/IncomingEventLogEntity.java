/*
 * Represents one event received from another site as a JPA row, with its sequence number, source
 * site and a processing state. The state is stored as the integer code of ProcessingState and
 * converted back on each read. Event text that the base class holds as numbered parts lives in
 * separate part rows. getParts loads those rows on first use through a Spring-injected repository,
 * while persist writes them through a repository the caller passes in. Within this class the state
 * changes only through the markAs methods, each of which logs the change at debug level.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.eventlog.repository.IncomingEventLogRepository;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * The composite index on processing state and id lets the database find rows by state, with id as
 * the second key.
 */
@Entity
@Configurable
@Table(name = "IncomingEventLogEntity" /* Default name according to JPA specification (minus package) */,
        indexes = @Index(name = "Idx_InEventLog_pState_id", columnList = "processingState, id"))
public class IncomingEventLogEntity extends AbstractEventLog<IncomingEventLogPartEntity> {
    private static final Logger logger = LoggerFactory.getLogger(IncomingEventLogEntity.class.getName());

    /**
     * These constants are shared with the column mappings below, so a mapped name and any
     * reference to it cannot drift apart.
     */
    public static final String PROCESSING_STATE_COLUMN_NAME = "processingState";
    public static final String SOURCE_SITE_COLUMN_NAME = "sourceSiteId";

    /**
     * Synthetic unique ID of the event log entry
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    protected Long id;

    /**
     * Sequence number of the event
     */
    @Column(nullable = false, name = "sequenceNumber")
    protected Long sequenceNumber;

    /**
     * The site ID in which this event came off
     */
    @Column(nullable = false, name = SOURCE_SITE_COLUMN_NAME)
    protected String sourceSiteId;

    /**
     * Holds a ProcessingState code rather than the enum itself, so reading it through
     * getProcessingState throws if the column holds a value with no matching code.
     */
    @Column(nullable = false, name = PROCESSING_STATE_COLUMN_NAME)
    protected int processingState;

    @Transient
    @Autowired
    protected IncomingEventLogRepository incomingEventLogRepository;

    //================================================================================================================
    // Enums and constants
    //----------------------------------------------------------------------------------------------------------------

    /**
     * Each state has an explicit numeric code, which is what gets persisted in the processing state column.
     */
    @SuppressWarnings("unused")
    public enum ProcessingState {
        UNPROCESSED(0),
        PENDING(1),
        PROCESSED(2),
        PARTIALLY_PROCESSED(3),
        POISON(4);

        private final int code;

        ProcessingState(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans the five constants in order. For example, code 4 returns POISON, while 5 or -1
         * matches nothing and throws.
         */
        public static ProcessingState fromCode(int code) {
            for (ProcessingState val : values()) {
                if (val.code == code) {
                    return val;
                }
            }

            throw new IllegalStateException("no " + ProcessingState.class.getSimpleName() + " with code [" + code + "]");
        }
    }

    /**
     * JPA uses this no-argument constructor; when a row is loaded, the stored state replaces the
     * UNPROCESSED default.
     */
    public IncomingEventLogEntity() {
        super();
        processingState = ProcessingState.UNPROCESSED.getCode();
    }

    /**
     * Every new event starts UNPROCESSED whatever the arguments are, and the source id, version,
     * type, timestamp and event text are kept by the base class.
     */
    public IncomingEventLogEntity(final String sourceId,
                                  final Long sourceVersion,
                                  final String sourceSiteId,
                                  final String sourceType,
                                  final Long sequenceNumber,
                                  final Long timestamp,
                                  final String event) {
        super(sourceId, sourceVersion, sourceType, timestamp, event);
        processingState = ProcessingState.UNPROCESSED.getCode();
        this.sourceSiteId = sourceSiteId;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    protected IncomingEventLogPartEntity createPartEntity(String parentId, int partIndex, String part) {
        return new IncomingEventLogPartEntity(parentId, partIndex, part);
    }

    /**
     * Returns null rather than an empty list when partsCount is zero. Otherwise it loads the parts
     * by secondaryId only once and caches them in parts for later calls.
     */
    @Override
    protected List<IncomingEventLogPartEntity> getParts() {
        if (partsCount == 0) {
            return null;
        }

        if (parts == null) {
            // Requires incomingEventLogRepository to have been injected or set through the setter.
            parts = incomingEventLogRepository.findIncomingEventLogParts(secondaryId);
        }

        return parts;
    }

    /**
     * Persists each of the parts through the given repository.
     */
    public void persist(IncomingEventLogRepository repository) {
        // Works only from the in-memory parts list and never loads through getParts, so the list
        // must already hold partsCount entries; with zero parts nothing is written.
        if (partsCount == 0) {
            return;
        }

        for (int i = 0; i < partsCount; ++i) {
            IncomingEventLogPartEntity part = parts.get(i);
            repository.persist(part);
        }
    }

    /**
     * Lets a caller supply the repository directly when Spring injection is not in effect.
     */
    @Deprecated
    public void setIncomingEventLogRepository(IncomingEventLogRepository incomingEventLogRepository) {
        this.incomingEventLogRepository = incomingEventLogRepository;
    }

    public ProcessingState getProcessingState() {
        return ProcessingState.fromCode(processingState);
    }

    /**
     * Because this is logged before the assignment, the debug line shows the entity with its old
     * state followed by the new one.
     */
    private void setProcessingStateState(ProcessingState processingState) {
        if (logger.isDebugEnabled()) {
            logger.debug(this + ".markAs: " + processingState);
        }

        this.processingState = processingState.getCode();
    }

    public void markAsPending() {
        setProcessingStateState(ProcessingState.PENDING);
    }

    public void markAsProcessed() {
        setProcessingStateState(ProcessingState.PROCESSED);
    }

    public void markAsPartiallyProcessed() {
        setProcessingStateState(ProcessingState.PARTIALLY_PROCESSED);
    }

    public void markAsPoison() {
        setProcessingStateState(ProcessingState.POISON);
    }

    /**
     * Calls getProcessingState, so an unknown stored state code makes toString throw as well.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(IncomingEventLogEntity.class.getSimpleName());
        sb.append('[');
        sb.append("Id: ").append(id);
        sb.append("; sequenceNumber: ").append(sequenceNumber);
        sb.append("; sourceId: ").append(sourceId);
        sb.append("; sourceVersion: ").append(sourceVersion);
        sb.append("; sourceType: ").append(sourceType);
        sb.append("; timestamp: ").append(timestamp);
        sb.append("; sourceSiteId: ").append(sourceSiteId);
        sb.append("; processingState: ").append(getProcessingState());
        sb.append(']');
        return sb.toString();
    }
}
