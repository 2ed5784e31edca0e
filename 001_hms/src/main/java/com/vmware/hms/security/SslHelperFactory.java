/*
 * Builds HTTPS server endpoints and client HTTP configurations from the injected key store, trust
 * store and their factories, together with the passwords given to the constructor.
 * createHttpsEndpoint points the server at the key store file by path and type.
 * createHttpConfiguration sets both file paths and also the loaded KeyStore objects. The host and
 * thumbprint overload adds a per-host thumbprint verifier on top. The Resource fields are filled
 * only after construction, so these methods need injection to be complete before they are called.
 */
package com.vmware.hms.security;

import com.vmware.jvsl.sessions.net.HmsThumbprintVerifier;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.KeyStoreConfig;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.impl.HttpsEndpoint;

import java.security.KeyStore;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL methods to get Endpoint and http clients.
 */
public class SslHelperFactory implements HttpConfigurationFactory {
    private final Logger log = LoggerFactory.getLogger("hms.security");
    /**
     * Alias of the key entry set on client configurations; HmsThumbprintFactory reads the same
     * alias to compute the local thumbprint.
     */
    public final static String KEYSTORE_ALIAS = "jetty";
    private final boolean haveCreatedSslEndpoint = false;

    protected @Resource(name = "hmsTrustStore")
    KeyStore trustStore;
    protected @Resource(name = "hmsKeyStore")
    KeyStore keyStore;
    protected @Resource(name = "trustStoreFactory")
    KeyStoreFactory trustStoreFactory;
    protected @Resource(name = "keyStoreFactory")
    KeyStoreFactory keyStoreFactory;

    private final String keystorePassword;
    private final String truststorePassword;

    /**
     * The key store password also serves as the private key password in both the endpoint and the
     * client configuration.
     */
    public SslHelperFactory(final String keystorePassword, final String trustsrorePassword) {
        this.keystorePassword = keystorePassword;
        this.truststorePassword = trustsrorePassword;
    }

    /**
     * Create a Vmomi Https endpoint
     *
     * @param port the port to listen on
     * @param maxIdleTime the maximum idle time of a connection
     * @param numAcceptors the number of acceptors
     * @param acceptQueueSize the size of the accept queue
     * @param enabledProtocols the SSL protocols to enable, or empty for the defaults
     * @return the configured endpoint
     */
    public synchronized HttpsEndpoint createHttpsEndpoint(final int port, final int
            maxIdleTime, final int numAcceptors, final int acceptQueueSize, final String
            enabledProtocols) {
        final HttpsEndpoint result = new HttpsEndpoint(port);

        result.setKeyPassword(keystorePassword);
        result.setKeyStorePassword(keystorePassword);
        // Path and type come from keyStoreFactory: the JVM property when it is set, otherwise the
        // factory's default.
        result.setKeyStorePath(keyStoreFactory.getLocation());
        result.setKeyStoreType(keyStoreFactory.getType());
        result.setEndpointType(Endpoint.EndpointType.NON_BLOCKING_NIO);
        result.setMaxIdleTime(maxIdleTime);
        result.setNumAcceptors(numAcceptors);
        result.setAcceptQueueSize(acceptQueueSize);
        // A null or empty value keeps the endpoint's default protocols; any other string is passed
        // through unchanged.
        if (!StringUtil.isEmptyOrNull(enabledProtocols)) {
            log.info("Customizing the supported SSL protocols for HTTPS connections : " +
                    enabledProtocols);
            result.setEnabledProtocols(enabledProtocols);
        }

        // Request a certificate from Client
        result.setWantClientAuth(true);

        // trustAll
        result.setTrustAllClients(true);

        return result;
    }

    @Override
    public HttpConfiguration createHttpConfiguration() {
        // Starts from the interface's default configuration and fills in its existing key store
        // config instead of creating a new one.
        final HttpConfiguration result = HttpConfigurationFactory.super.createHttpConfiguration();
        final KeyStoreConfig keyStoreConfig = result.getKeyStoreConfig();
        keyStoreConfig.setKeyAlias(KEYSTORE_ALIAS);
        keyStoreConfig.setKeyPassword(keystorePassword);
        keyStoreConfig.setKeyStorePassword(keystorePassword);
        keyStoreConfig.setKeyStorePath(keyStoreFactory.getLocation());
        keyStoreConfig.setTrustStorePassword(truststorePassword);
        // The trust store path comes from trustStoreFactory, resolved independently of the key
        // store path.
        keyStoreConfig.setTrustStorePath(trustStoreFactory.getLocation());
        result.setKeyStore(keyStore);
        result.setTrustStore(trustStore);
        return result;
    }

    @Override
    public HttpConfiguration createHttpConfiguration(final String host, final String thumbprint) {
        final HttpConfiguration httpConfiguration = createHttpConfiguration();
        // The verifier is bound to this host and expected thumbprint; all other settings match the
        // no-argument variant.
        httpConfiguration.setThumbprintVerifier(new HmsThumbprintVerifier
                (host, thumbprint));
        return httpConfiguration;
    }
}
