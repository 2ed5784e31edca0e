/*
 * Spring application event that carries a site reference and that site's UUID, both set only by
 * the constructor and read through getters, for listeners handling remote session cleanup.
 */
package com.vmware.hms.security.authentication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.UUID;

import org.springframework.context.ApplicationEvent;

/** Application event carrying the site whose remote sessions are to be cleaned up */
public class RemoteSessionsCleanupEvent extends ApplicationEvent {

	private static final long serialVersionUID = 3582015742434510779L;
	
	private ManagedObjectReference site;
	private UUID siteUuid;
	
	public RemoteSessionsCleanupEvent(Object source, ManagedObjectReference site, UUID siteUuid) {
		super(source);
	
		this.site = site;
		this.siteUuid = siteUuid;
	}
	
	public ManagedObjectReference getSite() {
		return site;
	}
	
	public UUID getSiteUuid() {
		return siteUuid;
	}

}
