/*
 * JPA entity vr_replication_stats holds one sample of transfer counters for a replication:
 * inbound, outbound and error totals for both LWD and NFC traffic. Each row is keyed by the
 * replication id plus the sample's timestamp and also links to the HMS server that reported it.
 */
package com.vmware.hms.phcollector.model.resources;

import com.vmware.hms.phcollector.model.support.Relation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "vr_replication_stats")
public class ReplicationStatsResource {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "time")
    private long timestamp;

    /**
     * The counters are primitive longs and can never be null, so a missing value has to be passed
     * as a number such as 0.
     */
    @Column(name = "lwd_inbound")
    private long lwdInbound;

    @Column(name = "lwd_outbound")
    private long lwdOutbound;

    @Column(name = "lwd_errors")
    private long lwdErrors;

    @Column(name = "nfc_inbound")
    private long nfcInbound;

    @Column(name = "nfc_outbound")
    private long nfcOutbound;

    @Column(name = "nfc_errors")
    private long nfcErrors;

    @Relation
    @Column(name = "replication__fk")
    private String replicationId;

    @Relation
    @Column(name = "hms__fk")
    private String hmsServerUuid;

    @SuppressWarnings("unused")
    @Deprecated
    public ReplicationStatsResource() {
    }

    /**
     * The HMS uuid comes first and the replication id second, the reverse of the field order.
     */
    public ReplicationStatsResource(
        String hmsServerUuid,
        String replicationId,
        long timestamp,
        long lwdInbound,
        long lwdOutbound,
        long lwdErrors,
        long nfcInbound,
        long nfcOutbound,
        long nfcErrors) {
        this.hmsServerUuid = hmsServerUuid;
        this.replicationId = replicationId;
        // Gives one row per replication per timestamp, for example "r9" at 1000 gives "r9|1000".
        // Two samples with the same timestamp get the same id.
        this.id = replicationId + "|" + timestamp;
        this.timestamp = timestamp;
        this.lwdInbound = lwdInbound;
        this.lwdOutbound = lwdOutbound;
        this.lwdErrors = lwdErrors;
        this.nfcInbound = nfcInbound;
        this.nfcOutbound = nfcOutbound;
        this.nfcErrors = nfcErrors;
    }
}
