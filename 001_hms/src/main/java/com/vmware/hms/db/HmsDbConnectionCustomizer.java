/*
 * Counts the connections in a c3p0 pool through its callbacks. The raw count is connections
 * acquired minus destroyed, and the in-use count is checkouts minus checkins. Every counter update
 * happens under the instance monitor. With trace logging on, each acquisition is logged. A
 * checkout is logged only when free connections have fallen to the threshold share of raw
 * connections, and the log shows the first com.vmware.hms stack frame. The message is built inside
 * the lock, but the stack walk and logging happen outside it.
 */
package com.vmware.hms.db;

import com.mchange.v2.c3p0.AbstractConnectionCustomizer;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsDbConnectionCustomizer extends AbstractConnectionCustomizer {

    private enum Op { ACQUIRE, DESTROY, CHECKOUT, CHECKIN }
    private static final Logger logger = LoggerFactory.getLogger(HmsDbConnectionCustomizer.class);
    private static final String MSG_FORMAT = "dbconn %s (raw=%d, inuse=%d)";
    /**
     * Largest percentage of raw connections that may still be idle for a checkout to be traced;
     * static and non-final, so one value is shared by all instances.
     */
    private static int UNUSED_CONNECTIONS_PERCENTAGE_THRESHOLD = 10;

    private int rawConnections = 0;
    private int inUseConnections = 0;

    public void onAcquire(Connection c, String parentDataSourceIdentityToken) throws Exception {
        super.onAcquire(c, parentDataSourceIdentityToken);

        synchronized (this) {
            ++rawConnections;
            if (logger.isTraceEnabled()) {
                logger.trace(String.format(MSG_FORMAT, Op.ACQUIRE, rawConnections, inUseConnections));
            }
        }
    }

    public void onDestroy(Connection c, String parentDataSourceIdentityToken) throws Exception {
        super.onDestroy(c, parentDataSourceIdentityToken);
        synchronized (this) {
            --rawConnections;
        }
    }

    public void onCheckOut(Connection c, String parentDataSourceIdentityToken) throws Exception {
        super.onCheckOut(c, parentDataSourceIdentityToken);

        // Stays empty unless trace is on and the threshold is met, which tells the code below
        // whether to log.
        String logMessage = "";
        synchronized (this) {
            ++inUseConnections;
            if (logger.isTraceEnabled()) {
                if (isLogThresholdReached()) {
                    logMessage = String.format(MSG_FORMAT, Op.CHECKOUT, rawConnections, inUseConnections);
                }
            }
        }

        if (StringUtils.isNotEmpty(logMessage)) {
            // Done after leaving the synchronized block so capturing the stack does not hold the
            // monitor.
            logger.trace(logMessage + " at " + getHmsStackTrace(true));
        }

    }

    public void onCheckIn(Connection c, String parentDataSourceIdentityToken) throws Exception {
        super.onCheckIn(c, parentDataSourceIdentityToken);
        synchronized (this) {
            --inUseConnections;
        }

    }

    private boolean isLogThresholdReached() {
        // Integer arithmetic, called only under the lock; e.g. raw=20, inUse=18 gives 2*100/20=10
        // <= 10, so it logs, while inUse=17 gives 15 and does not; the raw > 0 test avoids
        // division by zero.
        return (rawConnections > 0
            && ((rawConnections - inUseConnections) * 100/rawConnections <= UNUSED_CONNECTIONS_PERCENTAGE_THRESHOLD));
    }

    private String getHmsStackTrace(boolean firstElementOnly) {
        StringBuilder trace = new StringBuilder();
        // get the stack where RuntimeException is explicitly constructed
        StackTraceElement[] callers = new RuntimeException().getStackTrace();
        // Index 0 is this method and index 1 is onCheckOut, both in this class, which would also
        // match the filter below, so the scan starts at 2.
        for (int i = 2; i < callers.length; ++i) {
            if (callers[i].getClassName().contains("com.vmware.hms")) {
                // In full mode each matching frame gets its own tab-indented line; in first-only
                // mode the first match is returned, or an empty string if none matches.
                if (!firstElementOnly)
                    trace.append("\t");
                trace.append(callers[i]);
                if (firstElementOnly) {
                    break;
                } else {
                    trace.append("\n");
                }
            }
        }
        return trace.toString();
    }

}
