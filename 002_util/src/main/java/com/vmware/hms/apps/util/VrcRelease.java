/*
 * Releases the appliance configuration lock identified by the required "token" argument, passing
 * no operation to run during the release.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.lock.ApplianceConfigurationLock;
import com.vmware.jvsl.util.ArgParser;

/**
 * Release the lock that was previously acquired.
 *
 */
public class VrcRelease extends App {

    protected final ApplianceConfigurationLock configLock = new ApplianceConfigurationLock();

    @Override
    public void run(String[] args) throws Exception {
        String[] requiredArgs = new String[]{"token"};
        final ArgParser argParser = new ArgParser(args, requiredArgs);
        configLock.release(argParser.getArg("token"), null);
    }

}
