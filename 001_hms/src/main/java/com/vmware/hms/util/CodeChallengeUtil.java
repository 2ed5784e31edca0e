/*
 * Makes PKCE code verifiers from 32 secure random bytes encoded as Base64, hashes strings with a
 * named digest, and maps the digest name to an alias.
 */
package com.vmware.hms.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * Utilities to work with PKCE code verifiers and code challenges.
 */
public class CodeChallengeUtil {
   /**
    * Digest name meant for hash; getTransformationMethodAlias accepts only this exact value.
    */
   public static final String CODE_CHALLENGE_HASH_FUNCTION = "SHA-384";

   /**
    * @return Base64 encoded 32 random bytes.
    */
   public static String generateCodeVerifier() {
      final SecureRandom sr = new SecureRandom();
      // 32 bytes encode to 43 URL-safe Base64 characters: ceil(32 * 4 / 3) = 43,
      // with no '=' padding.
      final byte[] code = new byte[32];
      sr.nextBytes(code);
      return Base64.encodeBase64URLSafeString(code);
   }

   public static byte[] hash(String input, String hashFunction) throws NoSuchAlgorithmException {
      if (input == null) {
         throw new IllegalArgumentException("Input is null");
      }
      if (hashFunction == null) {
         throw new IllegalArgumentException("Hash function is null");
      }

      final MessageDigest digest = MessageDigest.getInstance(hashFunction);
      // The input is encoded as UTF-8 before hashing, so the digest does not depend on the
      // platform charset.
      return digest.digest(input.getBytes(StandardCharsets.UTF_8));
   }

   public static String getTransformationMethodAlias(String hashFunction) {
      // Any other name throws IllegalArgumentException, but a null name throws
      // NullPointerException from the string switch.
      switch (hashFunction) {
         case "SHA-384":
            return "SHA384";
         default:
            throw new IllegalArgumentException("Unknown hash function");
      }
   }
}
