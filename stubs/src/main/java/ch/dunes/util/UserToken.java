/*
 * Stand-in for the orchestration host's SDK: name-and-password credentials, of no tenant unless a
 * subclass says otherwise.
 */
package ch.dunes.util;

import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;

public class UserToken implements TenantAwareUsernamePasswordToken {

   private final String userName;
   private final String password;

   public UserToken(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   @Override
   public String getUserName() {
      return userName;
   }

   @Override
   public char[] getPassword() {
      return password == null ? null : password.toCharArray();
   }

   @Override
   public Object getPrincipal() {
      return userName;
   }

   /** The user name only: the password is never written out. */
   @Override
   public String toXml() {
      return "<UserToken><UserName>" + org.apache.commons.lang.StringEscapeUtils.escapeXml(userName)
            + "</UserName></UserToken>";
   }

   @Override
   public String getTenant() {
      return null;
   }
}
