/*
 * Converts an HmsUserSession into the matching jvsl UserSession: SsoUserSession instances become
 * SsoUserSessionImpl with their login handler, and any other session becomes UserSessionImpl. Null
 * input maps to null.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.security.authentication.SsoUserSessionImpl;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionImpl;

import java.util.Calendar;

public class SessionAdapter {
    
    /**
     * Calendar is mutable, so the login and last-active times are cloned so that later changes to
     * either session cannot alter the other's times; null stays null.
     */
    private static Calendar cloneCalendarValue(Calendar value) {
        if (value == null) {
            return null;
        }
        return (Calendar) value.clone();
    }
    
    public static UserSession toJvslSession(HmsUserSession hmsSession) {
        if (hmsSession == null) {
            return null;
        }

        // The SSO subtype must be checked first because it is also an HmsUserSession and would
        // otherwise lose its login handler.
        if (hmsSession instanceof SsoUserSession) {
            return new SsoUserSessionImpl(
                hmsSession.getKey(),
                hmsSession.getUserName(),
                hmsSession.getFullName(),
                cloneCalendarValue(hmsSession.getLoginTime()),
                cloneCalendarValue(hmsSession.getLastActiveTime()),
                hmsSession.getLocale(),
                hmsSession.getHmsServers(),
                hmsSession.getMessageLocale(),
                ((SsoUserSession) hmsSession).getLoginHandler(),
                hmsSession.isLoggedOut(),
                hmsSession.getRunningOps()
            );
        } else {
            return new UserSessionImpl(
                    hmsSession.getKey(),
                    hmsSession.getUserName(),
                    hmsSession.getFullName(),
                    cloneCalendarValue(hmsSession.getLoginTime()),
                    cloneCalendarValue(hmsSession.getLastActiveTime()),
                    hmsSession.getLocale(),
                    hmsSession.getHmsServers(),
                    hmsSession.getMessageLocale(),
                    hmsSession.isLoggedOut(),
                    hmsSession.getRunningOps()
                );
        }
    }
}
