/* Stand-in for the inventory (query) service's naming of managed objects by URI:
 * "urn:vmomi:<type>:<value>[:<server guid>]". */
package com.vmware.vim.query.core.util;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class VmomiUtil {
   static final String PREFIX = "urn:vmomi:";

   private VmomiUtil() {
   }

   public static URI createDirectURI(ManagedObjectReference ref) {
      StringBuilder sb = new StringBuilder(PREFIX).append(enc(ref.getType())).append(':').append(enc(ref.getValue()));
      if (ref.getServerGuid() != null) {
         sb.append(':').append(enc(ref.getServerGuid()));
      }
      return URI.create(sb.toString());
   }

   public static ManagedObjectReference createMoRef(String uri) {
      if (uri == null || !uri.startsWith(PREFIX)) {
         throw new IllegalArgumentException("Not a managed object URI: " + uri);
      }
      String[] parts = uri.substring(PREFIX.length()).split(":");
      if (parts.length < 2 || parts.length > 3) {
         throw new IllegalArgumentException("Not a managed object URI: " + uri);
      }
      return parts.length == 3 ? new MoRef(dec(parts[0]), dec(parts[1]), dec(parts[2]))
            : new MoRef(dec(parts[0]), dec(parts[1]));
   }

   private static String enc(String s) {
      return URLEncoder.encode(s, StandardCharsets.UTF_8);
   }

   private static String dec(String s) {
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
   }
}
