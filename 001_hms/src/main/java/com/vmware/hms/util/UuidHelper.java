/*
 * Compares and reformats 32-hex-digit identifiers and checks a fixed prefix on disk ids. A null
 * argument to compareSkipDelimiters throws NullPointerException from replace.
 */
package com.vmware.hms.util;

public class UuidHelper {
   public static final String NAA_IEEE_REG_EXT_STR = "6000C29";

   /**
    * Compares two uuids case-insensitively, ignoring spaces and hyphens.
    */
   public static boolean compareSkipDelimiters(String uuid1, String uuid2) {
      String uuidWoDelimiters1 = uuid1.replace(" ", "");
      uuidWoDelimiters1 = uuidWoDelimiters1.replace("-", "");
      String uuidWoDelimiters2 = uuid2.replace(" ", "");
      uuidWoDelimiters2 = uuidWoDelimiters2.replace("-", "");

      return uuidWoDelimiters1.equalsIgnoreCase(uuidWoDelimiters2);
   }

   /**
    * Strips hyphens and spaces, then requires exactly 32 characters without checking that they are
    * hex digits. It emits the pairs separated by spaces, with a hyphen after the eighth pair. For
    * example, 00112233445566778899aabbccddeeff becomes 00 11 22 33 44 55 66 77-88 99 aa bb cc dd
    * ee ff.
    */
   public static String packetToDiskMgrFormat(String uuidAbc) {
      if (uuidAbc == null) {
         throw new IllegalArgumentException();
      }

      String uuidWoSep = uuidAbc.replace("-", "");
      uuidWoSep = uuidWoSep.replace(" ", "");

      if (uuidWoSep.length() != 16 * 2) {
         throw new IllegalArgumentException();
      }

      int index = 0;
      String uuidBcb = "";
      while (index < 16 * 2) {
         uuidBcb += uuidWoSep.substring(index, index + 2);
         index += 2;

         // Index 16 means eight pairs have been copied, so a hyphen goes there. No separator is
         // added after the last pair.
         if (index == 16) {
            uuidBcb += "-";
         } else if (index != 16 * 2) {
            uuidBcb += " ";
         }
      }
      return uuidBcb;
   }

   /**
    * Checks if given uuid/id is vmware synthetic uuid/id of disk
    * that should start with 6000C29
    */
    public static boolean isVmwareDiskUuid(String uuid) {
       // The prefix match is case-sensitive, and null returns false.
       if (uuid != null && uuid.startsWith(UuidHelper.NAA_IEEE_REG_EXT_STR)) {
          return true;
       }
       return false;
    }
}
