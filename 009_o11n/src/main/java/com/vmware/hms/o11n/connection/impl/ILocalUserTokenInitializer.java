/*
 * Contract for obtaining a SAML token with its private key from a site's stored configuration, and
 * for releasing it.
 */
package com.vmware.hms.o11n.connection.impl;

public interface ILocalUserTokenInitializer {
    ISamlTokenAndPrivateKey initializeUserToken(ILocalSitesConfiguration.ConfigurationInfo configurationInfo);
    void destroyUserToken(ISamlTokenAndPrivateKey samlToken);
}
