/*
 * Reads vCenter and SSO administrator arguments and resolves the vCenter uuid through
 * obtainVcUuid. It then calls unregisterHmsServers with a bearer token obtained from the
 * administrator credentials, using helpers inherited from ExistingServiceRegistration.
 */
package com.vmware.hms.apps.util;

import com.vmware.jvsl.util.ArgParser;

/**
 * Removes HMS registration from the lookup service and purges them from the lookup service repo.
 */

public class RemoveServiceRegistration extends ExistingServiceRegistration {

    @Override
    protected String[] getRequiredArgs() {
        // All seven arguments are demanded, though doWork itself never reads ls or lsthumbprint.
        return new String[] {
                "vc",
                "vcport",
                "vcthumbprint",
                "ls",
                "lsthumbprint",
                "user",
                "pass"
        };
    }

    @Override
    public void doWork( ArgParser argParser ) throws Exception {

        final String ssoAdminUsername = argParser.getArg( "user" );
        final String ssoAdminPassword = argParser.getArg( "pass" );
        final String vcThumbprint = argParser.getArg( "vcthumbprint" );

        // Obtain uuid for the vcenter
        final String vcHost = argParser.getArg( "vc" );
        final String vcPort = argParser.getArg( "vcport" );
        // A non-numeric vcport throws NumberFormatException here, before obtainVcUuid is called.
        final int vcPortInt = Integer.parseInt( vcPort );
        // The uuid is resolved before the bearer token is requested and before the registrations
        // are removed.
        obtainVcUuid( vcHost, vcPortInt, vcThumbprint );

        // Unregister hms servers and purge them from the lookup service repository for the VC
        unregisterHmsServers( "all registrations", getBearerToken(ssoAdminUsername,ssoAdminPassword) );
    }

}
