/*
 * Wraps another PrivilegeSupplier and passes every privilege lookup and refresh straight to it,
 * adding one behaviour: on a login event, the delegate is refreshed for that user unless a recent
 * refresh is on record. A synchronized map from user name to last refresh time is shared by the
 * login handler, refresh(String) and a background cleaner task. The cleaner is scheduled in the
 * constructor and drops entries that are at least four minutes old. The next login event for such
 * a user then refreshes the delegate again and records a new time.
 */
package com.vmware.hms.security.authorization;

import com.vmware.jvsl.security.authorization.PrivilegeSupplier;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class TimeEnabledPrivilegeSupplier implements PrivilegeSupplier,
                ApplicationListener {
    private final Logger                        log               = LoggerFactory.getLogger("hms.security.authorization");
    private final ScheduledFuture<?>            monitorHandler;
    private final TimeUnit                       timeUnit          = TimeUnit.MINUTES;
    private final int                           initialDelay      = 3;
    /**
     * Fixed delay between the end of one cleaner run and the start of the next, in timeUnit.
     */
    private final long                          CHECK_PERIOD_MINUTES = 1L;

    /**
     * Age in milliseconds after which a user's entry is dropped: 4 minutes converts to 240000 ms.
     */
    private static final long NEXT_LOGIN_CLEAR_PERIOD = TimeUnit.MILLISECONDS.convert(4L, TimeUnit.MINUTES);

    private final PrivilegeSupplier privilegeSupplier;

    /**
     * The user privileges will be cleaned up on the next login request if the
     * privileges for the user are not updated during an interval of
     * NEXT_LOGIN_CLEAR_PERIOD. The map key is a user name and the value is the
     * last time when privileges for the user are updated
     */
    private Map<String, Long> AUTHENTICATED_USERS = Collections.synchronizedMap(new HashMap<String, Long>());

    public TimeEnabledPrivilegeSupplier(ScheduledExecutorService scheduler, PrivilegeSupplier privilegeSupplier) {
        this.privilegeSupplier = privilegeSupplier;
        // The cleaner starts when the object is built. Its first run is 3 minutes later, and then
        // it runs once a minute after each previous run ends.
        this.monitorHandler = scheduler.scheduleWithFixedDelay(new AuthorizationCleaner(),
                                                               initialDelay, CHECK_PERIOD_MINUTES, timeUnit);
        log.info("Time-enabled DB Privileges Cache Cleaner - STARTED (per user with "
                            + CHECK_PERIOD_MINUTES + " minutes delay).");
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Any other application event is ignored.
        if (event instanceof UserLoginEvent) {
            onUserLogin(((UserLoginEvent) event).getUserName());
        }
    }

    @Override
    public Privileges getPrivileges(String vcUser) throws RuntimeFault {
        return privilegeSupplier.getPrivileges(vcUser);
    }

    @Override
    public Set<String> getPrivileges(ManagedObjectReference target, String vcUser) throws RuntimeFault {
        return privilegeSupplier.getPrivileges(target, vcUser);
    }

    @Override
    public void refresh() throws RuntimeFault {
        privilegeSupplier.refresh();
    }

    /**
     * Updates user privileges on next user login, if the privileges for that
     * user were not updated during a specified interval of time
     */
    private void onUserLogin(String userName) {
        // Only whether an entry exists is checked here, not its age. Ageing is left to the
        // cleaner, so a user is refreshed again only after the cleaner has removed the entry.
        Long lastUpdated = AUTHENTICATED_USERS.get(userName);
        if (lastUpdated != null) {
            // Do nothing. Privileges for the user are up to date
            return;
        }

        // Failures are logged and swallowed so the event listener never throws. Because
        // refresh(String) records the time only after the delegate call returns, a failed refresh
        // leaves no entry, and the next login tries again.
        try {
            refresh(userName);
        } catch (Exception e) {
            log.error("Failed to clean privileges cache for user " + userName
                                     + ": " + e.toString(), e);
        }
    }

    @Override
    public void refresh(String user) throws RuntimeFault {
        log.debug(new StringBuilder("Clear user \"").append(user)
                .append("\" from ")
                .append("Databased-enabled privileges cache.").toString());
        // The delegate call comes before the timestamp is written. If the delegate throws, no time
        // is recorded for the user.
        privilegeSupplier.refresh(user);

        // update last update time of the user
        AUTHENTICATED_USERS.put(user, System.currentTimeMillis());
    }

    private class AuthorizationCleaner implements Runnable {
        @Override
        public void run() {
            try {
                // The keys are copied into a snapshot first. Logins can add users while the loop
                // runs, and the synchronized set's toArray takes the map lock during the copy.
                List<String> users = new ArrayList<String>(AUTHENTICATED_USERS.keySet());
                log.debug("Check authenticated users (" + users.size() + ")...");

                for (String user : users) {
                    Long lastUpdated = AUTHENTICATED_USERS.get(user);

                    // The user was removed from the map by another thread
                    if (lastUpdated == null) {
                        continue;
                    }

                    long delta = System.currentTimeMillis() - lastUpdated;
                    // Example: a user refreshed at t=0 is still kept by a run at t=200000 ms. A
                    // run at t=240000 ms or later removes the entry.
                    if (delta >= NEXT_LOGIN_CLEAR_PERIOD) {
                        log.debug("User \"" + user + "\" was marked to be clear "
                                + "in Database-enabled privileges cache on next"
                                + " login (last update was "
                                + NEXT_LOGIN_CLEAR_PERIOD + " ms before).");
                        // The entry is only removed here; no refresh happens until that user's
                        // next login event.
                        AUTHENTICATED_USERS.remove(user);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to clean privileges cache: " + e.toString(), e);
            }
        }
    }
}
