package com.vmware.hms.eventlog;

import com.vmware.jvsl.util.Utf8Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * Base eventLog entity, subclasses should add, for example, javax.persistence.Id, and the parts handling.
 *
 */
@MappedSuperclass
public abstract class AbstractEventLog<T extends AbstractEventLogPart> {

    public static final int MAX_VARCHAR_LEN = 32_000;
    public static final int MAX_VARCHAR_UTF8_LEN = 32_000;

    public static final String ID_COLUMN_NAME = "id";
    public static final String SEQUENCE_NUMBER_COLUMN_NAME = "sequenceNumber";
    public static final String TIMESTAMP_COLUMN_NAME = "timestamp";

    @Column(nullable = false)
    protected String sourceId;

    @Column(nullable = false)
    protected Long sourceVersion;

    @Column(nullable = false)
    protected String sourceType;

    @Column(nullable = false, name = "timestamp")
    protected Long timestamp;

    @Column(nullable = false, length = MAX_VARCHAR_LEN)
    protected String event;

    /**
     * In case "parts" are used the id of the parent eventLog entity will be set in each of the entity "parts". That way
     * all of the parts relate to the event
     */
    protected String secondaryId;

    protected int partsCount = 0;

    /**
     * exists for optimization purposes.... so that aggregation of the event String does not need to occur every time a
     * {@link #getEvent()} is executed
     */
    @Transient
    protected String wholeEvent;

    @Transient
    protected List<T> parts = null;

    public AbstractEventLog() {
    }

    public AbstractEventLog(String sourceId, Long sourceVersion, String sourceType, Long timestamp, String event) {
        super();

        this.sourceId = sourceId;
        this.sourceVersion = sourceVersion;
        this.sourceType = sourceType;
        this.timestamp = timestamp;
        this.event = event;

        this.wholeEvent = event;

        // events longer than a column allows are split into the first chunk and further parts
        String[] dest = Utf8Util.utf8Split(event, MAX_VARCHAR_LEN);
        int size = dest.length;
        if (size > 1) {
            this.event = dest[0];
            partsCount = size - 1;

            String parentId = UUID.randomUUID().toString();
            this.secondaryId = parentId;

            parts = new ArrayList<T>(size - 1);
            for (int i = 1; i < size; i++) {
                T part = createPartEntity(parentId, i, dest[i]);
                parts.add(part);
            }
        }
    }

    protected abstract T createPartEntity(String parentId, int index, String parts);

    public String getPart() {
        return event;
    }

    public int getPartsCount() {
        return partsCount;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Long getSourceVersion() {
        return sourceVersion;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public abstract Object getId();

    public String getSecondaryId() {
        return secondaryId;
    }

    public String getEvent() {
        if (wholeEvent != null) {
            return wholeEvent;
        }
        if (partsCount == 0) {
            wholeEvent = event;
            return event;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(event);

        List<T> parts = getParts();
        for (int i = 0; i < partsCount; i++) {
            sb.append(parts.get(i).getPart());
        }

        wholeEvent = sb.toString();
        return wholeEvent;
    }

    protected abstract List<T> getParts();
}
