/*
 * Chooses and configures replication servers for secondary groups. Server entities are read from
 * the repository in read-only transactions and split into two kinds: servers that are not
 * host-based, which are looked up in the server registry, and host-based hbrsrvuw servers, which
 * are matched to datastores through the datastore mount info. Both kinds feed a least-used
 * selection that picks the server with the fewest groups. getHbrsrvuwInfo asks the VC gateway for
 * a host's uuid, certificate, thumbprint, hbrsrv service state and management IPs. It reports
 * failures through HbrsrvuwInfoException, whose flag tells callers whether a retry may help.
 */
package com.vmware.hms.hbr;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.hms.monitor.host.HostNetworkHelper;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.GroupFactory;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles HBR group and HBR group for secondary groups
 */
@Configurable
public class HbrService {

   private static final Logger log = LoggerFactory.getLogger(HbrService.class);

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private ReplicationMonitor replicationMonitor;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   protected ServerRegistryHms serverRegistry;

   @Autowired
   protected DatastoreInfoMap datastoreInfoMap;

   @Autowired
   private HbrBrokerService hbrBrokerService;

   public HbrService() {
   }

   /** Configure HBR for a secondary group */
   public void createHbrGroup(ManagedObjectReference secondaryHmsGroupRef, String hbrTag, Boolean scaleOut) throws Exception {
      log.info("Configure VR Server");
      // The steps run in a fixed order: the group gets its server from configureHbrServer, with
      // this service passed in for selection, and then updateGroup runs. Only after that is the
      // entity's server read to decide on broker mapping and monitoring.
      SecondaryGroupImpl<?, ?> secondaryGroup = loadSecondaryGroup(secondaryHmsGroupRef.getValue());
      secondaryGroup.configureHbrServer(hbrTag, this, scaleOut);
      secondaryGroup.updateGroup();

      SecondaryGroupEntity entity = secondaryGroup.getEntity();
      // Only host-based servers get a broker mapping, and that mapping is keyed by the group's
      // managed object value.
      if (entity.getHbrServer().isHostBased()) {
         hbrBrokerService.addServerMapping(entity.getMoValue());
      }

      // Monitoring starts last, so it begins only after configuration, update and mapping have all
      // finished without throwing.
      replicationMonitor.startMonitoring(secondaryHmsGroupRef.getValue());
   }

   @Transactional(readOnly = true)
   SecondaryGroupImpl<?, ?> loadSecondaryGroup(String moId) {
      // The cast assumes the factory returns a SecondaryGroupImpl; any other group type fails here
      // with ClassCastException.
      return (SecondaryGroupImpl<?, ?>) groupFactory.loadSecondaryGroup(moId);
   }

   @Transactional(readOnly = true)
   public List<HbrServerEntity> getHbrServers() {
       List<HbrServerEntity> result = hbrServerRepository.list();
       // force fetching of tags
       result.forEach((entity) -> entity.getServerTags().size());
       return result;
   }

   @Transactional(readOnly = true)
   public List<HbrServer> getEnabledHbrServers(String hbrTag) {
       // Keeps servers that are not decommissioned, are connected and are not host-based; a null
       // tag accepts any tags. Each survivor is then resolved to its registry HbrServer by uuid.
       return getHbrServers().stream()
          .filter((hbrServerEntity) -> !hbrServerEntity.isDecommissioned()
             && hbrServerEntity.isConnected()
             && (hbrTag == null || hbrServerEntity.hasTag(hbrTag))
             && !hbrServerEntity.isHostBased())
          .map((hbrServerEntity) -> serverRegistry.getHbrServer(hbrServerEntity.getUuid()))
          .collect(Collectors.toList());
   }

   /**
    * Gets a list of all hbr servers which are hbrsrvuw.
    *
    * @param hbrTag tag filter.
    * @return a list of hbr servers with traits:
    * <ul>
    * <li> not decommissioned
    * <li> is hbrsrvuw type
    * <li> connected
    * <li> has provided tag, if any
    * </ul>
    */
   @Transactional(readOnly = true)
   public List<HbrServerEntity> getEnabledHbrsrvuwEntities(String hbrTag) {
      return getHbrServers().stream()
         .filter(entity -> isEnabledHbrsrvuw(entity, hbrTag))
         .collect(Collectors.toList());
   }

   /**
    * Tests if {@code hbrServerEntity} qualifies as hbrsrvuw with {@code hbrTag}.
    *
    * @param hbrServerEntity a host instance.
    * @param hbrTag tag for test.
    * @return {@code true} if hbr server is hbrsrvuw type with tag {@code hbrTag}.
    */
   public static boolean isEnabledHbrsrvuw(HbrServerEntity hbrServerEntity, String hbrTag) {
      // The checks run from cheapest to most specific, and any failure returns false. A null tag
      // skips the tag test, so only state and the host-based kind decide the result.
      if (hbrServerEntity.isDecommissioned() || !hbrServerEntity.isConnected()) {
         return false;
      }

      if (hbrTag != null && !hbrServerEntity.hasTag(hbrTag)) {
         return false;
      }

      if (!hbrServerEntity.isHostBased()) {
         return false;
      }
      return true;
   }

   /**
    * Finds list of hbrsrvuw server entities by tag, having access to provided datastores.
    *
    * Provides UuidPath datastore references.
    *
    * @param targetDatastores target datastores to have read/write access to.
    * @param hbrTag hbrsrvuw server tag.
    * @return hbrsrvuw servers having access to {@code targetDatastores} data stores.
    */
   public Collection<HbrServerEntity> findHbrsrvuws(Set<String> targetDatastores, String hbrTag) {
      // Filters by tag and state first, so the datastore intersection below only sees enabled
      // host-based servers.
      List<HbrServerEntity> list = getEnabledHbrsrvuwEntities(hbrTag);
      return findHbrsrvuws(list, targetDatastores);
   }

   /**
    * Finds list of hbrsrvuw server entities that have access to a given a list of datastores.
    * @param hbrServers a list of hbr servers
    * @param targetDatastores a list of target datastores. Hostnames in this parameter should be in uuidPath format.
    * @return final set of filtered HbrServerEntity.
    */
   public Collection<HbrServerEntity> findHbrsrvuws(List<HbrServerEntity> hbrServers, Set<String> targetDatastores) {
      // Each server is keyed by its host id. Two servers with the same host id make
      // Collectors.toMap throw IllegalStateException.
      Map<String, HbrServerEntity> host2hbr =
         hbrServers.stream().collect(Collectors.toMap(HbrServerEntity::getHostId, entity -> entity));

      // The candidate hosts are narrowed one datastore at a time. Example: servers on hosts h1, h2
      // and h3; datastore A is mounted read/write on h1 and h2, and B on h2 only. After A, h1 and
      // h2 remain; after B, only the server on h2 is returned. An empty target set returns every
      // server.
      for (String datastoreId : targetDatastores) {
         Datastore.HostMount[] hostMounts = null;

         try {
            hostMounts = datastoreInfoMap.getMountInfosPerDatastore(datastoreId);
         } catch (Exception e) {
            // A lookup failure is only logged. hostMounts then stays null, which empties the
            // result below.
            log.error("Exception while getting host mounts for datastore '{}'.", datastoreId, e);
         }

         // hosts that have 'datastoreId' datastore accessible in R/W mode
         Set<String> datastoreHosts = null;

         if (hostMounts != null) {
            // grab mapped host ids that have access to the datastore.
            for (Datastore.HostMount mount : hostMounts) {
               String hostRef = mount.getKey().getValue();
               if (host2hbr.containsKey(hostRef)
                  && EnableHostOnHbrHelper.isDataStoreAccessibleInReadWriteMode(mount.getMountInfo())) {

                  if (datastoreHosts == null) {
                     datastoreHosts = new HashSet<>();
                  }
                  datastoreHosts.add(hostRef);
               }
            }
         }

         // A null set means no candidate host mounts this datastore read/write, so no server can
         // qualify. The map is cleared and the loop stops without checking the remaining
         // datastores.
         if (datastoreHosts == null) {
            host2hbr.clear();
            break;
         }

         // retainAll on the key set view removes the matching entries from host2hbr itself.
         host2hbr.keySet().retainAll(datastoreHosts);
      }

      return host2hbr.values();
   }

   /**
    * Finds what datastores do hbrsrvuw are eligible to manage.
    *
    * @return map of hbrsrvuw->datastore uuid path.
    *         If hbrsrvuw has no access to any datastore, will map to empty set.
    *         Returns empty map if no HBRs available.
    */
   public Map<HbrServerEntity, Set<String>> getHbrsrvuwToDatastoreUuidMap() {
      // A null tag means no tag filtering, so every enabled hbrsrvuw is included.
      List<HbrServerEntity> hbrsrvuws = getEnabledHbrsrvuwEntities(null /*tag*/);
      if (hbrsrvuws.isEmpty()) {
         return Collections.emptyMap();
      }

      final Map<String /*hostId*/, Set<String /*datastore uuid path*/>> hostToDatastoreUuidMap =
         datastoreInfoMap.getHostToDatastoreUuidMap();

      // Each server entity becomes a key as it is. A host with no datastore entry maps to an empty
      // set instead of null.
      return hbrsrvuws.stream().collect(Collectors.toMap(Function.identity(), hbrsrvuw -> {
         final Set<String> datastores = hostToDatastoreUuidMap.get(hbrsrvuw.getHostId());
         return (datastores != null) ? datastores : Collections.emptySet();
      }));
   }

   /**
    * Checks if given hbrsrvuw has access to target datastores.
    *
    * @param hbrServer server entity
    * @param targetDatastores datastore refs
    * @return {@code true} if hbr has access to every data store.
    */
   public boolean checkHbrsrvuwDatastoreAccess(HbrServerEntity hbrServer, Set<String> targetDatastores) {
      // Reuses the intersection on a one-element list. The result is true only when the server's
      // host mounts every target datastore read/write, and true when the target set is empty.
      return ! findHbrsrvuws(Arrays.asList(hbrServer), targetDatastores).isEmpty();
   }

   /** @return the enabled hbr server with the least number of groups */
   public HbrServer selectLeastUsedEnabledHbrsrv(String hbrTag) {
      List<HbrServer> hbrServers = getEnabledHbrServers(hbrTag);
      return selectLeastUsedHbrServer(hbrServers);
   }

   /**
    * Returns null for an empty list. The strict comparison keeps the first server among equal
    * counts, and a count of 0 ends the scan early. Example: counts 3, 1, 1, 0, 5 choose the first
    * 3, then the first 1, then the 0, and stop before the 5.
    */
   private HbrServer selectLeastUsedHbrServer(List<HbrServer> hbrServers) {
      int bestCount = Integer.MAX_VALUE;
      HbrServer chosenHbr = null;

      for (HbrServer hbr : hbrServers) {
         int count = hbr.getGroupsCount();
         if (bestCount <= count) {
            continue;
         }

         chosenHbr = hbr;
         bestCount = count;

         if (count == 0) {
            break;
         }
      }

      return chosenHbr;
   }

   /** @return the enabled hbr server with the least number of groups */
   public HbrServer selectLeastUsedEnabledHbrsrvuw(final Set<String /*uuidPath*/> targetDatastores, String hbrTag) {
      // Each matching entity is resolved to its registry server by uuid before the shared
      // least-used selection runs.
      List<HbrServer> hbrServers = findHbrsrvuws(targetDatastores, hbrTag).stream()
         .map((hbrServerEntity) -> serverRegistry.getHbrServer(hbrServerEntity.getUuid()))
         .collect(Collectors.toList());

      return selectLeastUsedHbrServer(hbrServers);
   }

   public static String createHbrsrvuwManagementUri(String ip) {
      // Builds an https URI on port 443 with path /hbr around the given address.
      return new StringBuilder("https://").append(ip).append(":443/hbr").toString();
   }

   public static HbrsrvuwInfo getHbrsrvuwInfo(String hostId, ServerRegistryHms serverRegistryHms)
      throws HbrsrvuwInfoException {

      // The prefix repeats in every log line below, so each outcome can be traced to this host id.
      final String msg = new StringBuilder("Get hbrsrvuw info from ").append(hostId).toString();

      final VcGateway vcGateway = serverRegistryHms.getAdminVcGateway();
      HostSystem host = vcGateway.getHost(new MoRef(HostSystem.class, hostId));

      final String hostUuid;
      final String hostPemCertificate;
      final String hostThumbprint;
      // Any ManagedObjectNotFound while reading the uuid, the certificate or the service state is
      // treated as the host having been removed.
      try {
         hostUuid = host.getHardware().getSystemInfo().getUuid();
         hostPemCertificate = EnableHostOnHbrHelper.getHostPemCertificate(host);
         // The thumbprint is computed from the PEM certificate with HostEntity's algorithm, in
         // lower case.
         hostThumbprint = SslUtil.calcThumbprint(hostPemCertificate, HostEntity.THUMBRINT_ALG.getName(), true /*lowerCase*/);

         // Check if hostd service 'hbrsrv' is running
         final ServiceSystem serviceSystem = (ServiceSystem)
            vcGateway.getView().createStub(ServiceSystem.class, host.getConfigManager().getServiceSystem());

         // A host whose hbrsrv service is stopped is rejected without retry, and no network lookup
         // is made.
         if (! VcGateway.isServiceRunning(serviceSystem.getServiceInfo(), "hbrsrv")) {
            log.debug(msg + "...SKIP (service {} not running)", "hbrsrv");
            throw new HbrsrvuwInfoException(false /*canBeRetried*/, "hbrsrvuw service is not running");
         }
      } catch (ManagedObjectNotFound ignored) {
         log.debug(msg + "...SKIP (host is gone)");
         throw new HbrsrvuwInfoException(false /*canBeRetried*/, new StringBuilder("host ").append(hostId).append(" is gone").toString());
      }

      VirtualNic[] nics;
      final HostNetworkHelper hostHelper = new HostNetworkHelper(host, vcGateway.getView());
      try {
         // A HostConfigFault is treated as temporary, so the exception allows retry.
         nics = hostHelper.getHostManagementInterfaces(host, vcGateway.getView());
      } catch (HostConfigFault e) {
         log.error(msg + "...FAILED to obtain host management nics", e);
         throw new HbrsrvuwInfoException(true /*canBeRetried*/, new StringBuilder("Unable to obtain host ").append(hostId).append(" management nics").toString());
      }

      String[] ipAddresses = HostNetworkHelper.getAllIpAddresses(nics, new ArrayList<>());
      log.info(msg + " (host uuid:" + hostUuid + ") ...found ipAddresses: {}", Arrays.toString(ipAddresses));

      // An empty address list is reported as retryable, unlike a missing host or a stopped
      // service.
      if (ipAddresses.length == 0) {
         log.info(msg + "...SKIP (no host IPs found)");
         throw new HbrsrvuwInfoException(true /*canBeRetried*/, new StringBuilder("Failed to obtain host ").append(hostId).append(" IPs").toString());
      }

      // The first address is taken as the management IP. It is canonicalized in case it is IPv6,
      // then used to build the management URI.
      String hostManagementIp = InetUtil.canonicalizeIpv6Address(ipAddresses[0]);
      String hbrManagementUri = createHbrsrvuwManagementUri(hostManagementIp);

      return new HbrsrvuwInfo(
         ipAddresses, hostManagementIp, hostPemCertificate, hostThumbprint, hostUuid, hbrManagementUri);
   }

   /**
    * Holds the result of getHbrsrvuwInfo. All fields are final, but the ipAddresses array is
    * stored as passed, so changes to that array remain visible through it.
    */
   public static class HbrsrvuwInfo {
      public final String[] ipAddresses;
      public final String hostManagementIp;
      public final String hostPemCertificate;
      public final String hostThumbprint;
      public final String hostUuid;
      public final String hbrManagementUri;

      public HbrsrvuwInfo(String[] ipAddresses, String hostManagementIp, String hostPemCertificate, String hostThumbprint,
         String hostUuid, String hbrManagementUri) {

         this.ipAddresses = ipAddresses;
         this.hostManagementIp = hostManagementIp;
         this.hostPemCertificate = hostPemCertificate;
         this.hostThumbprint = hostThumbprint;
         this.hostUuid = hostUuid;
         this.hbrManagementUri = hbrManagementUri;
      }

   }

   /**
    * Unchecked, so it can leave getHbrsrvuwInfo without a throws clause. canBeRetried is false
    * when the host is gone or hbrsrv is not running, and true when the management nics or IPs
    * could not be obtained.
    */
   public static class HbrsrvuwInfoException extends RuntimeException {

      boolean canBeRetried;

      public HbrsrvuwInfoException(boolean canBeRetried, String msg) {
         super(msg);
         this.canBeRetried = canBeRetried;
      }

      public boolean canBeRetried() {
         return canBeRetried;
      }
   }
}
