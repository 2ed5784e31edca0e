/*
 * Carries a scheduled timeout as a Spring application event. Its id, fire time and log operation
 * id survive Jackson serialization, while the way it was fired does not. The id doubles as the
 * event source. Both logOperationId and the fired-on flag can be set only once, so a deserialized
 * event arrives with the flag unset and the dispatcher records whether it fired on timeout or on
 * restart.
 */
package com.vmware.hms.event.timeout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.springframework.context.ApplicationEvent;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public class TimeoutEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String id;
    @JsonProperty
    private long fireTime;
    @JsonProperty
    private String logOperationId;
    @JsonIgnore
    protected Boolean firedOnTimeout;

    /**
     * No-arg constructor for deserialization.
     *
     * @deprecated it is for deserialization only. Not to be used directly!
     */
    @Deprecated
    protected TimeoutEvent() {
        // EventObject rejects a null source, so an empty string is passed here and Jackson fills
        // the id field afterwards.
        super("");
    }

    public TimeoutEvent(String id, long fireTime, String logOperationId) {
        // The id is also the event source, so it must not be null.
        super(id);
        this.id = id;
        this.fireTime = fireTime;
        this.logOperationId = logOperationId;
    }

    public TimeoutEvent(String id, long fireTime) {
        super(id);
        this.id = id;
        this.fireTime = fireTime;
    }

    public String getId() {
        return id;
    }

    public long getFireTime() {
        return fireTime;
    }

    public String getLogOperationId() {
        return logOperationId;
    }

    public void setLogOperationId(String logOperationId) {
        // Works only while the field is still null: an event built with the two-argument
        // constructor can receive one later, but a second call throws.
        if (this.logOperationId != null) {
            throw new IllegalStateException("logOperationId already initialized");
        }
        this.logOperationId = logOperationId;
    }

    @JsonIgnore
    public boolean isFiredOnTimeout() {
        // An event that has never fired reports false here and from isFiredOnRestart alike.
        if (firedOnTimeout == null) {
            return false;
        } else {
            return firedOnTimeout.booleanValue();
        }
    }

    @JsonIgnore
    public boolean isFiredOnRestart() {
        if (firedOnTimeout == null) {
            return false;
        } else {
            return !firedOnTimeout.booleanValue();
        }
    }

    @JsonIgnore
    public void setFiredOnTimeout() {
        if (this.firedOnTimeout != null) {
            throw new IllegalStateException("firedOn already initialized");
        }
        this.firedOnTimeout = true;
    }

    @JsonIgnore
    public void setFiredOnRestart() {
        if (this.firedOnTimeout != null) {
            throw new IllegalStateException("firedOn already initialized");
        }
        this.firedOnTimeout = false;
    }

    protected StringBuilder toString(StringBuilder sb) {
        sb.append('[');
        sb.append("id: ").append(id);
        sb.append("; fireTime: ").append(fireTime);
        sb.append("; logOperationId: ").append(logOperationId);
        sb.append("; firedOnTimeout: ").append(firedOnTimeout);
        return sb;
    }
}
