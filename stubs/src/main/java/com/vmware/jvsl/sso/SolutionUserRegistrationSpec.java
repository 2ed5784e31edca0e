/* Stand-in for the SSO library's description of a solution user to register: the SSO administrator's
 * credentials, the solution's certificate, name and description, and the VCs it works with. */
package com.vmware.jvsl.sso;

import java.security.cert.X509Certificate;

public class SolutionUserRegistrationSpec {

   /** A VC the solution user works with. */
   public static class Vc {
      private final String address;
      private final int port;
      private final String thumbprint;

      public Vc(String address, int port, String thumbprint) {
         this.address = address;
         this.port = port;
         this.thumbprint = thumbprint;
      }

      public String getAddress() {
         return address;
      }

      public int getPort() {
         return port;
      }

      public String getThumbprint() {
         return thumbprint;
      }
   }

   private final String ssoAdminUser;
   private final String ssoAdminPass;
   private final X509Certificate certificate;
   private final String username;
   private final String description;
   private final Vc[] vcs;

   public SolutionUserRegistrationSpec(String ssoAdminUser, String ssoAdminPass, X509Certificate certificate,
         String username, String description, Vc[] vcs) {
      this.ssoAdminUser = ssoAdminUser;
      this.ssoAdminPass = ssoAdminPass;
      this.certificate = certificate;
      this.username = username;
      this.description = description;
      this.vcs = vcs == null ? new Vc[0] : vcs.clone();
   }

   public String getSsoAdminUser() {
      return ssoAdminUser;
   }

   public String getSsoAdminPass() {
      return ssoAdminPass;
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   public String getUsername() {
      return username;
   }

   public String getDescription() {
      return description;
   }
}
