/*
 * Stand-in for the orchestration host's SDK: user credentials as a SAML token of the single sign-on
 * service.
 */
package ch.dunes.vso.sdk.api;

public interface ISamlToken extends IUserToken {

   /** The token itself. */
   Object getSamlToken();
}
