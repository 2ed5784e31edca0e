/*
 * Looks up the asynchronous event log service used to reach a given remote site by its alias.
 */
package com.vmware.hms.eventlog;

public interface RemoteEventLogServiceFactory {

    /**
     * Returns {@link AsyncEventLogService} for provided site alias.
     */
    AsyncEventLogService getRemoteEventLogService(String siteAlias);
}
