package com.vmware.hms.event;

/**
 *
 * Base class for {@link Event} implementation classes.
 *
 * The most important parts of an Event are: <br>
 * - sourceId; e.g. userId in user event <br>
 * - sourceVersion; version of the sourceId document; can be timestamp or incremental <br>
 * For ex. userId=1; version=1; first profile change userId=1; version=2; username=new_name; second change <br>
 * version 3; password=new_password<br>
 * - sourceSiteId; siteId of the source of the event <br>
 * - destinationSiteId; siteId that will handle the event <br>
 * - logOperationId; optional operation id of the event log entry<br>
 *
 * NOTE: local events can inherit from {@link AbstractLocalEvent}<br>
 *
 *
 */
public abstract class AbstractEvent<ID> implements Event<ID> {

    private static final long serialVersionUID = 1L;

    public static final String ALIAS_SEPARATOR = ":";

    protected ID sourceId;
    protected Long sourceVersion;
    protected String sourceType; // implementation classes should have their own
                                 // value separate from canonical class name so
                                 // that they are not "locked" to one particular
                                 // implementing class
    protected String sourceSiteId;
    protected String logOperationId;

    // this can in fact be encoded like
    // "<destinationSiteId>:<destinationEventPartitionId>"[ for ex. "siteId:0",
    // "siteId:1", ...]
    protected String destinationSiteId;

    public AbstractEvent() {
    };

    /**
     * Convenience constructor; destinationEventPartitionId is not specified
     */
    public AbstractEvent(String sourceType, ID sourceId, Long sourceVersion,
            String sourceSiteId, String destinationSiteId) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.sourceVersion = sourceVersion;
        this.sourceSiteId = sourceSiteId;
        this.destinationSiteId = createDestinationSiteAlias(destinationSiteId, null);
    }

    /**
     * Convenience constructor without sourceSiteId and destinationEventPartitionId
     */
    public AbstractEvent(String sourceType, ID sourceId, Long sourceVersion, String destinationSiteId) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.sourceVersion = sourceVersion;

        this.destinationSiteId = createDestinationSiteAlias(destinationSiteId, null);
    }

    public AbstractEvent(String sourceType, ID sourceId, Long sourceVersion,
            String sourceSiteId, String destinationSiteId, String destinationEventPartitionId) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.sourceVersion = sourceVersion;
        this.sourceSiteId = sourceSiteId;
        this.destinationSiteId = createDestinationSiteAlias(destinationSiteId, destinationEventPartitionId);
    }

    @Override
    public ID getSourceId() {
        return sourceId;
    }

    @Override
    public Long getSourceVersion() {
        return sourceVersion;
    }

    @Override
    public String getSourceSiteId() {
        return sourceSiteId;
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    public void setSourceSiteId(String sourceSiteId) {
        if (this.sourceSiteId != null) {
            throw new IllegalStateException("sourceSiteId already initialized");
        }
        this.sourceSiteId = sourceSiteId;
    }

    /**
     * @return destinationSiteId + ":" + destinationEventPartitionId, or only destinationSiteId if no partition
     *         was given
     * @see Event#getDestinationSiteAlias()
     */
    @Override
    public String getDestinationSiteAlias() {
        return destinationSiteId;
    }

    /**
     * @return only the "siteId" part of the destinationSiteAlias
     */
    @Override
    public String getDestinationSiteId() {
        if (destinationSiteId == null) {
            return null;
        }

        int i = destinationSiteId.indexOf(ALIAS_SEPARATOR);
        if (i == -1) {
            return destinationSiteId;
        }

        return destinationSiteId.substring(0, i);
    }

    public static String createDestinationSiteAlias(String destinationSiteId, String destinationEventPartitionId) {
        if (destinationEventPartitionId == null || destinationEventPartitionId.isEmpty()) {
            return destinationSiteId;
        }
        return destinationSiteId + ALIAS_SEPARATOR + destinationEventPartitionId;
    }

    public static String[] splitDestinationSiteAlias(String destinationSiteAlias) {
        if (destinationSiteAlias == null) {
            throw new IllegalArgumentException("dstinationSiteAlias should not be null");
        }

        String[] terms = destinationSiteAlias.split(ALIAS_SEPARATOR);
        int size = terms.length;
        if (size == 1) {
            return new String[] { terms[0], null };
        }

        if (size != 2) {
            throw new IllegalArgumentException("Invalid dstinationSiteAlias [" + destinationSiteAlias + "]");
        }

        return terms;
    }

    @Override
    public String getLogOperationId() {
        return logOperationId;
    }

    public void setLogOperationId(String logOperationId) {
        if (this.logOperationId != null) {
            throw new IllegalStateException("logOperationId already initialized");
        }

        this.logOperationId = logOperationId;
    }

    protected String toString(StringBuilder sb) {
        sb.append('[');

        sb.append("sourceType: ").append(sourceType);
        sb.append("; sourceId: ").append(sourceId);
        sb.append("; sourceVersion: ").append(sourceVersion);
        sb.append("; sourceSiteId: ").append(sourceSiteId);
        sb.append("; destinationSiteId: ").append(destinationSiteId);

        return sb.toString();
    }
}
