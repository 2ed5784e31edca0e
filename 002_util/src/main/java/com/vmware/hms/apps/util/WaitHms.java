/*
 * Polls until the HMS server answers a remote call, giving up after a fixed number of tries. Each
 * try first checks the service status through a system command and exits the JVM with code 10 if
 * the service is not active. Otherwise it requests the service instance content and treats a
 * returned site name as readiness.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.apps.util.run.HmsRunnable;
import com.vmware.hms.apps.util.util.ServiceAccountAction;
import com.vmware.hms.cfg.ConfigurationException;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Wait till the HMS server is up and running. This is useful for scripts that
 * need to do other activities. returns error code 0 if the server became ready
 * after a while, 10 if the service is not running at all, and 11 if it times
 * out.
 *
 */
public class WaitHms extends ServiceAccountAction {

    public static final int MAX_TRIES = 120;
    /**
     * Milliseconds slept after a failed ping; with MAX_TRIES of 120 this allows about six minutes
     * of sleeping in total, plus the time each call takes.
     */
    public static final long WAIT_BETWEEN_TRIES = 3000;
    public static final int SERVICE_NOT_RUNNING_EXITCODE = 10;
    public static final int TIMEOUT_EXITCODE = 11;

    protected boolean isServiceRunning() {
        // check if the service is running. If the service is not running,
        // there's no point in running the tests.
        Process p = null;
        try {
            // The status command is run to completion before its output is read, and only the
            // first read of at most 65536 bytes of stdout is inspected.
            p = Runtime.getRuntime().exec(new String[] { "/sbin/service", "hms", "status" });
            int exitCode = p.waitFor();
            byte[] buf = new byte[65536];
            int read = p.getInputStream().read(buf);
            if (exitCode == 0 && read > 0) {
                String stdout = new String(buf, 0, read, "utf8");

                // Running means exit code 0 and stdout containing "active (running)"; any other
                // outcome, including an exception, returns false after echoing the first chunk of
                // stderr.
                if (stdout.contains("active (running)")) {
                    return true;
                }
            }
            read = p.getErrorStream().read(buf);
            if (read > 0) {
                String stderr = new String(buf, 0, read, "utf8");
                System.err.println(stderr);
            }
            if (exitCode != 0) {
                throw new IOException("Suspicious exit code: " + exitCode);
            }

        } catch (Exception e) {
            // ignore. This means that the service is not running.
        } finally {
            if (p != null) {
                IOUtils.closeQuietly(p.getOutputStream());
                IOUtils.closeQuietly(p.getInputStream());
                IOUtils.closeQuietly(p.getErrorStream());
            }
        }
        return false;
    }

    protected String pingHms(final Map<String, String> args, final VcLogin vcLogin) throws ConfigurationException {

        // A one-element array lets the anonymous runnable hand the site name back; it stays null
        // if run never sets it.
        final String result[] = { null };
        HmsRunnable.withHms(new HmsRunnable(args, vcLogin) {

            @Override
            public void run() throws Exception {
                // the siteName is a relatively unimportant property.
                // It's easily obtainable (one rpc call), and if it's
                // set, we can consider the HMS as ready to start.
                // HMS may not have a localvc at this point, which means
                // we can not get the ServiceContent.
                ManagedObjectReference siRef = new MoRef(ServiceInstance.class, "service-instance");
                ServiceInstance si = client.createStub(ServiceInstance.class, siRef);

                Future<ServiceInstanceContent> fContent = new BlockingFuture<ServiceInstanceContent>();
                si.getContent(fContent);
                ServiceInstanceContent content = fContent.get();
                result[0] = content.getSiteName();
            }
        });
        return result[0];
    }

    @Override
    protected String[] getRequiredArgs() {
        return new String[] { "host", "port" };
    }

    @Override
    protected void doWork(ArgParser argParser) throws Exception {
        VcLogin vcLogin = getVcLogin(argParser);

        String siteName = null;

        boolean printStackTrace = true;
        for (int i = 0; i < MAX_TRIES; i++) {
            // A service that is not running ends the process at once with code 10, on any try,
            // without retrying.
            if (!isServiceRunning()) {
                System.out.println("Service not running");
                System.exit(SERVICE_NOT_RUNNING_EXITCODE);
            }
            try {
                siteName = pingHms(argParser.getArgs(), vcLogin);
                if (siteName == null) {
                    throw new IOException("Site name not set yet");
                }
                System.out.println("Site name: " + siteName);
                break; // success! The service is fully up!
            } catch (Exception e) {
                try {
                    System.err.println("Could not connect to server, will retry.");
                    if (printStackTrace) {
                        e.printStackTrace();
                        printStackTrace = false;
                    }
                    Thread.sleep(WAIT_BETWEEN_TRIES);
                } catch (InterruptedException e1) {
                }
            }
        }
        // This point is reached after a successful ping or after all tries. siteName is null
        // when no try returned a site name, either because it failed or because the name was not
        // set yet, and that ends with exit code 11.
        if (siteName == null) {
            System.out.println("Timeout while waiting for the server to start.");
            System.exit(TIMEOUT_EXITCODE);
        }
    }

    public static void main(final String[] args) {
        // Runs the tool with the command-line arguments inside ExceptionHandlerRunnable, which
        // handles exceptions that escape run.
        ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
            @Override
            public void run() throws Exception {
                new WaitHms().run(args);
            }
        });
    }

}
