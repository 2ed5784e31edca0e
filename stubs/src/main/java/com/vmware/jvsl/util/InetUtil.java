/* Stand-in for the helper library's address helpers: IP literal checks, brackets around IPv6
 * literals, canonical IPv6 text, and name resolution. */
package com.vmware.jvsl.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class InetUtil {

   private static final Pattern IPV4 =
         Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
   private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9a-fA-F:.]+(%[\\w.]+)?$");

   private InetUtil() {
   }

   /** "[::1]" -> "::1"; anything else unchanged (null stays null). */
   public static String stripBrackets(String address) {
      if (address != null && address.length() >= 2 && address.startsWith("[") && address.endsWith("]")) {
         return address.substring(1, address.length() - 1);
      }
      return address;
   }

   /** True for an IPv4 or IPv6 literal (IPv6 with or without brackets); never resolves names. */
   public static boolean isIPAddress(String address) {
      if (address == null || address.isEmpty()) {
         return false;
      }
      final String a = stripBrackets(address.trim());
      if (IPV4.matcher(a).matches()) {
         return true;
      }
      if (a.indexOf(':') < 0 || !IPV6_CHARS.matcher(a).matches()) {
         return false;
      }
      try {
         // a literal is parsed without a lookup
         return InetAddress.getByName(a) instanceof Inet6Address;
      } catch (UnknownHostException e) {
         return false;
      }
   }

   /**
    * The canonical (compressed, lower case) text of an IPv6 literal, without brackets; any other
    * address (IPv4, host name, null) is returned unchanged.
    */
   public static String canonicalizeIpv6Address(String address) {
      if (address == null) {
         return null;
      }
      final String a = stripBrackets(address.trim());
      if (a.indexOf(':') < 0 || !isIPAddress(a)) {
         return address;
      }
      try {
         final byte[] bytes = InetAddress.getByName(a).getAddress();
         if (bytes.length != 16) {
            return a;
         }
         final int[] groups = new int[8];
         for (int i = 0; i < 8; i++) {
            groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
         }
         // longest run of zero groups (at least two) becomes "::"
         int bestStart = -1;
         int bestLen = 0;
         for (int i = 0; i < 8;) {
            if (groups[i] == 0) {
               int j = i;
               while (j < 8 && groups[j] == 0) {
                  j++;
               }
               if (j - i > bestLen && j - i >= 2) {
                  bestStart = i;
                  bestLen = j - i;
               }
               i = j;
            } else {
               i++;
            }
         }
         final StringBuilder sb = new StringBuilder();
         for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
               sb.append("::");
               i += bestLen - 1;
               continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
               sb.append(':');
            }
            sb.append(Integer.toHexString(groups[i]));
         }
         return sb.toString();
      } catch (UnknownHostException e) {
         return address;
      }
   }

   /**
    * The IP address a host name resolves to (an IP literal gives itself, canonicalized); when the
    * name cannot be resolved, or is null, the input is returned.
    */
   public static String resolveAddress(String address) {
      if (address == null || address.trim().isEmpty()) {
         return address;
      }
      try {
         final String a = stripBrackets(address.trim());
         return canonicalizeIpv6Address(InetAddress.getByName(a).getHostAddress());
      } catch (UnknownHostException e) {
         return address;
      }
   }
}
