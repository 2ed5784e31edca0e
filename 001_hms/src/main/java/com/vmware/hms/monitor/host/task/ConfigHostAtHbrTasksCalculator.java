/*
 * Builds task parameter lists from the stored links between hosts and HBR appliances: which
 * host/appliance pairs to enable, which to remove, and which hosts must drop an appliance's old
 * thumbprint. Each method runs in a read-only transaction and loads one host or appliance through
 * the injected repositories. It then walks that entity's HbrHostEntity links. The enablement
 * methods also scan every known appliance or host so that unlinked pairs are included. Nothing is
 * written back; a missing host or appliance yields an empty immutable list, and otherwise a new
 * mutable list is returned.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.hms.db.entities.HbrHostEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calculates configure/unconfigure tasks for host at HBR appliance.
 */
public class ConfigHostAtHbrTasksCalculator {

	/**
	 * Both repositories are injected by Spring, so the class only works when created as a bean.
	 */
	@Autowired
	private HostRepository hostRepository;

	@Autowired
	private HbrServerRepository hbrServerRepository;

	/**
	 * Gets the pending enablements for the given host.
	 *
	 * @param hostRef -- host mo ref
	 * @return in case of success, this returns a list of enablements for the given host, in case of failure, this returns
	 * an empty list.
	 */
	@Transactional(readOnly = true)
	public List<EnableHostAtHbrParams> getPendingEnablements(ManagedObjectReference hostRef) {
		// Hosts are looked up by the ref's value string alone; its type plays no part.
		HostEntity hostEntity = hostRepository.find(hostRef.getValue());
		// A missing, unsupported or disallowed host gets no enablements at all, not even for
		// appliances it is not yet linked to.
		if (hostEntity == null || HostEntity.HostState.UNSUPPORTED.equals(hostEntity.getState()) ||
				HostEntity.HostState.DISALLOWED.equals(hostEntity.getState())) {
			return Collections.emptyList();
		}

		List<EnableHostAtHbrParams> enablements = new ArrayList<EnableHostAtHbrParams>();
		// Collects the mo values of appliances already linked to this host, whether pending or
		// not, so the appliance scan below skips them.
		Set<String> seenHbrServers = new HashSet<String>();

		List<HbrHostEntity> hbrHosts = hostEntity.getEnabledHbrServers();
		if (hbrHosts != null) {
			for (HbrHostEntity hbrHostEntity : hbrHosts) {
				HbrServerEntity hbrServerEntity = hbrHostEntity.getHbrServer();
				if (hbrHostEntity.isPendingEnable()) {
					UUID hbrUuid = hbrServerEntity.getUuid();
					enablements.add(new EnableHostAtHbrParams(hostRef.getValue(), hbrUuid));
				}
				// Marked seen even when the link is not pending, so an already enabled link is
				// neither repeated here nor picked up by the scan below.
				seenHbrServers.add(hbrServerEntity.getMoValue());
			}
		}

		// Every hbr appliance not yet linked to the host also gets an enablement.
		List<HbrServerEntity> hbrServerEntities = hbrServerRepository.listHbrAppliances();
		for (HbrServerEntity hbrServerEntity : hbrServerEntities) {
			String hbrServerMoId = hbrServerEntity.getMoValue();
			// Example: links to A (pending) and B (not pending), with appliances A, B and C
			// listed; the result is A from the first loop and C from this one.
			if(!seenHbrServers.contains(hbrServerMoId)) {
				UUID hbrUuid = hbrServerEntity.getUuid();
				enablements.add(new EnableHostAtHbrParams(hostRef.getValue(), hbrUuid));
				// Marking it seen also keeps a duplicate entry in the appliance list from adding a
				// second enablement.
				seenHbrServers.add(hbrServerEntity.getMoValue());
			}
		}

		return enablements;
	}

	/**
	 * Gets the pending enablements for hosts to be configured at the given hbr.
	 *
	 * @param hbrServerUuid -- hbr appliance uuid
	 * @return in case of success, this returns a list of enablements for the given hbr, in case of failure, this returns
	 * an empty list.
	 */
	@Transactional(readOnly = true)
	public List<EnableHostAtHbrParams> getPendingEnablementsForHbr(UUID hbrServerUuid) {
		HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
		// Host-based appliances yield nothing; only non-host-based ones are matched against hosts.
		if (hbrServerEntity == null || hbrServerEntity.isHostBased()) {
			return Collections.emptyList();
		}

		List<EnableHostAtHbrParams> enablements = new ArrayList<EnableHostAtHbrParams>();
		Set<String> seenHosts = new HashSet<String>();

		List<HbrHostEntity> hbrHosts = hbrServerEntity.getEnabledHosts();
		if (hbrHosts != null) {
			for (HbrHostEntity hbrHostEntity : hbrHosts) {
				HostEntity hostEntity = hbrHostEntity.getVcHost();
				if (hbrHostEntity.isPendingEnable()) {
					enablements.add(new EnableHostAtHbrParams(hostEntity.getVcMoId(), hbrServerUuid));
				}
				// As above, every linked host is marked seen, pending or not, so the host scan
				// skips it.
				seenHosts.add(hostEntity.getVcMoId());
			}
		}

		// Every supported vc host not yet linked to this hbr also gets an enablement.
		List<HostEntity> hostEntities = hostRepository.list();
		for (HostEntity hostEntity : hostEntities) {
			String hostVcMoId = hostEntity.getVcMoId();
			// Set.add returns false for a host id already linked or already listed, so each id
			// gives at most one enablement. Unsupported or disallowed hosts are still marked seen
			// before being skipped.
			if(seenHosts.add(hostVcMoId)) {
				if(HostEntity.HostState.UNSUPPORTED.equals(hostEntity.getState()) ||
						HostEntity.HostState.DISALLOWED.equals(hostEntity.getState())) {
					continue;
				}
				enablements.add(new EnableHostAtHbrParams(hostVcMoId, hbrServerUuid));
			}
		}

		return enablements;
	}

	/**
	 * Gets the pending removals for the given host.
	 *
	 * @param hostVcRef -- host moref
	 * @return in case of success, this returns a list of removals for the given host, in case of failure, this returns
	 * an empty list.
	 */
	@Transactional(readOnly = true)
	public List<RemoveHostFromHbrParams> getPendingRemovals(ManagedObjectReference hostVcRef) {
		HostEntity hostEntity = hostRepository.find(hostVcRef.getValue());
		if (hostEntity == null) {
			return Collections.emptyList();
		}

		List<RemoveHostFromHbrParams> removals = new ArrayList<RemoveHostFromHbrParams>();

		// Remove the host from hbr only if it is unsupported, removed or disallowed.
		if (HostEntity.HostState.UNSUPPORTED.equals(hostEntity.getState()) ||
				HostEntity.HostState.REMOVED.equals(hostEntity.getState()) ||
				HostEntity.HostState.DISALLOWED.equals(hostEntity.getState())) {

			List<HbrHostEntity> hbrHosts = hostEntity.getEnabledHbrServers();
			if (hbrHosts != null) {
				for (HbrHostEntity hbrHostEntity : hbrHosts) {
					ManagedObjectReference hbrMoRef = hbrHostEntity.getHbrMoRef();
					HbrServerEntity hbrServerEntity = hbrHostEntity.getHbrServer();

					UUID hbrUuid = hbrServerEntity.getUuid();
					// One removal per linked appliance, pending or not, carrying the link's stored
					// hbr mo ref together with the appliance uuid.
					removals.add(new RemoveHostFromHbrParams(hostVcRef.getValue(), hbrUuid, hbrMoRef));
				}
			}
		}

		return removals;
	}


	/**
	 * Gets the pending removals for hosts to be unconfigured from the given hbr.
	 *
	 * @param hbrServerUuid -- hbr appliance uuid
	 * @return in case of success, this returns a list of removals for the given hbr, in case of failure, this returns
	 * an empty list.
	 */
	@Transactional(readOnly = true)
	public List<RemoveHostFromHbrParams> getPendingRemovalsForHbr(UUID hbrServerUuid) {
		HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
		if (hbrServerEntity == null) {
			return Collections.emptyList();
		}

		List<RemoveHostFromHbrParams> removals = new ArrayList<RemoveHostFromHbrParams>();

		List<HbrHostEntity> hbrHosts = hbrServerEntity.getEnabledHosts();
		if (hbrHosts != null) {
			for (HbrHostEntity hbrHostEntity : hbrHosts) {
				HostEntity hostEntity = hbrHostEntity.getVcHost();
				// Only UNSUPPORTED, REMOVED or DISALLOWED hosts yield a removal here, as in
				// getPendingRemovals.
				if (!HostEntity.HostState.UNSUPPORTED.equals(hostEntity.getState()) &&
						!HostEntity.HostState.REMOVED.equals(hostEntity.getState()) &&
						!HostEntity.HostState.DISALLOWED.equals(hostEntity.getState())) {
					continue;
				}
				removals.add(new RemoveHostFromHbrParams(hostEntity.getVcMoId(), hbrServerUuid, hbrHostEntity.getHbrMoRef()));
			}
		}

		return removals;
	}

	/**
	 * Builds one thumbprint removal per host linked to the appliance and passes the caller's name
	 * and old thumbprint through unchanged. The stored appliance is used only to find those hosts,
	 * so an unknown uuid gives an empty list.
	 */
	@Transactional(readOnly = true)
	public List<RemoveHbrThumbprintFromHostParams> getPendingHbrThumbprintRemovals(UUID hbrServerUuid, String hbrServerName,
																				   CertificateThumbprint oldThumbprint) {
		HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
		if (hbrServerEntity == null) {
			return Collections.emptyList();
		}

		List<RemoveHbrThumbprintFromHostParams> removals = new ArrayList<RemoveHbrThumbprintFromHostParams>();

		List<HbrHostEntity> hbrHosts = hbrServerEntity.getEnabledHosts();
		if (hbrHosts != null) {
			for (HbrHostEntity hbrHostEntity : hbrHosts) {
				// The host's full mo ref from getMoRef is passed, not the mo id string the other
				// methods use.
				HostEntity hostEntity = hbrHostEntity.getVcHost();
				// Every enabled host gets a removal, whatever its state.
				removals.add(new RemoveHbrThumbprintFromHostParams(hostEntity.getMoRef(), hbrServerUuid, hbrServerName,
						oldThumbprint));
			}
		}

		return removals;
	}
}
