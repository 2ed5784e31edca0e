/*
 * Rewrites the log4j2 configuration of the dr-client service through BaseCustomizeLog4j and
 * normally restarts the service so the change takes effect.
 */
package com.vmware.hms.apps.util;

import com.vmware.jvsl.util.ArgParser;

public class CustomizeH5UiLog4j extends BaseCustomizeLog4j {
    private static final String LOG4J_PATHNAME = "/opt/vmware/dr-client/webapps/dr/WEB-INF/classes/log4j2.xml";

    private static final String[] REQUIRED_ARGS = {"rh", "rp", "fac"};

    public CustomizeH5UiLog4j() {
        super("dr-client", null, REQUIRED_ARGS);
    }

    @Override
    public void run(String[] args) throws Exception {
        final ArgParser argParser = super.initCmdParameters(args);
        // When logpath is not given, the dr-client webapp's log4j2.xml is updated.
        updateService(argParser.getArg("logpath", LOG4J_PATHNAME));
        // The restart is skipped only when norestart is exactly "true"; this check is
        // case-sensitive.
        if (argParser.getArg("norestart") == null || !argParser.getArg("norestart").equals("true")) {
            restartService();
        }
    }
}
