/*
 * Stand-in for the orchestration host's SDK: user credentials as a name and a password.
 */
package ch.dunes.vso.sdk.api;

public interface IUsernamePasswordToken extends IUserToken {

   String getUserName();

   char[] getPassword();
}
