package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 *
 * Events are deployed in "distributed system space" and the {@link EventService} is facilitating the
 * interaction/"messaging". <br>
 * A producer is the caller of {@link EventService#logEvent(Event)} and a consumer is the {@link AsyncEventHandler}
 * processing this {@link Event}.<br>
 * The following are provided by any implementation:<br>
 * {@link #getSourceId()}; {@link #getSourceVersion()}; {@link #getSourceSiteId()}<br>
 *
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public interface Event<ID> extends Serializable {

    /**
     * @return type of the event source. {@link AbstractEvent} implementations could use this value to tell apart
     *         different versions of produced events, so that {@link AsyncEventHandler} implementations are able to
     *         "distinguish" which version of the {@link Event} they are dealing with.
     */
    public String getSourceType();

    /**
     * Usually (but not necessarily) an entity is an aggregation of an identifier and a version. Each version of the
     * Entity with the specified identifier represents a state of that Entity at that moment.<br>
     * <br>
     * For ex.:
     *
     * <pre>
     * UUID=1 : version=1 : workload_name = linux
     * UUID=1 : version=2 : workload_name = freebsd.
     * </pre>
     *
     * In the above example the entity with id 1 changed its workload_name FROM linux TO freebsd.
     *
     * @return version of the source entity
     */
    public Long getSourceVersion();

    /**
     * @return identifier of the context (e.g. entityId) the event is about. See also {@link #getSourceSiteId()}
     */
    public ID getSourceId();

    /**
     * @return siteId of the site the event originated from
     */
    public String getSourceSiteId();

    /**
     * @return siteId of the site the event is destined to, without any partition part of
     *         {@link #getDestinationSiteAlias()}
     */
    public String getDestinationSiteId();

    @JsonIgnore
    public String getDestinationSiteAlias();

    public String getLogOperationId();

}
