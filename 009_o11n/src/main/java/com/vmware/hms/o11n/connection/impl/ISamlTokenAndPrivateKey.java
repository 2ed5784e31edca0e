/*
 * Extends the platform SAML token with its private key and with ways to acquire a delegated token
 * for a named solution or a bearer token.
 */
package com.vmware.hms.o11n.connection.impl;

import ch.dunes.vso.sdk.api.ISamlToken;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface ISamlTokenAndPrivateKey extends ISamlToken {
    PrivateKey getPrivateKey();
    SamlToken acquireDelegatedToken(String targetSolutionName) throws Exception;
    SamlToken acquireBearerToken() throws Exception;
}
