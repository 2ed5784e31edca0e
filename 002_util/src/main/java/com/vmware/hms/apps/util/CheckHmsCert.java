/*
 * Validates the certificate under alias jetty in the HMS keystore for the given host against the
 * HMS truststore. It prints one status line: OK, a prefix such as BADALG, BADKEY, BADDATE or
 * WARNKEY followed by the reason, or the SSL error text that CertificateValidator derives. Any
 * reported problem sets exit status 1, and run ends the JVM with System.exit once the checked
 * block returns.
 */
package com.vmware.hms.apps.util;

import com.vmware.hms.security.HmsKeyStoreFactory;
import com.vmware.hms.security.HmsTrustStoreFactory;
import com.vmware.jvsl.run.CheckedRunnable;
import com.vmware.jvsl.run.ExceptionHandlerRunnable;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.exception.InsecureKeyLengthException;
import com.vmware.jvsl.util.exception.UnacceptableAlgException;
import com.vmware.jvsl.util.exception.UnacceptableKeyLengthException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

public class CheckHmsCert extends App {

    private static final String ARG_TRUSTSTORE_PASSWD = "truststorepasswd";
    private static final String ARG_KEYSTORE_PASSWD = "keystorepasswd";
    private static final String ALLOW_LEGACY_ALGO = "allowlegacyhashalgo";

    protected static final String[] REQUIRED_ARGS = new String[] { "hmsaddress", "keystorepasswd", "truststorepasswd",
            "allowlegacyhashalgo" };

    /**
     * This is a field rather than a local because the anonymous CheckedRunnable assigns it.
     */
    protected int exitCode = 0;

    @Override
    public void run(final String[] args) {
        final ArgParser argParser = new ArgParser(args, REQUIRED_ARGS);
        final String keystorePassword = argParser.getArg(ARG_KEYSTORE_PASSWD);
        final String truststorePassword = argParser.getArg(ARG_TRUSTSTORE_PASSWD);
        // Parsed later with Boolean.parseBoolean, so only "true" in any letter case allows legacy
        // hash algorithms.
        final String allowLegacyAlgo = argParser.getArg(ALLOW_LEGACY_ALGO);
        CheckedRunnable.withoutChecked(new CheckedRunnable() {
            @Override
            public void run() throws Exception {
                String keyStoreLocation = argParser.getArg("keystore");
                // Without a keystore argument, the default HMS keystore location is used.
                if (keyStoreLocation == null) {
                    keyStoreLocation = HmsKeyStoreFactory.getKeyStoreLocation();
                }
                try {
                    CertificateValidator.validate(argParser.getArg("hmsaddress"), keyStoreLocation, keystorePassword,
                            "jetty", HmsTrustStoreFactory.getTrustStoreLocation(), truststorePassword,
                            Boolean.parseBoolean(allowLegacyAlgo));
                } catch (UnacceptableAlgException e) {
                    // Each specific failure gets its own prefix; the general Exception catch has
                    // to stay last so it doesn't absorb them.
                    System.out.println("BADALG: " + e.getMessage());
                    exitCode = 1;
                    return; // exit
                } catch (UnacceptableKeyLengthException e) {
                    System.out.println("BADKEY: " + e.getMessage());
                    exitCode = 1;
                    return; // exit
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    System.out.println("BADDATE: " + e.getMessage());
                    exitCode = 1;
                    return; // exit
                } catch (InsecureKeyLengthException e) {
                    System.out.println("WARNKEY: " + e.getMessage());
                    exitCode = 1;
                    return; // exit
                } catch (Exception e) {
                    // Exceptions without a recognizable SSL message propagate unchanged.
                    String msg = CertificateValidator.getSslError(e);
                    if (msg != null) {
                        System.out.println(msg);
                        exitCode = 1;
                        return; // exit
                    }
                    throw e;
                }
                System.out.println("OK");
            }
        });

        System.exit(exitCode);
    }

    public static void main(final String[] args) {
        ExceptionHandlerRunnable.withExceptionHandler(new ExceptionHandlerRunnable() {
            @Override
            public void run() throws Exception {
                new CheckHmsCert().run(args);
            }
        });
    }
}
