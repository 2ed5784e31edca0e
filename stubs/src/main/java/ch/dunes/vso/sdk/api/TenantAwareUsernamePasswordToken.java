/*
 * Stand-in for the orchestration host's SDK: name-and-password credentials that belong to a tenant
 * (an organisation), or to none.
 */
package ch.dunes.vso.sdk.api;

public interface TenantAwareUsernamePasswordToken extends IUsernamePasswordToken {

   /** The tenant's name, or null. */
   String getTenant();
}
