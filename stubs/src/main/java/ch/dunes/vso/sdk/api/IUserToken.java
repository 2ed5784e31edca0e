/*
 * Stand-in for the orchestration host's SDK: the credentials of the user a plug-in factory works for.
 */
package ch.dunes.vso.sdk.api;

public interface IUserToken {

   /** The user's name. */
   Object getPrincipal();

   /** The token written out as XML, for messages and for passing it on. */
   String toXml();
}
