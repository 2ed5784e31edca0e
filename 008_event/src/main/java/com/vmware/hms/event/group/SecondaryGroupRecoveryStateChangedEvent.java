/*
 * Reports that a secondary group's recovery state changed, optionally with the error that came
 * with it and the id of the operation involved. The constructor keeps the raw Exception in a cache
 * field and stores an ExceptionInfo made by ExceptionMapper, which goes to JSON along with
 * recoveryState and operationId. A deserialized event has only the ExceptionInfo, and
 * getRecoveryError rebuilds and caches an Exception from it on first use.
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
 * The JSON type id says Status while the class name says State; readers match this exact string,
 * so changing it breaks reading events written under the old id.
 */
@JsonTypeName(value = "SecondaryGroupRecoveryStatusChangedEvent")
public class SecondaryGroupRecoveryStateChangedEvent extends GroupUpdatedEvent {

    private static final long serialVersionUID = 1L;

    private Exception cachedRecoveryException;
    @JsonProperty
    private String recoveryState;
    @JsonProperty
    private ExceptionInfo recoveryError;
    @JsonProperty
    private String operationId;

    /**
     * Public and not deprecated, unlike the no-argument constructors of its sibling events; leaves
     * every field null for a deserializer to fill.
     */
    public SecondaryGroupRecoveryStateChangedEvent(){
    }

    public SecondaryGroupRecoveryStateChangedEvent(String groupMoid,
                                                   Long groupVersion,
                                                   String destinationSiteId,
                                                   String destinationEventPartitionId,
                                                   String recoveryState,
                                                   Exception recoveryError,
                                                   String operationId) {
        super(groupMoid,
                EventSourceTypes.SecondaryGroupEntity.name(),
                groupVersion,
                destinationSiteId,
                destinationEventPartitionId);
        this.recoveryState = recoveryState;
        this.cachedRecoveryException = recoveryError;
        this.operationId = operationId;
        if (recoveryError != null) {
            this.recoveryError = ExceptionMapper.createExceptionInfo(recoveryError);
        }
    }

    public String getRecoveryState() {
        return recoveryState;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * Returns null when neither the cache nor recoveryError is set; otherwise every call after the
     * first returns the same instance.
     */
    @JsonIgnore
    public Exception getRecoveryError() {
        if (cachedRecoveryException == null && recoveryError != null) {
            cachedRecoveryException = ExceptionMapper.createException(recoveryError);
        }
        return cachedRecoveryException;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SecondaryGroupRecoveryStateChangedEvent.class.getSimpleName());

        super.toString(sb);
        sb.append("; ");
        sb.append("recoveryState: ").append(recoveryState);
        sb.append("; ");
        // Appends the ExceptionInfo through its own toString rather than the rebuilt exception's
        // message, so printing never triggers a rebuild.
        sb.append("recoveryError: ").append(recoveryError);
        sb.append("; ");
        sb.append("operationId: ").append(operationId);
        sb.append(']');
        return sb.toString();
    }
}
