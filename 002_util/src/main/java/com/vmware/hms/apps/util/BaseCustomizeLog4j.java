/*
 * Base for commands that send a service's log4j output to a remote syslog host. run parses the
 * remote host, port and facility into fields and rewrites each configured log4j XML file through
 * Log4jXMLAppender with those values and CONVERSION_PATTERN. It then restarts the service by name.
 * Subclasses supply the service name, the file paths and, optionally, their own required argument
 * names.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.util.Log4jXMLAppender;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;

import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCustomizeLog4j extends App {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String[] DEFAULT_REQUIRED_ARGS = new String[] { "rh", // remote-host
            "rp", // remote-port
            "fac" // facility
    };

    protected String remoteHost;
    protected String remotePort;
    protected String facility;
    protected String CONVERSION_PATTERN = "%t %5r %-5p %-21d{yyyyMMdd HH:mm:ss,SSS} %c{2} [%x] %m %n";

    protected String[] requiredArgs;
    protected String serviceName;
    protected String[] logPaths;

    public BaseCustomizeLog4j(String serviceName, String[] logPaths) {
        this(serviceName, logPaths, null);
    }

    public BaseCustomizeLog4j(String serviceName, String[] logPaths, String[] requiredArgs) {
        // null selects the default rh, rp and fac list.
        this.requiredArgs = requiredArgs == null ? DEFAULT_REQUIRED_ARGS : requiredArgs;
        this.serviceName = serviceName;
        this.logPaths = logPaths;
    }

    @Override
    public void run(String[] args) throws Exception {
        // check input arguments
        ArgParser argParser = initCmdParameters(args);

        // Modify log4j file(s)
        for (String logPath : logPaths) {
            updateService(logPath);
        }
        // restart the service unless "norestart" is set to true
        if (argParser.getArg("norestart") == null || !argParser.getArg("norestart").equals("true")) {
            restartService();
        }
    }

    /**
     * Must run before updateService, which reads the three fields set here.
     */
    protected ArgParser initCmdParameters(String[] args) {
        // check input arguments
        ArgParser argParser = new ArgParser(args, requiredArgs);

        remoteHost = argParser.getArg("rh");
        remotePort = argParser.getArg("rp");
        facility = argParser.getArg("fac");
        return argParser;
    }

    protected void updateService(String log4jFilePath) throws Exception {
        new Log4jXMLAppender(remoteHost, remotePort, facility, CONVERSION_PATTERN).init(log4jFilePath);
    }

    /**
     * A nonzero exit status is only logged together with the child's stderr. Only a failure to
     * start or wait for the process is rethrown to the handler.
     */
    protected void restartService() {
        ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
            @Override
            public void run() throws Exception {
                String command = String.format("service %s restart", serviceName);
                Process child;
                try {
                    child = Runtime.getRuntime().exec(command);
                    if (child.waitFor() != 0) {
                        log.error(String.format("Unable to restart %s Server ", serviceName)
                                + IOUtils.toString(child.getErrorStream(), Charset.defaultCharset()));
                    }
                } catch (Exception e) {
                    log.error(String.format("Unable to restart %s.", serviceName), e);
                    throw e;
                }
            }
        });
    }
}
