/*
 * Watches one HBR broker's BrokerManager through a property collector subscription and keeps HMS
 * state in step with it. start subscribes to the persistenceInstance and tokenVerificationInfo
 * properties of the "HbrBrokerManager" object, and the async handler pulls both values out of each
 * change set. A nonblank persistenceInstance that differs from the last one recorded is treated as
 * a broker restart: server mappings are pushed again, token verification info is updated, and a
 * resync of all hosts is scheduled. An update carrying token info with no instance change just
 * refreshes that info.
 * stop unsubscribes with the token saved by start, so it has effect only after start.
 */
package com.vmware.hms.remote.hbr;

import static org.apache.commons.lang3.StringUtils.isNoneBlank;

import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.host.HostCertificateService;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.BrokerTokenVerificationSpec;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class BrokerManagerSynchronizer {

   public static final Logger logger = LoggerFactory.getLogger(BrokerManagerSynchronizer.class);

   private static final String PERSISTENCE_INSTANCE_PROP = "persistenceInstance";
   private static final String TOKEN_VERIFICATION_INFO_PROP = "tokenVerificationInfo";

   @Autowired private HbrBrokerService hbrBrokerService;

   @Autowired private ServerRegistryHms serverRegistry;

   @Autowired private EmbeddedHbrHelper embeddedHbrHelper;

   @Autowired private HostCertificateService hostCertificateService;

   /**
    * Set by start and read by stop; while null, stop does nothing.
    */
   private String subscriptionToken;

   private final HbrServerView brokerAdminView;
   private final String brokerId;

   private PropertyCollectorManager pcm;

   // Used to track HBR component restarts.
   private volatile String persistenceInstance;

   public BrokerManagerSynchronizer(final UUID brokerUuid,
                                    final HbrServerView brokerAdminView) {

      // Starts empty, so the first nonblank persistenceInstance reported always counts as a change
      // and triggers a full resync.
      persistenceInstance = "";
      this.brokerAdminView = brokerAdminView;
      // brokerUuid must be non-null, since its string form becomes the id passed to every service
      // call.
      this.brokerId = brokerUuid.toString();
   }

   public synchronized void start() {

      logger.debug("{} start", brokerId);
      startBrokerManagerMonitoring();
   }

   public synchronized void stop() {

      logger.debug("{} stop", brokerId);

      if (subscriptionToken != null) {
         // The token and pcm are not cleared here.
         pcm.unsubscribe(subscriptionToken);
      }
   }

   public void setAllGroupServerMappings() {

      hbrBrokerService.setServerMappings();
   }

   private void startBrokerManagerMonitoring() {

      // Taken from the admin view on every start and kept so stop can unsubscribe from the same
      // manager.
      pcm = brokerAdminView.getPropertyCollectorManager();

      final ManagedObjectReference brokerManagerRef = new MoRef(BrokerManager.class, "HbrBrokerManager");

      final PropertyCollector.FilterSpec filterSpec = buildFilterSpec(brokerManagerRef);

      // Register the filter with PCM. Registering the filter will also
      // start it, allowing monitoring to begin.
      final boolean isSplitObjectSetFilter = false;
      subscriptionToken = pcm.subscribe(filterSpec, isSplitObjectSetFilter, new AsyncUpdateHandler() {

         @Override
         public CompletableFuture<Void> handleObjectUpdate(final String subscriptionToken, final ObjectUpdate objUpdate,
                  final Object callbackObject) {
            final Change[] changeSet = objUpdate.getChangeSet();
            // Null or empty change sets are ignored; the future still completes normally.
            if (changeSet != null && changeSet.length != 0) {
               String newPersistenceInstance = null;
               BrokerTokenVerificationSpec newTokenVerificationInfo = null;
               // If a property appears more than once in a change set, the last value wins.
               for (final Change change : changeSet) {
                  if (PERSISTENCE_INSTANCE_PROP.equals(change.getName())) {
                     newPersistenceInstance = (String) change.getVal();
                  }
                  if (TOKEN_VERIFICATION_INFO_PROP.equals(change.getName())) {
                     newTokenVerificationInfo = (BrokerTokenVerificationSpec) change.getVal();
                  }
               }
               // The instance change takes precedence and carries any token info with it; token
               // info alone goes to the lighter update path.
               if (isNoneBlank(newPersistenceInstance)) {
                  handleBrokerManagerInstanceUpdate(newPersistenceInstance, newTokenVerificationInfo);
               } else if (newTokenVerificationInfo != null) {
                  handleTokenVerificationInfoUpdate(newTokenVerificationInfo);
               }
            }
            return CompletableFuture.completedFuture(null);
         }

         @Override
         public CompletableFuture<Void> handleErrorUpdate(final String subscriptionToken,
                  final Throwable fault,
                  final Object callbackObject) {
            // Faults are only logged, and the subscription is left as it is.
            logger.error("Error while handling BrokerManager updates.", fault);
            return CompletableFuture.completedFuture(null);
         }
      }, null);
   }

   private void handleBrokerManagerInstanceUpdate(final String newPersistenceInstance,
                                                  final BrokerTokenVerificationSpec tokenVerificationInfo) {

      try {
         // If the instance is unchanged only the token info that arrived in the same update, if
         // any, is applied.
         if (!persistenceInstance.equals(newPersistenceInstance)) {
            logger.debug(new StringBuilder("brokerManager-").append(brokerId).append("::setServerMappings...").toString());

            setAllGroupServerMappings();

            // When the update carried no token info, the current value is fetched from the
            // broker's BrokerManager.
            hbrBrokerService.updateTokenVerificationInfo(brokerId, tokenVerificationInfo != null ? tokenVerificationInfo : brokerAdminView.getBrokerManager().getTokenVerificationInfo());

            // The HBR broker has restarted, so resync all hosts in its
            // broker manager.
            hostCertificateService.scheduleSyncSetAllHostsInBrokerManager(brokerId);

            // Recorded only after every step succeeds. If one throws, the catch keeps the old
            // value, so a later update with the same instance repeats the whole sequence.
            this.persistenceInstance = newPersistenceInstance;
         } else if (tokenVerificationInfo != null) {
            handleTokenVerificationInfoUpdate(tokenVerificationInfo);
         }
      } catch (final Exception e) {
         logger.error("Error while handling BrokerManager instance update.", e);
      }
   }

   private void handleTokenVerificationInfoUpdate(final BrokerTokenVerificationSpec tokenVerificationInfo) {

      try {
         this.hbrBrokerService.updateTokenVerificationInfo(this.brokerId, tokenVerificationInfo);
      } catch (final Exception e) {
         logger.error("Error while handling BrokerManager tokenVerificationInfo update.", e);
      }

   }

   private PropertyCollector.FilterSpec buildFilterSpec(final ManagedObjectReference brokerManagerRef) {

      // Monitor the persistenceInstance and tokenVerificationInfo
      // properties of the BrokerManager object.
      final PropertySpec propSpec = new PropertySpec();
      // The property type name is resolved from the moRef's type through the VMODL type map, so it
      // matches the BrokerManager binding.
      propSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(brokerManagerRef.getType())));
      propSpec.setPathSet(new String[]{PERSISTENCE_INSTANCE_PROP, TOKEN_VERIFICATION_INFO_PROP});
      // Only the two listed properties are reported, not the whole object.
      propSpec.setAll(false);

      final ObjectSpec[] objSpec = new PropertyCollector.ObjectSpec[1];
      objSpec[0] = new ObjectSpec();
      objSpec[0].setObj(brokerManagerRef);
      objSpec[0].setSkip(false);

      final FilterSpec filterSpec = new PropertyCollector.FilterSpec();
      // Asks the collector to report the object if it is missing, so its absence shows up in
      // results.
      filterSpec.setReportMissingObjectsInResults(true);
      filterSpec.setPropSet(new PropertySpec[]{propSpec});
      filterSpec.setObjectSet(objSpec);
      return filterSpec;
   }
}
