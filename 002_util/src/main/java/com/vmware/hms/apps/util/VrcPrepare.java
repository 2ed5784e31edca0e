/*
 * Acquires the appliance configuration lock when asked, stores its token, and always sends a
 * response, with any failure carried as the recorded error.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.util.VrConfigAction;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.jvsl.util.ArgParser;

import org.apache.commons.lang.StringUtils;

/**
 * Acquire a lock to ensure that multiple configuration requests are not issued
 * at the same time.
 *
 */
public class VrcPrepare extends VrConfigAction {

    @Override
    public void run(ArgParser argParser) throws Exception {
        // Errors are recorded in this.error instead of thrown, so respond() runs on every path;
        // failures that are not VrConfigException get the general failure key.
        try {
            // acquire a lock on the appliance configuration
            this.lockApplianceConfiguration(argParser);
        } catch (VrConfigException e) {
            this.error = e;
        } catch (Exception e) {
            this.error = new VrConfigException(e.getMessage(), e, "com.vmware.vr.config.general_failure", null);
        }

        // Return response
        respond();
    }

    protected void lockApplianceConfiguration(ArgParser argParser) {
        // A missing or blank "lock" argument means no lock is taken and lockToken keeps its prior
        // value.
        boolean acquireLock = !StringUtils.isBlank(argParser.getArg("lock"));
        if (!acquireLock) {
            return;
        }
        this.lockToken = configLock.acquire();
    }
}
