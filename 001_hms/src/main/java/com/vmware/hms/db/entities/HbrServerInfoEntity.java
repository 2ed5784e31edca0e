/*
 * Persists one replication server's identity, its addresses, its connection flags and the groups
 * configured on it, and builds the events and lock tokens that other code uses to coordinate work
 * on that server. Setting the traffic address also stores its resolved form, so the two fields
 * stay in step. Each connection-status request event raises the shared aggregate version, so
 * successive events carry increasing numbers. Broker servers are told apart by a uuid prefix
 * joined to the destination site uuid, and lock tokens always take the form "canonical class
 * name:uuid", so createLockToken and getLockToken agree for the same server.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.DestinationSiteAlias;
import com.vmware.hms.event.hbr.VrServerConnectionStatusRequestEvent;
import com.vmware.hms.replication.ReplicationPort;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.vim.binding.hms.remote.HbrServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class HbrServerInfoEntity {

    /**
     * Prefix that marks a broker uuid. createUuidForHbrBroker prepends it and isHbrBroker tests
     * for it, so both must see the same value.
     */
    static String HBR_BROKER_PREFIX = "HBRB:";

    @Id
    @Column(nullable = false)
    private String uuid;

    private String name;
    private String uri;
    private String replTrafficAddress;
    private Integer replTrafficPort;
    private String thumbprint;
    private String tunnelId;

    /**
     * The database column name is shorter than the field name, so queries written against the
     * table must use resolvedReplTrafficAddress.
     */
    @Column(name = "resolvedReplTrafficAddress")
    private String resolvedReplicationTrafficAddress;
    private String configurationUrl;
    private boolean connected;
    private String siteName;

    /**
     * A non-null column backed by a primitive, so a new entity starts with no update requested
     * (false).
     */
    @Column(nullable = false, name = "connStatusUpdateRequested")
    private boolean connectionStatusUpdateRequested;

    /**
     * All persistence operations cascade from this server to its groups, and the list is filled
     * lazily on first access. The groups own the link through their hbrServerInfo field.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "hbrServerInfo")
    private List<PrimaryGroupEntity> configuredGroups;

    /**
     * Starts at 0 and has no setter. Only updateAggregateVersion changes it, always by one.
     */
    protected long aggregateVersion;

    public long getAggregateVersion() {
        return aggregateVersion;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The resolved value always replaces whatever was set earlier through
     * setResolvedReplicationTrafficAddress. A caller that wants its own resolved form must
     * therefore set it after this call.
     */
    public void setReplTrafficAddress(String replTrafficAddress) {
        // Keep the address as it was set.
        this.replTrafficAddress = replTrafficAddress;

        // Also store the resolved form of the address.
        String resolvedHbrAddress = InetUtil.resolveAddress(replTrafficAddress);
        setResolvedReplicationTrafficAddress(resolvedHbrAddress);
    }

    /**
     * @return the replTrafficAddress
     */
    public String getReplTrafficAddress() {
        return replTrafficAddress;
    }

    /**
     * @return the replTrafficPort
     */
    public Integer getReplTrafficPort() {
        return replTrafficPort;
    }

    /**
     * Always returns the default encrypted-traffic port. The value is read from ReplicationPort
     * and never from a field of this entity.
     */
    public int getEncryptedTrafficPort() {
        return ReplicationPort.DEFAULT_ENCRYPTED_TRAFFIC.port();
    }

    public void setReplTrafficPort(Integer replTrafficPort) {
        this.replTrafficPort = replTrafficPort;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public String getTunnelId() {
        return tunnelId;
    }

    public void setTunnelId(String tunnelId) {
        this.tunnelId = tunnelId;
    }
    
    public void setResolvedReplicationTrafficAddress(String resolvedReplicationTrafficAddress) {
        this.resolvedReplicationTrafficAddress = resolvedReplicationTrafficAddress;
    }

    public String getResolvedReplicationTrafficAddress() {
        return resolvedReplicationTrafficAddress;
    }

    public void setConfigurationUrl(String configurationUrl) {
        this.configurationUrl = configurationUrl;
    }

    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public boolean isConnectionStatusUpdateRequested() {
        return connectionStatusUpdateRequested;
    }

    public void setConnectionStatusUpdateRequested(boolean connectionStatusUpdateRequested) {
        this.connectionStatusUpdateRequested = connectionStatusUpdateRequested;
    }

    public List<PrimaryGroupEntity> getConfiguredGroups() {
        return this.configuredGroups;
    }

    /**
     * Builds one alias per configured group from the destination site's uuid and the group's event
     * partition. The HashSet merges aliases that DestinationSiteAlias counts as equal. The groups
     * list must be non-null, or the loop throws.
     */
    public Set<DestinationSiteAlias> getReplicationTargetSites() {
        Set<DestinationSiteAlias> replicationTargetSites = new HashSet<>();
        for (PrimaryGroupEntity group : getConfiguredGroups()) {
            replicationTargetSites.add(new DestinationSiteAlias(
                    group.getDestinationSite().getUuid().toString(),
                    group.getEventPartitionId()));
        }

        return replicationTargetSites;
    }

    /**
     * Every call increments the aggregate version before the event is built. For example, at
     * version 4 the first event carries 5 and the next carries 6. Calling this only to inspect an
     * event still consumes a version.
     */
    public VrServerConnectionStatusRequestEvent createConnectionStatusRequestEvent
            (DestinationSiteAlias eventDestination) {
        return new VrServerConnectionStatusRequestEvent(this.getUuid().toString(),
                eventDestination.getDestinationSiteId(),
                eventDestination.getEventPartitionId(),
                updateAggregateVersion());
    }

    public String getLockToken() {
        return getLockToken(uuid);
    }

    /**
     * For example, uuid "abc" gives "com.vmware.hms.db.entities.HbrServerInfoEntity:abc". The
     * instance getLockToken and createLockToken both go through this method, so every caller gets
     * the same format.
     */
    public static String getLockToken(String uuid) {
        return HbrServerInfoEntity.class.getCanonicalName() + ":" + uuid;
    }

    /**
     * Uses a pre-increment, so the new value is returned. For example, 0 becomes 1 and 1 is
     * returned.
     */
    public long updateAggregateVersion() {
        return ++aggregateVersion;
    }

    /**
     * Is this HBR host based.
     *
     * @return true/false
     */
    public boolean  isHbrBroker() {
        return isHbrBroker(uuid);
    }

    /**
     * Determine whether broker or not based on uuid.
     */
    public static boolean  isHbrBroker(String uuid) {
        // A null uuid throws NullPointerException.
        return uuid.startsWith(HBR_BROKER_PREFIX);
    }

    /**
     * Create a uuid for HBR broker.
     */
    public static String createUuidForHbrBroker(HbrServer.ExtendedInfo hbrInfo, String destinationSiteUuid) {
        // Only the destination site uuid shapes the result. For example, site "S1" gives
        // "HBRB:S1", which isHbrBroker then reports as a broker.
        return HBR_BROKER_PREFIX + destinationSiteUuid;
    }

    /**
     * Create lock token for a HBR server.
     *
     * @return lock token.
     */
    public static String createLockToken(HbrServer.ExtendedInfo hbrInfo, String destinationSiteUuid) {
        String uuid = hbrInfo.getUuid();
        // Boolean.TRUE.equals treats a null isHostBased as not host-based, so in that case the
        // server's own uuid is used.
        if (Boolean.TRUE.equals(hbrInfo.isHostBased)) {
            uuid = createUuidForHbrBroker(hbrInfo, destinationSiteUuid);
        }
        return getLockToken(uuid);
    }

    @Override
    public String toString() {
        // Only uuid and name are printed. Groups are left out, so printing never touches the
        // lazily loaded list.
        return "HbrServerInfoEntity[" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ']';
    }
}
