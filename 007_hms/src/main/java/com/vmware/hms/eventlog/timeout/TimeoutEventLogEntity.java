/*
 * Persisted record of a timed event whose text may be longer than one column holds. The
 * constructor splits the text, keeps the first piece in the event column and stores each further
 * piece as a TimeoutEventLogPartEntity indexed from 1, cascaded with the owner. getEvent rejoins
 * the pieces in index order and caches the result in memory. The processing state is stored as an
 * integer code, starts equal to the initial state and is changed through the markAs methods.
 */
package com.vmware.hms.eventlog.timeout;

import com.vmware.jvsl.util.Utf8Util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(indexes = {
        @Index(name = "Idx_TimeoutEvent_nextFireTime", columnList = TimeoutEventLogEntity.NEXT_FIRE_TIME_COLUMN_NAME)
})
public class TimeoutEventLogEntity {
    private static final Logger LOG = LoggerFactory.getLogger(TimeoutEventLogEntity.class.getName());
    
    private static final int MAX_COLUMN_SIZE = 32000;
    
    public static final String ID_COLUMN_NAME = "id";
    public static final String NEXT_FIRE_TIME_COLUMN_NAME = "nextFireTime";
    public static final String PROCESSING_STATE_COLUMN_NAME = "processingState";
    public static final String INITIAL_STATE_COLUMN_NAME = "initialState";
    
    @Id
    @Column(name = ID_COLUMN_NAME)
    private String id;
        
    @Column(name = NEXT_FIRE_TIME_COLUMN_NAME)
    private long nextFireTime;
    
    @Column(nullable = false, name = PROCESSING_STATE_COLUMN_NAME)
    protected int processingState;
    
    @Column(nullable = false, name = INITIAL_STATE_COLUMN_NAME)
    protected int initialState;
    
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "id", 
        foreignKey = @ForeignKey(name = "FK_TimeoutEvent_Part"))
    private Set<TimeoutEventLogPartEntity> parts;
    
    // Number of overflow parts beyond the first piece; getEvent uses it to skip the parts when it
    // is zero and to size the array it sorts.
    protected int partsCount = 0;
    
    @Column(nullable = false, length = MAX_COLUMN_SIZE)
    protected String event;
    
    // Cached joined text that is never stored, so after loading from the database it is null until
    // the first getEvent call rebuilds it.
    @Transient // do not persistent it
    protected volatile String wholeEvent;
    
    public TimeoutEventLogEntity() {
        
    }
    
    // A null or empty event is rejected before any field is set.
    public TimeoutEventLogEntity(String id, String event, long nextFireTime, ProcessingState initialState) {
        if (event == null || event.isEmpty()) {
            throw new IllegalArgumentException("bad event [" + event + "]");
        }
        
        this.id = id;
        this.nextFireTime = nextFireTime;
        this.initialState = initialState.getCode();
        this.processingState = this.initialState;
        
        // With three returned pieces, event gets the first, partsCount becomes 2 and parts holds
        // indexes 1 and 2; with one piece no part set is created and parts stays null.
        String dest[] = Utf8Util.utf8Split(event, MAX_COLUMN_SIZE);
        final int size = dest.length;
        if (size > 1) {
            this.event = dest[0];
            partsCount = size - 1;
            this.parts = new HashSet<TimeoutEventLogPartEntity>();
            for(int i = 1; i < size; i++) {
                TimeoutEventLogPartEntity part = new TimeoutEventLogPartEntity(id, i, dest[i]);
                this.parts.add(part);
            }
        } else if (size == 1) {
            this.event = dest[0];
        }
    }

    // Parts are only touched when partsCount is nonzero, so the lazy parts collection is loaded on
    // the first call for a split event and never for a single-piece one.
    public String getEvent() {
        if (wholeEvent != null) {
            return wholeEvent;
        }
        if(partsCount == 0) {
            wholeEvent = event;
            return event;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(event);
        // The set has no order, so the parts are copied out and sorted by partIndex; in the
        // three-piece case pieces 1 and 2 are then appended after event.
        final TimeoutEventLogPartEntity list[] = parts.toArray(new TimeoutEventLogPartEntity[partsCount]);
        Arrays.sort(list, COMPARATOR);
        
        for (int i = 0; i < partsCount; i++) {
            sb.append(list[i].getPart());
        }
        
        wholeEvent = sb.toString();
        return wholeEvent;
    }

    public long getNextFireTime() {
        return nextFireTime;
    }
    
    // Only the stored integer code changes; the debug line is built before the assignment, so its
    // toString still shows the old state.
    private void setProcessingState(ProcessingState state) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(this + ".markAs: " + state);
        }
        
        this.processingState = state.getCode();
    }
    
    public void markAsPending() {
        setProcessingState(ProcessingState.PENDING);
    }
    
    public void markAsProcessed() {
        setProcessingState(ProcessingState.PROCESSED);
    }
    
    public void markAsPartiallyProcessed() {
        setProcessingState(ProcessingState.PARTIALLY_PROCESSED);
    }
    
    public void markAsPoison() {
        setProcessingState(ProcessingState.POISON);
    }
    
    // Converts the stored code back to the enum on every call.
    public ProcessingState getProcessingState() {
        return ProcessingState.fromCode(processingState);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TimeoutEventLogEntity.class.getSimpleName());
        sb.append('[');
        sb.append("Id: ").append(this.id);
        sb.append("; nextFireTime: ").append(this.nextFireTime);
        sb.append("; partsCount: ").append(this.partsCount);
        sb.append("; processingState: ").append(getProcessingState());
        sb.append(']');
        return sb.toString();
    }
    
    // Orders parts by ascending partIndex, which is the order in which getEvent joins them.
    private static final Comparator<TimeoutEventLogPartEntity> COMPARATOR = new Comparator<TimeoutEventLogPartEntity>() {
        @Override
        public int compare(TimeoutEventLogPartEntity e1, TimeoutEventLogPartEntity e2) {
            return e1.partIndex.intValue() - e2.partIndex.intValue(); // partIndex cannot be negative number
        }       
    };
}
