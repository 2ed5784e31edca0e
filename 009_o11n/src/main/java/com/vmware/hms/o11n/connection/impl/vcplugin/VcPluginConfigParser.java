/*
 * Loads the endpoint configurations of the "VC" plugin once, at construction, and turns each
 * enabled entry into a VirtualInfrastructureVC keyed by its URL. Reading the configuration is
 * all-or-nothing: an I/O error is logged and rethrown, so no parser is built without data. A bad
 * single entry is skipped instead, and the result is read through getVcHosts.
 */
package com.vmware.hms.o11n.connection.impl.vcplugin;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.hms.o11n.connection.impl.server.VcPluginBootstrapper;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Reads and parses the VC configuration and extracts the VCs.
 */
@Configurable(preConstruction = true)
public class VcPluginConfigParser {
    private static final Logger _logger = LoggerFactory.getLogger(VcPluginBootstrapper.class);

    private Collection<IEndpointConfiguration> endpointConfigurations;
    /**
     * Keyed by VC URL, so when two entries share a URL only the last one read is kept.
     */
    private Map<String, VirtualInfrastructureVC> vcHosts;

    public VcPluginConfigParser(IEndpointConfigurationService endpointConfigurationService) {
        vcHosts = new HashMap<>();
        try {
            endpointConfigurations = endpointConfigurationService
                    .getEndpointConfigurationServiceForPlugin("VC")
                    .getEndpointConfigurations();
        } catch (IOException e) {
            String errorMsg = "Cannot read VC plugin configuration";
            _logger.error(errorMsg, e);
            // Wraps the IOException so that the constructor fails with a runtime exception.
            throw ExceptionsDecorator.getRuntimeException(e, errorMsg);
        }
        // Must run after the configurations are read, since it iterates over them.
        extractVcHosts();
    }

    /**
     *  Extracts the enabled VC hosts from the endpoint configurations.
     */
    private void extractVcHosts() {
        for (IEndpointConfiguration endpoint : endpointConfigurations) {
            try {
                VirtualInfrastructureHostConfigEntry viHost = new VirtualInfrastructureHostConfigEntry(endpoint);
                if (viHost.isEnabledVc()) {
                    VirtualInfrastructureVC vcHost = viHost.buildVC();
                    vcHosts.put(vcHost.getVcUrl(), vcHost);
                    _logger.trace("VC host {} extracted.", vcHost.getVcUrl());
                }
            } catch (Exception e) {
                // A failing entry is logged and skipped, and the remaining endpoints are still
                // processed.
                _logger.error("Failed to extract VC host.", e);
            }
        }
    }

    /**
     * Provides the VC list.
     *
     * @return Collection<VirtualInfrastructureVC> the VC list
     */
    public Collection<VirtualInfrastructureVC> getVcHosts() {
        // A view of the map's values in no set order, backed by the map rather than copied from
        // it.
        return vcHosts.values();
    }

}
