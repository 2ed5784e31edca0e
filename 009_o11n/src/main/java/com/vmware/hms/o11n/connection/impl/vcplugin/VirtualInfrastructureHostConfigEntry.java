/*
 * Reads one endpoint configuration into fields at construction and decides whether it describes a
 * usable VC, meaning it is enabled and has a non-empty URL. Only then does the parser call buildVC
 * to copy the values into a VirtualInfrastructureVC.
 */
package com.vmware.hms.o11n.connection.impl.vcplugin;

import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;

/**
 * An object containing VC configuration.
 */
class VirtualInfrastructureHostConfigEntry {

    private static final String URL_ELEMENT = "url";
    private static final String ENABLED_ELEMENT = "enabled";
    private static final String SHARED_LOGIN_MODE_ELEMENT = "sharedLoginMode";
    private static final String ADMINISTRATOR_USERNAME_ELEMENT = "administratorUsername";
    private static final String ADMINISTRATOR_PASSWORD_ELEMENT = "administratorPassword";

    /**
     * Boxed so that a missing setting, returned as null, can be stored, and the checks below treat
     * null as false.
     */
    private Boolean enabled = false;
    private Boolean sharedLoginMode = false;
    private String vcUrl = null;
    private String administratorUsername = null;
    private String administratorPassword = null;

    public VirtualInfrastructureHostConfigEntry(IEndpointConfiguration endpoint) {
        enabled = endpoint.getAsBoolean(ENABLED_ELEMENT);
        vcUrl = endpoint.getString(URL_ELEMENT);
            sharedLoginMode =  endpoint.getAsBoolean(SHARED_LOGIN_MODE_ELEMENT);
            administratorUsername = endpoint.getString(ADMINISTRATOR_USERNAME_ELEMENT);
            // Read through getPassword rather than getString.
            administratorPassword = endpoint.getPassword(ADMINISTRATOR_PASSWORD_ELEMENT);
    }

    boolean isEnabledVc() {
        // Example: enabled true with URL "" gives false, and enabled null gives false without
        // being unboxed.
        return  ((enabled != null) && enabled && (vcUrl != null) && (! vcUrl.isEmpty()));
    }

    boolean isSharedLoginMode() {
        // A null value falls back to false, so buildVC always passes a definite boolean.
        return  (sharedLoginMode != null)?sharedLoginMode:false;
    }

    VirtualInfrastructureVC buildVC() {
        return new VirtualInfrastructureVC(vcUrl, administratorUsername, administratorPassword, isSharedLoginMode());
    }
}
