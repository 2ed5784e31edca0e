/*
 * Unregisters the DR UI from the PSC by running the bundled h5-config-tool jar in cleanup mode as
 * a child process. run parses arguments, resolves the lookup host to an IP and reads the server
 * UUID, then cleanup assembles the argument list and waits for the tool. A nonzero exit is logged
 * and turned into a RuntimeException carrying the tool's stderr.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.subprocess.PumpThread;
import com.vmware.hms.apps.util.util.H5ConfigToolAction;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class H5ConfigToolCleanupAction extends H5ConfigToolAction {

    private static final Logger log = LoggerFactory.getLogger(H5ConfigToolCleanupAction.class);

    /**
     * ssoport and appport are optional; their flags are added only when they are given.
     */
    private static final String[] REQUIRED_ARGS = {"ls", "lsthumbprint", "ssousername", "ssopassword", "apphost" };

    public void run(String[] args) {
        getPropertiesAndRunCleanup(args);
    }

    private void getPropertiesAndRunCleanup(String[] args) {
        try {
            final ArgParser argParser = new ArgParser(args, REQUIRED_ARGS);
            // The "ls" value goes through getIpAddress before it is passed on as the PSC host. An
            // IOException here is logged and rethrown unchecked.
            cleanup(getIpAddress(argParser.getArg("ls")), argParser.getArg("ssoport"),
                    argParser.getArg("lsthumbprint"), argParser.getArg("ssousername"),
                    argParser.getArg("ssopassword"), argParser.getArg("apphost"), argParser.getArg("appport"),
                    getServerUuid());
        } catch (IOException e) {
            log.error("Failed to clean DR UI.", e);
            throw new RuntimeException(e);
        }
    }

    private void cleanup(final String pscHost, final String pscPort, final String pscThumbprint,
            final String pscUsername, final String pscPassword, final String appHost,
            final String appPort, final String hmsGuid) {
        // Exceptions thrown while running the tool are handled by ExceptionHandlerRunnable rather
        // than propagating directly to this method.
        ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
            @Override
            public void run() throws Exception {
                // Each value is passed as a separate argument, so a value containing a space
                // reaches the tool whole; a missing server UUID is passed as the text "null".
                List<String> command = new ArrayList<>(Arrays.asList(
                        "java", "-jar", "/opt/vmware/dr-client/webapps/dr/WEB-INF/lib/h5-config-tool.jar",
                        "--cleanup",
                        "--pscHost", pscHost,
                        "--pscThumbprint", pscThumbprint,
                        "--pscUsername", pscUsername,
                        "--pscPassword", pscPassword,
                        "--appHost", appHost,
                        "--serverGuid", String.valueOf(hmsGuid)));
                if (pscPort != null) {
                    command.addAll(Arrays.asList("--pscPort", pscPort));
                }
                if (appPort != null) {
                    command.addAll(Arrays.asList("--appPort", appPort));
                }

                // The tool runs with /opt/vmware/dr-client/lib as its working directory and
                // inherits this process's environment.
                Process child = new ProcessBuilder(command).directory(new File("/opt/vmware/dr-client/lib")).start();
                // Its stderr is copied on a thread of its own while its stdout is read here, both
                // until the tool closes them, so neither pipe can fill and stop the tool; then
                // waitFor blocks until the tool exits.
                ByteArrayOutputStream childError = new ByteArrayOutputStream();
                PumpThread errPump = new PumpThread(child.getErrorStream(), childError);
                errPump.start();
                String childOutput = IOUtils.toString(child.getInputStream(), "UTF-8");
                errPump.rethrow();
                String childErrorMsg = childError.toString("UTF-8");
                if (child.waitFor() != 0) {
                    // The tool's stderr is both logged and used as the exception message, so the
                    // caller sees the tool's own error text.
                    log.error("Failed to cleanup DR UI:\n" + childErrorMsg);
                    throw new RuntimeException(childErrorMsg);
                } else {
                    log.info("h5-config-tool cleanup command output:\n" + childOutput);
                }
            }
        });
    }
}
