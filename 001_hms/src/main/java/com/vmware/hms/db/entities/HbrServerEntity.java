/*
 * Holds the database state of one HBR server on top of the fields it inherits: a connection flag,
 * the VM moId, replication traffic addresses, the configuration URL, a display name, the host
 * binding, the hosts enabled on it, the secondary groups it serves and a set of string tags. Tags
 * are stored as HbrTagEntity rows under orphan removal and encode decommission state. Adding or
 * removing a tag bumps aggregateVersion, a counter that setHostId and every create*Event call also
 * bump; each event embeds the new value. getInfo flattens the entity into HbrServer.Info, adding
 * connection parameters built from the inherited address, port, thumbprint and certificate.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.DestinationSiteAlias;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.event.hbr.BrokerManagerAddressChangedEvent;
import com.vmware.hms.event.hbr.BrokerManagerCertificateChangedEvent;
import com.vmware.hms.event.hbr.VrServerCertificateChangedEvent;
import com.vmware.hms.event.hbr.VrServerConnectionStatusChangedEvent;
import com.vmware.hms.event.hbr.VrServerReplicationAddressChangedEvent;
import com.vmware.hms.host.ThumbprintAlgorithm;
import com.vmware.hms.remote.Util;
import com.vmware.hms.util.HmsCollections;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.hms.remote.ConnectionParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/****************************************************************************
 * A simple entity representing the HBR server with the configured groups
 ****************************************************************************/
@javax.persistence.Entity
public class HbrServerEntity extends ManagedObjectServerEntity {

   private static final Logger LOG = LoggerFactory.getLogger(HbrServerEntity.class);

   /**
    * Tag marking the server as decommissioned by the user.
    */
   private static final String DECOMMISSION_TAG = "DECOMMISSION";

   /**
    * Tag marking the server as automatically decommissioned.
    */
   private static final String AUTO_DECOMMISSION_TAG = "AUTO_DECOMMISSION";

   /**
    * Reported by getInfo and carried in connection status events.
    */
   private boolean connected;

   @javax.persistence.Column
   private String vmMoId;

   private String replicationTrafficAddress;

   @javax.persistence.Column(nullable = false)
   private String configurationUrl;

   private String hbrServerName;

   @javax.persistence.Column(nullable = false, name = "connStatusUpdateRequested")
   private boolean connectionStatusUpdateRequested;

   /**
    * Inverse side of HbrHostEntity's key: it is mapped by identification.hbrServer, so the server
    * reference inside the Id owns the relation.
    */
   @javax.persistence.OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "identification.hbrServer")
   private List<HbrHostEntity> enabledHosts;

   @javax.persistence.OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "hbrServer")
   private List<SecondaryGroupEntity> configuredGroups;

   /**
    * orphanRemoval deletes a tag row once the tag is taken out of this set, and removeTag depends
    * on that.
    */
   @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true, mappedBy = "hbrServer")
   private Set<HbrTagEntity> serverTags;

   /**
    * Version field which is bumped up every time the server information (and tags) is changed.
    */
   protected long aggregateVersion;

   /**
    * Id of the host in inventory.
    */
   String hostId;

   /**
    * UUID of the host; set only for host-based HBR servers.
    */
   String hostUUID;

   public HbrServerEntity() {
   }

   public HbrServerEntity(String hostId, String hostUUID) {
      super();
      this.hostId = hostId;
      this.hostUUID = hostUUID;
   }

   public long getAggregateVersion() {
      return this.aggregateVersion;
   }

   /**
    * Copies the tag strings into a new set, so callers cannot change the tag entities through the
    * result. A null or empty tag collection gives an empty set.
    */
   public Set<String> getServerTags() {
      Set<String> result = new HashSet<>();
      if (HmsCollections.hasElements(this.serverTags)) {
         for (final HbrTagEntity tag : this.serverTags) {
            result.add(tag.getHbrTag());
         }
         return result;
      }
      return result;
   }

   /**
    * A null tag asks whether the server has no tags at all. For example, with tags {DECOMMISSION},
    * hasTag(null) is false; with no tags it is true.
    */
   public boolean hasTag(String tag) {
      Set<String> tags = getServerTags();
      if (tag == null) {
         if (tags.isEmpty()) {
            return true;
         }
         return false;
      }
      return tags.contains(tag);
   }

   /**
    * Replaces the whole collection and bumps the version exactly once, whatever the size of the
    * new set.
    */
   public void setServerTags(Set<HbrTagEntity> serverTags) {
      this.serverTags = serverTags;
      updateAggregateVersion();
   }

   /**
    * @return the enabledHosts
    */
   public List<HbrHostEntity> getEnabledHosts() {
      return enabledHosts;
   }

   /**
    * @param enabledHosts the enabledHosts to set
    */
   public void setEnabledHosts(List<HbrHostEntity> enabledHosts) {
      this.enabledHosts = enabledHosts;
   }

   /**
    * @return the connected
    */
   public boolean isConnected() {
      return connected;
   }

   /**
    * @param connected the connected to set
    */
   public void setConnected(final boolean connected) {
      this.connected = connected;
   }

   public String getVmMoId() {
      return vmMoId;
   }

   public void setVmMoId(String vmMoId) {
      this.vmMoId = vmMoId;
   }

   public List<SecondaryGroupEntity> getConfiguredGroups() {
      return configuredGroups;
   }

   public void setConfiguredGroups(List<SecondaryGroupEntity> configuredGroups) {
      this.configuredGroups = configuredGroups;
   }

   /**
    * The display name falls back to the inherited server name when no HBR server name is set. The
    * URI is built from the inherited address and port. internallyManaged is decided by the helper
    * from the UUID already placed on the result, so setUuid must run before that call.
    */
   public HbrServer.Info getInfo(EmbeddedHbrHelper embeddedHbrHelper) {
      final HbrServer.Info result = new HbrServer.Info();
      String name = getHbrServerName();
      if (name == null) {
         name = getServerName();
      }
      result.setName(name);
      result.setHostName(getServerName());
      result.setUuid(getUuid().toString());

      final ConnectionParams connParams = new ConnectionParams();
      connParams.setUri(Util.makeUri(getServerAddress(), getServerPort()).toString());

      if (getThumbprint() == null) {
         connParams.setThumbprint(null);
      } else {
         connParams.setThumbprint(getThumbprint().toString());
      }
      connParams.setCertificate(getCertificate());

      result.setConnectionParams(connParams);
      result.setVm(getVmMoId() != null ? new LocalVcMoRef(VirtualMachine.class, getVmMoId()) : null);
      result.setConnected(connected);

      // Only the first replication traffic address is reported
      Set<String> replicationTrafficAddressSet = getReplicationTrafficAddresses();
      // The address set is a hash set, so when there are several addresses, which one comes first
      // does not follow input order.
      String replicationTrafficAddress = replicationTrafficAddressSet.isEmpty() ?
            null :
            replicationTrafficAddressSet.iterator().next();
      result.setReplicationTrafficAddress(replicationTrafficAddress);
      result.setConfigurationUrl(getConfigurationUrl());
      result.setInternallyManaged(embeddedHbrHelper.isEmbeddedHbr(result.getUuid()));

      return result;
   }

   public String getHbrServerName() {
      return hbrServerName;
   }

   public void setHbrServerName(String hbrServerName) {
      this.hbrServerName = hbrServerName;
   }

   public String getReplicationTrafficAddressesAsString() {
      return replicationTrafficAddress;
   }

   public Set<String> getReplicationTrafficAddresses() {
      return splitReplicationTrafficIpAddresses(replicationTrafficAddress);
   }

   public void setReplicationTrafficAddressesAsString(String replicationTrafficAddress) {
      this.replicationTrafficAddress = replicationTrafficAddress;
   }

   public String getConfigurationUrl() {
      return configurationUrl;
   }

   public void setConfigurationUrl(String configurationUrl) {
      this.configurationUrl = configurationUrl;
   }

   public boolean isConnectionStatusUpdateRequested() {
      return connectionStatusUpdateRequested;
   }

   public void setConnectionStatusUpdateRequested(boolean connectionStatusUpdateRequested) {
      this.connectionStatusUpdateRequested = connectionStatusUpdateRequested;
   }

   public Set<DestinationSiteAlias> getReplicationSourceSites() {
      return getDestinationSiteAliases(getConfiguredGroups());
   }

   /**
    * Builds one alias per group from its source site UUID and event partition id, so groups that
    * share both collapse into one entry. The groups collection must be non-null.
    */
   public static Set<DestinationSiteAlias> getDestinationSiteAliases(Collection<SecondaryGroupEntity> groups) {
      final Set<DestinationSiteAlias> replicationSourceSites = new HashSet<>();
      for (final SecondaryGroupEntity group : groups) {
         replicationSourceSites
               .add(new DestinationSiteAlias(group.getSourceSite().getUuid().toString(), group.getEventPartitionId()));
      }
      return replicationSourceSites;
   }

   /**
    * Each event factory increments aggregateVersion as a side effect and stamps the new value into
    * the event. Calling one for several destinations therefore gives each a different, rising
    * version; for example, at version 4, events for two sites carry 5 and 6.
    */
   public VrServerConnectionStatusChangedEvent createConnectionStatusChangedEvent(
         final DestinationSiteAlias eventDestination) {
      return new VrServerConnectionStatusChangedEvent(this.server.getUuid().toString(),
            eventDestination.getDestinationSiteId(), eventDestination.getEventPartitionId(), this.connected,
            updateAggregateVersion());
   }

   public VrServerCertificateChangedEvent createCertificateChangedEvent(final DestinationSiteAlias eventDestination) {
      return new VrServerCertificateChangedEvent(this.server.getUuid().toString(),
            eventDestination.getDestinationSiteId(), eventDestination.getEventPartitionId(), getCertificate(),
            updateAggregateVersion());
   }

   public BrokerManagerCertificateChangedEvent createBrokerManagerCertificateChangedEvent(
         final DestinationSiteAlias eventDestination) {
      return new BrokerManagerCertificateChangedEvent(this.server.getUuid().toString(),
            eventDestination.getDestinationSiteId(), eventDestination.getEventPartitionId(), getCertificate(),
            updateAggregateVersion());
   }

   public VrServerReplicationAddressChangedEvent createReplicationAddressChangedEvent(
         final DestinationSiteAlias eventDestination) {
      return new VrServerReplicationAddressChangedEvent(this.server.getUuid().toString(),
            eventDestination.getDestinationSiteId(), eventDestination.getEventPartitionId(),
            updateAggregateVersion());
   }

   public BrokerManagerAddressChangedEvent createBrokerManagerAddressChangedEvent(
         final DestinationSiteAlias eventDestination) {
      return new BrokerManagerAddressChangedEvent(this.server.getUuid().toString(),
            eventDestination.getDestinationSiteId(), eventDestination.getEventPartitionId(),
            updateAggregateVersion());
   }

   /**
    * Discards the existing tags and rebuilds them from the array. Each non-null entry bumps the
    * version, so three tags add three, while a null array leaves an empty set with no bump.
    */
   public void populateServerTags(String[] tags) {
      this.serverTags = new HashSet<>();
      if (tags != null) {
         for (String tag : tags) {
            addTag(tag);
         }
      }
   }

   /**
    * Each call builds a new HbrTagEntity linked back to this server. The set drops it only if
    * HbrTagEntity equality treats it as equal to a tag already present, and the version is bumped
    * either way.
    */
   public void addTag(final String tag) {
      if (tag == null) {
         return;
      }
      if (this.serverTags == null) {
         this.serverTags = new HashSet<>();
      }
      HbrTagEntity tagEntity = new HbrTagEntity();
      tagEntity.setHbrServer(this);
      tagEntity.setHbrTag(tag);
      this.serverTags.add(tagEntity);
      updateAggregateVersion();
   }

   /**
    * Removes only the first entity whose tag string matches, clears that entity's back-reference
    * and bumps the version. An absent tag changes nothing. Stored tag strings must be non-null,
    * since equals is called on each one.
    */
   public void removeTag(final String tag) {
      if (this.serverTags == null || tag == null) {
         return;
      }
      HbrTagEntity tagEntity = this.serverTags.stream().filter(entity -> entity.getHbrTag().equals(tag)).findFirst()
            .orElse(null);
      if (tagEntity != null) {
         tagEntity.setHbrServer(null);
         this.serverTags.remove(tagEntity);
         updateAggregateVersion();
      }
   }

   /**
    * Pre-increments and returns the new value, so an entity at version 0 returns 1 on its first
    * call.
    */
   public long updateAggregateVersion() {
      return ++this.aggregateVersion;
   }

   /**
    * Hashes the certificate with the given algorithm. When there is no certificate, or the hash
    * comes back null, it logs a warning and falls back to the inherited thumbprint.
    */
   public CertificateThumbprint getThumbprint(final ThumbprintAlgorithm thumbprintAlgorithm) {
      final String cert = getCertificate();
      if (cert != null) {
         final String thumb = SslUtil.calcThumbprint(cert, thumbprintAlgorithm.getName(), false);
         if (thumb != null) {
            return CertificateThumbprint.fromString(thumb);
         }
      }
      LOG.warn(new StringBuilder().append("cannot load certificate of HbrServer[").append(getUuid())
            .append("] -> using default thumbprint").toString());
      return super.getThumbprint();
   }

   /**
    * A server counts as host-based only when a host UUID is set; a hostId alone does not count.
    */
   public boolean isHostBased() {
      if (hostUUID != null) {
         return true;
      }
      return false;
   }

   public String getHostId() {
      return hostId;
   }

   /**
    * Unlike setHostUUID, this setter bumps aggregateVersion.
    */
   public void setHostId(String hostId) {
      this.hostId = hostId;
      updateAggregateVersion();
   }

   public String getHostUUID() {
      return hostUUID;
   }

   public void setHostUUID(String hostUUID) {
      this.hostUUID = hostUUID;
   }

   /**
    * Decommission state lives only in tags. User and automatic decommission are independent tags,
    * and isDecommissioned is true when either one is present.
    */
   public void setUserDecommission(boolean userDecommission) {
      if (userDecommission) {
         addTag(DECOMMISSION_TAG);
      } else {
         removeTag(DECOMMISSION_TAG);
      }
   }

   public void setAutoDecommission(boolean autoDecommission) {
      if (autoDecommission) {
         addTag(AUTO_DECOMMISSION_TAG);
      } else {
         removeTag(AUTO_DECOMMISSION_TAG);
      }
   }

   public boolean isDecommissioned() {
      if (hasTag(DECOMMISSION_TAG) || hasTag(AUTO_DECOMMISSION_TAG)) {
         return true;
      }
      return false;
   }

   public boolean isAutoDecommissioned() {
      return hasTag(AUTO_DECOMMISSION_TAG);
   }

   /**
    * Returns the same array when the input is null or empty or when nothing matches. It returns a
    * new, shorter array only when at least one entry equals the tag; for example, {"A","B","A"}
    * stripped of "A" gives {"B"}. Array elements must be non-null.
    */
   public static String[] stripTag(String[] tags, String tag) {
      if (tags == null || tags.length <= 0) {
         return tags;
      }

      List<String> list = new ArrayList<>();
      for (String t : tags) {
         if (!t.equals(tag)) {
            list.add(t);
         }
      }

      if (list.size() != tags.length) {
         return list.toArray(new String[list.size()]);
      }
      return tags;
   }

   /**
    * Null or blank input gives an immutable empty set. Otherwise the string is split on commas and
    * each entry is trimmed, so duplicates merge; for example, "a, b,a" gives {a, b}.
    */
   public static Set<String> splitReplicationTrafficIpAddresses(String replicationTrafficIpAddresses) {
      return StringUtils.isNoneBlank(replicationTrafficIpAddresses) ? Arrays.stream(replicationTrafficIpAddresses.split(","))
            .map(String::trim).collect(Collectors.toSet()) : Collections.emptySet();
   }
}
