/*
 * Holds the settings of one configured VC: its URL, the administrator credentials and the
 * shared-login flag. The fields are assigned only in the constructor and have no setters, so an
 * instance keeps the values it was built with, and the password is held as a plain String.
 */
package com.vmware.hms.o11n.connection.impl.vcplugin;

/**
 * VC Data object.
 */
public class VirtualInfrastructureVC {

    private String vcUrl = null;
    private String administratorUsername = null;
    private String administratorPassword = null;
    /**
     * Primitive, because the config entry has already turned a missing setting into false.
     */
    private boolean sharedLoginMode = false;

    public VirtualInfrastructureVC(String vcUrl, String administratorUsername, String administratorPassword,
                                   boolean sharedLoginMode) {
        this.vcUrl = vcUrl;
        this.administratorUsername = administratorUsername;
        this.administratorPassword = administratorPassword;
        this.sharedLoginMode = sharedLoginMode;
    }

    public boolean isSharedLoginMode() {
        return sharedLoginMode;
    }

    public String getVcUrl() {
        return vcUrl;
    }

    public String getAdministratorUsername() {
        return administratorUsername;
    }

    public String getAdministratorPassword() {
        return administratorPassword;
    }


}
