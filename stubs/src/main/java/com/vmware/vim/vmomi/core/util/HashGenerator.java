/* Stand-in for the remote-call runtime's hash helper: a short SHA-256 hex digest of a secret, safe
 * to print in logs. */
package com.vmware.vim.vmomi.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashGenerator {
   private static final int TRUNCATED_LENGTH = 8;

   private HashGenerator() {
   }

   public static String generate(String value) {
      if (value == null) {
         return null;
      }
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   public static String generateTruncated(String value) {
      String hash = generate(value);
      return hash == null ? null : hash.substring(0, TRUNCATED_LENGTH);
   }
}
