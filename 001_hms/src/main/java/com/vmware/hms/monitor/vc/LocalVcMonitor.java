/*
 * Watches the local vCenter's "VirtualCenter.InstanceName" option and records name changes for the
 * local site. prepareFilterSpec builds a property collector filter for that single option on the
 * vCenter's OptionManager. processObjectUpdate receives the resulting updates and ignores anything
 * that is not this option's value. For a new name, it runs a handler under a lock keyed by the
 * local site's UUID on pcmUpdateHandlerExecutor. The handler logs a SiteNameChangedEvent when
 * needed, then stores the name on the LocalVcEntity.
 */
package com.vmware.hms.monitor.vc;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.site.SiteNameChangedEvent;
import com.vmware.hms.monitor.impl.AbstractMonitoringBean;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;
import com.vmware.jvsl.sessions.db.entitites.LocalVcEntity;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * The LocalVcMonitor is responsible for monitoring the local VC instance for updates
 * and responding accordingly.
 *
 */
public class LocalVcMonitor extends AbstractMonitoringBean {

	private static final Logger LOG = LoggerFactory.getLogger(LocalVcMonitor.class);

	/**
	 * Matched against the OptionValue key in processObjectUpdate; the same name appears in the
	 * property path built in prepareFilterSpec.
	 */
	private static final String VC_INSTANCE_NAME_SETTING = "VirtualCenter.InstanceName";

	private final ServerRegistryHms serverRegistry;
	private final HmsLocalServerRepository localServerRepository;
	private final HmsServerRepository hmsServerRepository;
	private final EventService eventService;
	private final LocksManager lockManager;
	/**
	 * Runs the locked handler, so the update work happens off the thread that delivers updates.
	 */
	private final Executor pcmUpdateHandlerExecutor;
	private final LocalVcRepository localVcRepository;

	@Autowired
	public LocalVcMonitor(
			ServerRegistryHms serverRegistry,
			HmsLocalServerRepository localServerRepository,
			LocalVcRepository localVcRepository,
			HmsServerRepository hmsServerRepository,
			EventService eventService,
			LocksManager lockManager,
			Executor pcmUpdateHandlerExecutor) {
		super(serverRegistry);
		this.serverRegistry = serverRegistry;
		this.localServerRepository = localServerRepository;
		this.localVcRepository = localVcRepository;
		this.hmsServerRepository = hmsServerRepository;
		this.eventService = eventService;
		this.lockManager = lockManager;
		this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
	}

	@Override
	protected ServerView<? extends ConnectionContext> getServerView() throws InterruptedException, ExecutionException {
		return this.serverRegistry.getLocalVcServer().getAdminView();
	}

	@Override
	protected PropertyCollector.FilterSpec prepareFilterSpec() throws Exception {
		VcServerView localVcServer = (VcServerView) getServerView();

		// The indexed path selects one entry of the OptionManager's setting array, so a reported
		// change value is a single OptionValue rather than the whole array.
		String[] properties = { "setting[\"VirtualCenter.InstanceName\"]" };

		// create the PropertySpec array - each PropertySpec identifies
		// the managed object type along with corresponding properties of interest
		PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
		propSpec.setType(stringToType(MoRef.getVmodlTypeName(OptionManager.class)));
		propSpec.setPathSet(properties);
		propSpec.setAll(false);
		// create the ObjectSpec array - each ObjectSpec identifies a specific managed object for which
		// we want to know about updates to properties (as identified by propSpec above)
		PropertyCollector.ObjectSpec[] objSpec = new PropertyCollector.ObjectSpec[] { new PropertyCollector.ObjectSpec()  };
		// specify the only moref for which info is desired
		objSpec[0].setObj(localVcServer.getConnectionContext().getSic().getSetting());
		// With skip false, the properties of the object itself are reported, not only objects
		// reached through traversal.
		objSpec[0].setSkip(false);

		// create the filter spec
		PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
		filterSpec.setReportMissingObjectsInResults(true);
		// add the array of propSpec to filterSpec
		filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { propSpec });
		// and add the array of objSpec to filterSpec
		filterSpec.setObjectSet(objSpec);
		return filterSpec;
	}

	@Override
	protected CompletableFuture<Void> processObjectUpdate(String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
		// An update with no change set, or an empty one, completes immediately with nothing to do.
		if (objUpdate.getChangeSet() == null || objUpdate.getChangeSet().length == 0) {
			return CompletableFuture.completedFuture(null);
		}

		// We will have just one change: objectUpdate.getChangeSet[0]
		PropertyCollector.Change change = objUpdate.getChangeSet()[0];
		// Now check the name of that change
		Object objVal = change.getVal();

		LOG.info("objVal: {}", objVal);

		// Any value that is not an OptionValue, including null, is ignored.
		if (!(objVal instanceof OptionValue)) {
			return CompletableFuture.completedFuture(null);
		}
		OptionValue ov = (OptionValue) objVal;
		if (!VC_INSTANCE_NAME_SETTING.equals(ov.getKey())) {
			return CompletableFuture.completedFuture(null);
		}

		final String localVcSiteName = (String) ov.getValue();
		// Using the local site UUID as the lock token serializes this handler with other work
		// locked on the same site.
		String lockToken = localServerRepository.getLocalSite().getUuidAsString();
		return lockManager.asyncExecuteLocked("LocalVcMonitor.processObjectUpdate(" + lockToken + ")",
				lockToken,
				() -> {
					// Exceptions are caught and logged, so the returned future completes normally
					// even if the update failed. If logging the event throws, the entity update is
					// skipped.
					try {
						logSiteNameChangedEvent(localVcSiteName);
						updateLocalVcEntity(localVcSiteName);
					} catch (Exception exc) {
						LOG.error("Failed to process local Vc site name update {} for subscription {}", localVcSiteName, subscriptionToken, exc);
					}
				},
				pcmUpdateHandlerExecutor);
	}

    @Transactional
    private void updateLocalVcEntity(String localVcSiteName) {
        LocalVcEntity localVcEntity = localVcRepository.getLocalVc();
        localVcEntity.setSiteName(localVcSiteName);
    }

    @Transactional
    private void logSiteNameChangedEvent(String localVcSiteName) {
        LocalServerEntity localSiteEntity = localServerRepository.getLocalSite();
        HmsServerEntity selfPeer = hmsServerRepository.findByUUID(localSiteEntity.getUuid());
        // The event is logged only when the new name differs from the paired vCenter site name on
        // this site's own peer record. updateAggregateVersion is therefore called only when an
        // event is logged. Example: the stored name "A" and the new name "B" log an event carrying
        // the local site name and "B"; a new name of "A" logs none.
        if (!localVcSiteName.equals(selfPeer.getPairedVcSiteName())) {
            eventService.logEvent(
                    new SiteNameChangedEvent(
                            localSiteEntity.getUuid().toString(),
                            localSiteEntity.updateAggregateVersion(),
                            localSiteEntity.getSiteName(),
                            localVcSiteName));
        }
    }
}
