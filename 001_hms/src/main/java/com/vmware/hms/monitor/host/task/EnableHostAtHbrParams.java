/*
 * Pairs a host mo id with an appliance uuid for one enablement task; both values are set in the
 * constructor and only read afterwards.
 */
package com.vmware.hms.monitor.host.task;

import java.util.UUID;

public class EnableHostAtHbrParams {

	private String hostVcMoId;

	private UUID hbrServerUuid;

	public EnableHostAtHbrParams(String hostVcMoId, UUID hbrServerUuid) {
		this.hostVcMoId = hostVcMoId;
		this.hbrServerUuid = hbrServerUuid;
	}

	public String getHostVcMoId() {
		return hostVcMoId;
	}

	public UUID getHbrServerUuid() {
		return hbrServerUuid;
	}
}
