/*
 * Runs as a background daemon that pushes pending outgoing events to every site returned by
 * getAllPushSites. Callers report newly logged events through newOutgoingEventsLogged, which
 * records a notification token per site and wakes the daemon. Each doWork pass then pushes with
 * force to sites that hold a token, or to all sites on the first pass. Failures at one site are
 * counted and skipped so they cannot block the rest, and the pass reports whether any site still
 * has more work. The notification map is the state shared between calling threads and the daemon,
 * which is why it is a ConcurrentHashMap.
 */
package com.vmware.hms.eventlog.delivery;

import com.vmware.hms.eventlog.AbstractDaemon;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEventPusher extends AbstractDaemon {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractEventPusher.class);

    protected static final int DEFAULT_MAX_PAGE_SIZE = 500;
    /**
     * Sentinel meaning no notification is pending; it is compared with !=, so only this exact
     * instance counts.
     */
    protected static final Object NO_NOTIFICATION = new Object();

    protected String thisSiteUuid;
    /**
     * Upper bound on the event logs each site pushes per call, passed to EventSite.pushEvents; the
     * default is 500.
     */
    protected int maxEventLogsPageSize;

    private SiteNotifications notifications = new SiteNotifications();
    /**
     * Cleared on the first doWork call, which therefore forces a push to every site regardless of
     * notifications.
     */
    private boolean firstRun = true;

    public AbstractEventPusher() {
        this(DEFAULT_MAX_PAGE_SIZE);
    }

    public AbstractEventPusher(int maxEventLogsPageSize) {
        super(LOG);
        this.maxEventLogsPageSize = maxEventLogsPageSize;
    }


    public void wakeUp() {
        super.wakeUp(true);
    }

    @Override
    protected boolean doWork() {
        boolean forcePush = false;
        if (firstRun) {
            firstRun = false;
            forcePush = true;
        }
        return pushEventsToSites(forcePush);
    }

    private boolean pushEventsToSites(boolean forcePush) {
        // Becomes true as soon as any site reports hasMoreWork, stays true for the rest of the
        // pass, and is the value doWork returns.
        boolean workDone = false;
        int errors = 0;
        try {
            Map<String, EventSite> sites = getAllPushSites();
            int sitesCount = sites.size();
            if (LOG.isDebugEnabled()) {
                LOG.debug("pushEventsToSites: forcePush=" + forcePush + ", sitesCount=" + sitesCount + "...");
            }
            int i = 0;
            for (EventSite eventSite : sites.values()) {
                Object notificationId = notifications.getNotificationId(eventSite);

                // If forcePush is true, then we will perform the push regardless of the notification.
                // If it is false, then we should push only if there was actually a notification.
                boolean forceSitePush = forcePush ? true : (notificationId != NO_NOTIFICATION);
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("pushEventsToSites(force:" + forceSitePush + "): " + i + ". site-" + eventSite.getSiteAlias() + " ...");
                    }
                    // Every site is called on each pass; only the force flag differs between them.
                    boolean hasMoreWork = eventSite.pushEvents(forceSitePush, maxEventLogsPageSize);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("pushEventsToSites(force:" + forceSitePush + "): " + i + ". site-" + eventSite.getSiteAlias() + " ..." + "OK (hasMoreWork:" + hasMoreWork + ")");
                    }
                    notifications.clearNotification(eventSite, notificationId);
                    if (!workDone && hasMoreWork) {
                        workDone = true;
                    }
                } catch (Throwable t) {
                    // We do not rethrow so that the next site can be processed.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("pushEventsToSites(force:" + forceSitePush + "): " + i +
                                ". site-" + eventSite.getSiteAlias() + " ..." + "FAILED", t);
                    }
                    // Errors feed only the summary log and do not change the returned workDone.
                    errors++;
                }
                i++;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("pushEventsToSites: forcePush=" + forcePush + ", sitesCount=" + sitesCount + "..." +
                        "OK (workDone:" + workDone + ", errors:" + errors + ")");
            }
            return workDone;
        } catch (Throwable t) {
            LOG.error("pushEventsToSites: FAILED", t);
        }
        return workDone;
    }

    public void newOutgoingEventsLogged(Set<String> destinationSiteAliases) {
        // Null or empty input returns without recording anything or waking the daemon.
        if (destinationSiteAliases == null || destinationSiteAliases.isEmpty()) {
            return;
        }
        for (String siteAlias : destinationSiteAliases) {
            // Each alias gets a fresh token, which replaces any earlier token for that alias.
            notifications.putNewNotification(siteAlias);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("newOutgoingEventsLogged: " + notifications);
        }

        wakeUp();
    }

    protected abstract Map<String, EventSite> getAllPushSites();

    private static class SiteNotifications {
        private ConcurrentHashMap<String, Object> siteNotificationIds;

        SiteNotifications() {
            siteNotificationIds = new ConcurrentHashMap<>();
        }

        void putNewNotification(String eventSiteAlias) {
            // Creating a new Object each time makes tokens distinct by identity, so a later
            // notification can be told apart from one already read.
            siteNotificationIds.put(eventSiteAlias, new Object());
        }

        Object getNotificationId(EventSite eventSite) {
            Object id = null;
            String eventSiteAlias = eventSite.getSiteAlias();
            id = siteNotificationIds.get(eventSiteAlias);
            // Aliases that were never notified map to the NO_NOTIFICATION sentinel instead of
            // null.
            if (id == null) {
                id = NO_NOTIFICATION;
            }
            return id;
        }

        void clearNotification(EventSite eventSite, Object id) {
            String eventSiteId = eventSite.getSiteAlias();
            // replace succeeds only while the stored token is still the given id, so a
            // notification added after that id was read survives instead of being overwritten.
            siteNotificationIds.replace(eventSiteId, id, NO_NOTIFICATION);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(SiteNotifications.class.getSimpleName()).append("[");
            sb.append(siteNotificationIds);
            sb.append(", NO_NOTIFICATION=").append(NO_NOTIFICATION);
            sb.append("]");
            return sb.toString();
        }
    }
}
