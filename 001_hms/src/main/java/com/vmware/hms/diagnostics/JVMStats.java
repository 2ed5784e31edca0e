/*
 * Periodically logs JVM heap, memory-pool, thread and class-loading figures at debug level. The
 * constructor schedules one JVMStatsTask on a daemon Timer, and each run reads the management
 * beans afresh and writes a single line.
 */
package com.vmware.hms.diagnostics;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JVMStats {
    // CHECKSTYLE:OFF
    private static final Logger logger = LoggerFactory.getLogger(JVMStats.class);

    private long period;
    private Timer timer;

    /**
     * Debug is checked once, at construction; if it is off, no timer is created and later
     * log-level changes have no effect. The task starts at once and repeats every period
     * milliseconds, and the daemon timer does not keep the JVM alive.
     */
    public JVMStats(long period) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        this.period = period;
        timer = new Timer(true);
        timer.schedule(new JVMStatsTask(), 0, this.period);
    }

    private class JVMStatsTask extends TimerTask {

       /**
        * Byte counts are integer-divided by 1024, so 1536000 bytes shows as 1500K, and an
        * undefined maximum of -1 shows as 0K.
        */
       private static final int memUnitDivisor = 1024;
       private static final String memUnitName = "K";
       private static final String heapFormat = "heap: %d" + memUnitName + " (%d" + memUnitName + ")";
       private static final String memPoolFormat = "%s: %d" + memUnitName + " (%d" + memUnitName + ")";
       private static final String threadFormat = "threads: %d";
       private static final String classFormat = "classes: %d";

        @Override
        public void run() {
            try {
                MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
                if (memBean == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder(200);
                sb.append("JVM stats - ");

                sb.append(String.format(heapFormat,
                        memBean.getHeapMemoryUsage().getUsed() / memUnitDivisor,
                        memBean.getHeapMemoryUsage().getMax() / memUnitDivisor));

                for (MemoryPoolMXBean memPoolBean : ManagementFactory.getMemoryPoolMXBeans()) {
                    sb.append(", " + String.format(memPoolFormat, memPoolBean.getName(),
                            memPoolBean.getUsage().getUsed() / memUnitDivisor,
                            memPoolBean.getUsage().getMax() / memUnitDivisor));
                }

                ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
                if (threadBean != null) {
                    sb.append(", " + String.format(threadFormat, threadBean.getThreadCount()));
                }

                ClassLoadingMXBean classBean = ManagementFactory.getClassLoadingMXBean();
                if (classBean != null) {
                    sb.append(", " + String.format(classFormat, classBean.getLoadedClassCount()));
                }

                logger.debug(sb.toString());
            } catch (Exception e) {
                logger.error("Failed to log JVM stats", e);
            }
        }
    }
    // CHECKSTYLE:ON
}
