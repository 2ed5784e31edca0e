/*
 * Reports that a secondary group's test recovery state changed, with an optional error and an
 * operation id. It mirrors the recovery-state event field for field under its own type id, so a
 * consumer can tell a test run from a real recovery by the JSON type alone. The Exception passed
 * in is cached as is and also mapped to an ExceptionInfo, which is the serialized form. After
 * deserialization, getTestRecoveryError rebuilds an Exception from that info once and reuses it.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;
import com.vmware.hms.event.exception.ExceptionInfo;
import com.vmware.hms.event.exception.ExceptionMapper;

/**
 * As with the recovery event, the type id uses Status while the class name uses State, and JSON
 * that is stored or sent depends on this exact string.
 */
@JsonTypeName(value = "SecondaryGroupTestRecoveryStatusChangedEvent")
public class SecondaryGroupTestRecoveryStateChangedEvent extends GroupUpdatedEvent {

    private static final long serialVersionUID = 1L;

    private Exception cachedTestRecoveryException;
    @JsonProperty
    private String testRecoveryState;
    @JsonProperty
    private ExceptionInfo testRecoveryError;
    @JsonProperty
    private String operationId;

    public SecondaryGroupTestRecoveryStateChangedEvent(){
    }

    public SecondaryGroupTestRecoveryStateChangedEvent(String groupMoid,
                                                       Long groupVersion,
                                                       String destinationSiteId,
                                                       String destinationEventPartitionId,
                                                       String testRecoveryState,
                                                       Exception testRecoveryError,
                                                       String operationId) {
        super(groupMoid,
                EventSourceTypes.SecondaryGroupEntity.name(),
                groupVersion,
                destinationSiteId,
                destinationEventPartitionId);
        this.testRecoveryState = testRecoveryState;
        this.cachedTestRecoveryException = testRecoveryError;
        this.operationId = operationId;
        // Without an error the ExceptionInfo stays null, so no error is serialized and the getter
        // returns null.
        if (testRecoveryError != null) {
            this.testRecoveryError = ExceptionMapper.createExceptionInfo(testRecoveryError);
        }
    }

    public String getTestRecoveryState() {
        return testRecoveryState;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * Ignored by Jackson so the Exception-typed getter is not serialized; the testRecoveryError
     * field is the JSON form.
     */
    @JsonIgnore
    public Exception getTestRecoveryError() {
        if (cachedTestRecoveryException == null && testRecoveryError != null) {
            cachedTestRecoveryException = ExceptionMapper.createException(testRecoveryError);
        }
        return cachedTestRecoveryException;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SecondaryGroupTestRecoveryStateChangedEvent.class.getSimpleName());

        super.toString(sb);
        sb.append("; ");
        sb.append("testRecoveryState: ").append(testRecoveryState);
        sb.append("; ");
        sb.append("testRecoveryError: ").append(testRecoveryError);
        sb.append("; ");
        sb.append("operationId: ").append(operationId);
        sb.append(']');
        return sb.toString();
    }
}
