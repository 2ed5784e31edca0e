package com.vmware.hms.event;

/**
 *
 * {@link Event} that is internal to the distributed system in this location<br>
 * The destinationSiteId is set to the same value as the sourceSiteId because the event is originated
 * locally. <br>
 * Implementation classes should have their own sourceType separate from the canonical class name so that they are not
 * "locked" to one particular implementing class.<br>
 *
 *
 */
public class AbstractLocalEvent<ID> extends AbstractEvent<ID> {

    private static final long serialVersionUID = 1L;

    public AbstractLocalEvent() {
    };

    /**
     * Note constructor does not take "destinationSiteAlias"; it is derived from the sourceSiteId.
     */
    public AbstractLocalEvent(String sourceType, ID sourceId, Long sourceVersion) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.sourceVersion = sourceVersion;
    }

    /**
     * Sets both sourceSiteId & destinationSiteId because a local event is destined to its own site.
     */
    @Override
    public void setSourceSiteId(String sourceSiteId) {
        super.setSourceSiteId(sourceSiteId);
        destinationSiteId = sourceSiteId;
    }
}
