/*
 * Stand-in for the orchestration host's SDK: one stored endpoint configuration of a plug-in, a set of
 * named values under an id.
 */
package ch.dunes.vso.sdk.endpoints;

public interface IEndpointConfiguration {

   String getId();

   String getString(String key);

   /** The value as a boolean: null when absent, true only for "true" in any case. */
   Boolean getAsBoolean(String key);

   void setString(String key, String value);

   /** A value kept as a secret: stored like the others, never shown by the host. */
   String getPassword(String key);

   void setPassword(String key, String value);
}
