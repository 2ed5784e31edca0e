/*
 * Spring bean holding three connection settings: maximum connections, session timeout in seconds
 * and connect timeout in milliseconds. They are kept as strings in the endpoint configuration
 * named by CONNECTION_CONFIG_NAME. After construction, init publishes the autowired service to a
 * static field, registers the first instance for get(), and loads the values. If the entry is
 * absent, it is created with defaults; otherwise the stored strings are merged over the defaults.
 * save checks new values, writes them back and refreshes the fields from what was stored. The
 * fields are volatile, so readers on other threads see the latest assignment.
 */
package com.vmware.hms.o11n.connection.impl;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.hms.o11n.model.ConfigurationSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConnectionConfiguration {

    public static final String CONNECTION_CONFIG_NAME = "vr-plugin.connection.config";

    public static final String MAX_CONNECTIONS = "max.connections";
    public static final String CONNECT_TIMEOUT = "connect.timeout";
    public static final String SESSION_TIMEOUT = "session.timeout";

    public static final Integer DEFAULT_MAX_CONNECTIONS = 5;
    public static final Integer DEFAULT_SESSION_TIMEOUT = 7200; // in seconds
    public static final Integer DEFAULT_CONNECTION_TIMEOUT = 30000; // in milliseconds

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionConfiguration.class);

    /**
     * Defaults are strings so that they pass through the same merge and parse path as values read
     * from the configuration.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put(MAX_CONNECTIONS, DEFAULT_MAX_CONNECTIONS.toString());
        DEFAULTS.put(SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT.toString());
        DEFAULTS.put(CONNECT_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT.toString());
    }

    // Set by the init method from the autowired service
    private static IEndpointConfigurationService _endpointConfigurationService;

    /**
     * Loaded entries replace defaults, except entries whose value is null, which keep the
     * default; for example {max.connections="10"} becomes {max.connections=10,
     * session.timeout=7200, connect.timeout=30000}.
     */
    public static Map<String, String> mergeWithDefaults(Map<String, String> loadedConfig) {
        Map<String, String> result = new HashMap<>();
        result.putAll(DEFAULTS);
        for (Map.Entry<String, String> entry : loadedConfig.entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Static reference to the first initialized configuration bean.
     */
    private static ConnectionConfiguration CONFIG;

    /**
     * Returns null until some instance's init has run.
     */
    public static ConnectionConfiguration get() {
        return CONFIG;
    }

    @Autowired
    private IEndpointConfigurationService _autowiredEndpointConfigurationService;

    /**
     * Each field is written only by setConnectionValues, from init or after a successful save.
     */
    private volatile int _maxConnections;
    private volatile int _sessionTimeout;
    private volatile int _connectTimeout;

    @PostConstruct
    public void init() {
        // This must come before load, which reaches the service only through the static field.
        _endpointConfigurationService = _autowiredEndpointConfigurationService;
        // Only the first initialized bean is registered; later beans load their own values, but
        // get() keeps returning the first.
        if (CONFIG == null) {
            CONFIG = this;
        }
        // An IOException while reading or creating the entry falls back to defaults, but an
        // IllegalArgumentException from parsing a stored value propagates out of init.
        try {
            load();
        } catch (IOException ioe) {
            LOGGER.error("Connection config {} could not be read. Using default values for the connection configurations.",
                    CONNECTION_CONFIG_NAME, ioe);
            initWithDefaults();
        }
    }

    public final int getMaxConnections() {
        return _maxConnections;
    }

    public final int getSessionTimeout() {
        return _sessionTimeout;
    }

    public final int getConnectTimeout() {
        return _connectTimeout;
    }

    private void initWithDefaults() {
        setConnectionValues(DEFAULTS);
    }

    private void load() throws IOException {
        Map<String, String> loaded = new HashMap<>();
        final IEndpointConfiguration connectionConfiguration = _endpointConfigurationService.getEndpointConfiguration(CONNECTION_CONFIG_NAME);
        if (connectionConfiguration == null) {
            LOGGER.error("Connection config {} could not be read. Creating a new {} connection config with default values.",
                    CONNECTION_CONFIG_NAME, CONNECTION_CONFIG_NAME);
            createConnectionConfig();
            // The fields take the same default strings that createConnectionConfig has just
            // written.
            loaded.putAll(DEFAULTS);
        } else {
            loaded.put(MAX_CONNECTIONS, connectionConfiguration.getString(MAX_CONNECTIONS));
            loaded.put(SESSION_TIMEOUT, connectionConfiguration.getString(SESSION_TIMEOUT));
            loaded.put(CONNECT_TIMEOUT, connectionConfiguration.getString(CONNECT_TIMEOUT));
            loaded = mergeWithDefaults(loaded);
        }
        setConnectionValues(loaded);
    }

    /**
     * If any check fails, Validate.isTrue throws IllegalArgumentException before anything is
     * written. The limits are max connections > 0, session timeout >= 300 s and connect timeout >=
     * 1000 ms, so a session timeout of 299 is rejected and nothing changes.
     */
    public void save(ConfigurationSettings newConfigurationSettings) {
        try {
            Validate.isTrue(newConfigurationSettings.getMaxConnections() != null
                    && newConfigurationSettings.getMaxConnections() > 0,
                "Maximum number of connections needs to be a positive whole number.");
            Validate.isTrue(newConfigurationSettings.getSessionTimeout() != null
                    && newConfigurationSettings.getSessionTimeout() >= 300,
                "Session timeout needs to be a positive whole number bigger or equal than 300 seconds (5 minutes).");
            Validate.isTrue(newConfigurationSettings.getConnectTimeout() != null
                    && newConfigurationSettings.getConnectTimeout() >= 1000,
                "Connection timout needs to be a positive whole number bigger or equal than 1000 milliseconds (1 second).");
            IEndpointConfiguration endpointConfiguration = _endpointConfigurationService.getEndpointConfiguration(CONNECTION_CONFIG_NAME);
            endpointConfiguration.setString(MAX_CONNECTIONS, newConfigurationSettings.getMaxConnections().toString());
            endpointConfiguration.setString(SESSION_TIMEOUT, newConfigurationSettings.getSessionTimeout().toString());
            endpointConfiguration.setString(CONNECT_TIMEOUT, newConfigurationSettings.getConnectTimeout().toString());
            _endpointConfigurationService.saveEndpointConfiguration(endpointConfiguration);
            // The values are read back from the configuration object after saving, so the fields
            // match what it now holds.
            Map<String, String> saved = new HashMap<>();
            saved.put(MAX_CONNECTIONS, endpointConfiguration.getString(MAX_CONNECTIONS));
            saved.put(SESSION_TIMEOUT, endpointConfiguration.getString(SESSION_TIMEOUT));
            saved.put(CONNECT_TIMEOUT, endpointConfiguration.getString(CONNECT_TIMEOUT));
            setConnectionValues(saved);
        } catch (IOException ioException) {
            LOGGER.error("Connection config {} could not be saved. The connection will continue to use the previously saved config.",
                CONNECTION_CONFIG_NAME, ioException);
            // The fields keep their earlier values, because setConnectionValues runs only after
            // the save call returns.
            throw new RuntimeException(ioException);
        }
    }

    private void createConnectionConfig() throws IOException {
        IEndpointConfiguration newConnectionConfig = _endpointConfigurationService.newEndpointConfiguration(CONNECTION_CONFIG_NAME);
        newConnectionConfig.setString(MAX_CONNECTIONS, DEFAULTS.get(MAX_CONNECTIONS));
        newConnectionConfig.setString(SESSION_TIMEOUT, DEFAULTS.get(SESSION_TIMEOUT));
        newConnectionConfig.setString(CONNECT_TIMEOUT, DEFAULTS.get(CONNECT_TIMEOUT));
        _endpointConfigurationService.saveEndpointConfiguration(newConnectionConfig);
    }

    /**
     * The values are parsed in order, so if a later key fails, the earlier fields have already
     * been updated.
     */
    private void setConnectionValues(Map<String, String> kvPairs) {
        _maxConnections = getIntValue(kvPairs, MAX_CONNECTIONS);
        _sessionTimeout = getIntValue(kvPairs, SESSION_TIMEOUT);
        _connectTimeout = getIntValue(kvPairs, CONNECT_TIMEOUT);
    }

    /**
     * A null or non-numeric value raises IllegalArgumentException whose message is the property
     * name; for example "abc" under connect.timeout gives
     * IllegalArgumentException("connect.timeout").
     */
    private int getIntValue(Map<String, String> configMap, String propName) {
        try {
            return Integer.parseInt(configMap.get(propName));
        } catch (Exception e) {
            throw new IllegalArgumentException(propName, e);
        }
    }


}
