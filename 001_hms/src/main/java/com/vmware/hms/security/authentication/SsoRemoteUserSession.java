/*
 * A remote user session that holds a delegated SSO token and a locale instead of a vCenter user
 * name and session id.
 */
package com.vmware.hms.security.authentication;

/**
 * Alternative data structure to RemoteUserSession where delegated tokens
 * are kept rather than basic auth VC user/password
 */
public class SsoRemoteUserSession extends RemoteUserSession  {

    public final String delegatedToken;

    public SsoRemoteUserSession(String delegatedToken, String locale) {
        // The user name and session id are passed to RemoteUserSession as null, and only the
        // locale is kept there.
        super(null, null, locale);
        this.delegatedToken = delegatedToken;
    }

    @Override
    public String toString() {
                StringBuilder
                objString =
                new StringBuilder("SsoRemoteUserSession [locale=");
        objString.append(this.locale);
        objString.append(", delegatedToken=");
        objString.append(this.delegatedToken == null ? "null" : "********");
        objString.append("]");
        return objString.toString();
    }

}
