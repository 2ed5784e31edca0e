/*
 * Builds group-to-server mapping specs from secondary group records and hands them to the mappings
 * synchronizer of every registered broker. It also keeps a per-broker table of token verification
 * specs and republishes it to host-based replication servers. For mappings, a group id or server
 * uuid selects groups from the repository, and filterGroups keeps only the eligible ones.
 * createGroupServerMappingSpec then turns each group into a spec with one server entry per traffic
 * address, and the result goes to each broker. Token updates are written under a lock into a map
 * and snapshotted into a volatile array that readers use without locking. A background task then
 * asks each host-based server to sync.
 */
package com.vmware.hms.net.impl.hbr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.net.HbrBrokerServer;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.ReplicationPort;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hbr.replica.AuthCertificateSpec;
import com.vmware.vim.binding.hbr.replica.AuthNoneSpec;
import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.BrokerTokenVerificationSpec;
import com.vmware.vim.binding.hbr.replica.GroupServerMappingSpec;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class HbrBrokerServiceImpl implements HbrBrokerService {
   public static final Logger logger = LoggerFactory.getLogger(HbrBrokerServiceImpl.class);

   /**
    * Keyed by broker id, so a second update for the same broker replaces its earlier spec. Its
    * monitor also guards the version counter and the snapshot write.
    */
   private final Map<String, BrokerTokenVerificationSpec> brokerTokenVerificationMap = new HashMap<>();
   /**
    * Replaced as a whole on every update so readers always see a complete array without taking the
    * lock. It starts empty until the first update.
    */
   private volatile BrokerTokenVerificationSpec[] brokerTokenVerifications = new BrokerTokenVerificationSpec[0];
   /**
    * Incremented only inside the map's lock; here it is only used in the debug log.
    */
   private long brokerTokenVerificationsVersion = 0;


   private final ServerRegistryHms serverRegistry;
   private final ScheduledExecutorService scheduledExecutor;
   private final SecondaryGroupRepository secondaryGroupRepository;

   public HbrBrokerServiceImpl(ScheduledExecutorService scheduledExecutor,
                               ServerRegistryHms serverRegistry,
                               SecondaryGroupRepository secondaryGroupRepository) {
      this.scheduledExecutor = scheduledExecutor;
      this.serverRegistry = serverRegistry;
      this.secondaryGroupRepository = secondaryGroupRepository;
   }

   @Override
   public List<BrokerManager> getAllHbrBrokers() {
      return getAllHbrBrokerServers().stream()
                                     .map(HbrBrokerServer::getBrokerManager).collect(Collectors.toList());
   }

   public List<HbrBrokerServer> getAllHbrBrokerServers() {
      return serverRegistry.getHbrBrokerServers();
   }

   @Override
   public BrokerManager getBrokerManager(String brokerId) {
      // A null or blank id returns null without querying the registry. A non-blank id that is not
      // a UUID makes UUID.fromString throw IllegalArgumentException.
      HbrBrokerServer broker =
            StringUtils.isNotBlank(brokerId) ? serverRegistry.getHbrBrokerServer(UUID.fromString(brokerId)) : null;
      return broker == null ? null : broker.getBrokerManager();
   }

   /**
    * Set the replication source server to replication target.
    *
    * @param groupId secondary group id
    */
   @Override
   public void addServerMapping(String groupId) {
      // A blank or null group id selects every eligible group rather than none, because
      // getSecondaryGroupEntities falls back to listing all groups.
      addServerMappings(createGroupServerMappingSpec(getSecondaryGroupEntities(groupId)));
   }

   @Override
   public void addServerMappings(UUID hbrUuid) {
      // A null uuid is passed to the repository as null, not as an empty set.
      addServerMappings(createGroupServerMappingSpec(getAllHbrsrvuwGroups(hbrUuid)));
   }

   private void addServerMappings(GroupServerMappingSpec[] specs) {
      logger.debug("addBrokerMappings:\n {}", Arrays.toString(specs));
      // The same specs array goes to every broker's synchronizer. An empty array is still sent.
      getAllHbrBrokerServers().forEach(bs -> {
         bs.getMappingsSynchronizer().addServerMappings(specs);
      });
   }

   private static GroupServerMappingSpec[] createGroupServerMappingSpec(
                                          Collection<SecondaryGroupEntity> groups)  {
      return groups.stream()
                   .map(group -> {
                      // The suffix is stripped so ids here match the form deleteServerMappings
                      // produces with the same call.
                      String groupId = GroupMoRef.stripSuffix(group.getMoValue());
                      GroupServerMappingSpec spec = new GroupServerMappingSpec();
                      spec.setGroupId(groupId);
                      spec.setTrustedSite(group.getSourceSite().getUuid().toString());
                      HbrServerEntity hbrServer = group.getHbrServer();
                      String pemCertificate = hbrServer.getCertificate();
                      Set<String> ipAddresses = hbrServer.getReplicationTrafficAddresses();
                      boolean lwdEncryption = group.getLwdEncryption();
                      // One ServerSpec is built per replication traffic address, all sharing the
                      // server's uuid. For example, a server with two addresses and encryption on
                      // yields two entries, both on the encrypted port with certificate auth. A
                      // server with no addresses gives an empty servers array.
                      GroupServerMappingSpec.ServerSpec[] serverSpecs =
                            ipAddresses.stream().map(ipAddress -> {
                               GroupServerMappingSpec.ServerSpec serverSpec =
                                                       new GroupServerMappingSpec.ServerSpec();
                               serverSpec.setServerId(hbrServer.getUuid().toString());
                               serverSpec.setAddress(ipAddress);
                               serverSpec.setPort(lwdEncryption
                                     ? ReplicationPort.DEFAULT_ENCRYPTED_TRAFFIC.port()
                                     : ReplicationPort.DEFAULT_TRAFFIC.port());
                               // Certificate auth with the server's PEM is used only when lwd
                               // encryption is on. Otherwise the spec gets AuthNoneSpec together
                               // with the plain traffic port.
                               serverSpec.setAuth(lwdEncryption
                                                  ? new AuthCertificateSpec(pemCertificate)
                                                  : new AuthNoneSpec());
                               return serverSpec;
                            }).toArray(GroupServerMappingSpec.ServerSpec[]::new);
                      spec.setServers(serverSpecs);
                      return spec;
                   }).toArray(GroupServerMappingSpec[]::new);
   }

   @Transactional(readOnly = true)
   private List<SecondaryGroupEntity> getAllHbrsrvuwGroups(UUID hbrUuid) {
      return filterGroups(secondaryGroupRepository.findScaleOutGroupsByHbrsrvuws(
            hbrUuid != null ? Sets.newHashSet(hbrUuid) : null));
   }

   @Transactional(readOnly = true)
   private Collection<SecondaryGroupEntity> getSecondaryGroupEntities(String groupId) {
      // A non-blank id looks up that one group. A blank or null id lists every group in the
      // repository.
      return filterGroups(StringUtils.isNoneBlank(groupId)
                          ? Lists.newArrayList(secondaryGroupRepository.find(groupId))
                          : secondaryGroupRepository.list());
   }

   private List<SecondaryGroupEntity> filterGroups(Collection<SecondaryGroupEntity> groups) {
      // Keeps only groups that are configured, scale-out and not committed, and whose source site
      // has a uuid. The uuid check matters because createGroupServerMappingSpec calls toString on
      // it. A null input gives an empty list.
      return groups != null
             ? groups.stream()
                     .filter(g -> !g.isCommitted()
                                  && g.isConfigured()
                                  && g.isScaleOut()
                                  && g.getSourceSite().getUuid() != null)
                     .collect(Collectors.toList())
             : Collections.emptyList();
   }


   @Override
   public void setServerMappings() {
      // The supplier defers querying and building the specs to each broker's synchronizer instead
      // of computing them here.
      setServerMappings(() -> createGroupServerMappingSpec(getSecondaryGroupEntities(null)));
   }

   @Override
   public void setServerMappings(Supplier<GroupServerMappingSpec[]> mappingsSupplier) {
      getAllHbrBrokerServers().forEach(bs ->
         bs.getMappingsSynchronizer().initiallySyncServerMappings(mappingsSupplier));
   }

   @Override
   public void deleteServerMappings(String _groupId) {
      // Normalized with the same suffix stripping used when the mappings were added, so the ids
      // match.
      String groupId = GroupMoRef.stripSuffix(_groupId);
      logger.debug("deleteBrokerMappings for {}", groupId);
      getAllHbrBrokerServers().forEach(bs ->
            bs.getMappingsSynchronizer().deleteServerMappings(groupId));
   }

   @Override
   public void updateTokenVerificationInfo(String brokerId,
         BrokerTokenVerificationSpec tokenVerificationSpec) {
      logger.debug("updateTokenVerificationInfo for broker[{}]: {}", brokerId, tokenVerificationSpec);
      BrokerTokenVerificationSpec[] newValue;
      long newValueVersion;
      // Put, snapshot and version increment happen under one lock, so each version number matches
      // exactly one array. The volatile write publishes the new array to
      // getBrokerTokenVerificationSpecs.
      synchronized (brokerTokenVerificationMap) {
         brokerTokenVerificationMap.put(brokerId, tokenVerificationSpec);
         newValue = brokerTokenVerificationMap.values().toArray(new BrokerTokenVerificationSpec[0]);
         brokerTokenVerifications = newValue;
         newValueVersion = ++brokerTokenVerificationsVersion;
      }
      logger.debug("brokerTokenVerifications version {} : {}", newValueVersion, newValue);
      // Called after the lock is released, so registry work never holds the map's monitor. Every
      // update schedules its own task.
      scheduleBrokerTokenVerificationSpecSync();
   }

   @Override
   public BrokerTokenVerificationSpec[] getBrokerTokenVerificationSpecs() {
      // Lock-free read of the latest snapshot. All callers share the same array instance.
      return brokerTokenVerifications;
   }

   private void scheduleBrokerTokenVerificationSpecSync() {
      // Runs asynchronously, so the list of servers is read when the task runs, not when the
      // update happened.
      scheduledExecutor.execute(() -> {
         serverRegistry.getHbrServers().forEach(entity -> {
            // Only host-based servers are asked to sync. A failure for one is logged and the loop
            // goes on to the rest. Each server is given this service so it can read the current
            // specs through getBrokerTokenVerificationSpecs.
            if (entity.isHostBased()) {
               try {
                  HbrServer server = serverRegistry.getHbrServer(entity.getUuid());
                  server.scheduleBrokerTokenVerificationSync(this);
               } catch (Exception e) {
                  logger.error("Failed to scheduleBrokerTokenVerificationSync for hbrsrvuw {}",
                         entity.getHbrServerName(), e);
               }
            }
         });
      });
   }
}
