/*
 * Sends a watchdog keep-alive to systemd through JNA, calling sd_notify from the native systemd
 * library, which loads once when SystemD is first used.
 */
package com.vmware.hms.watchdog;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class SystemDNotificationUtil {
   private static final String WATCHDOG_RESET = "WATCHDOG=1";

    interface SystemD extends Library {
        SystemD INSTANCE =
                Native.loadLibrary("systemd", SystemD.class);

        int sd_notify(int val, String state);
    }

    public static void resetWatchdog() {
       int returnCode = SystemD.INSTANCE.sd_notify(0, WATCHDOG_RESET);
       // A negative return means sd_notify failed and becomes an IllegalStateException.
       if (returnCode < 0) {
          throw new  IllegalStateException("sd_notify FAILURE: " + returnCode);
       }
    }
}
