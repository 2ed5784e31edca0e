/*
 * Hash algorithms used for certificate thumbprints of hosts and replication servers. getName gives
 * the standard digest name that the thumbprint helpers pass on to MessageDigest.
 */
package com.vmware.hms.host;

public enum ThumbprintAlgorithm {
   SHA1("SHA-1"),
   SHA256("SHA-256");

   private final String name;

   ThumbprintAlgorithm(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
