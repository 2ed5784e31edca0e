package com.vmware.hms.updates;

/**
 * Interface for recording {@link ChangeRecord}s.
 * 
 */
public interface ChangeRecorder {
    /**
     * Records a change record produced by a
     * {@link ChangeMonitor}.
     * 
     * @param change recorded entity
     */
    void record(ChangeRecord change);
}
