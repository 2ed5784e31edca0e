/* Stand-in for the helper library's extended URI: a target URI optionally reached through an HTTP
 * proxy, written as "<proxy-url>|<target-uri>" (or just "<target-uri>"). */
package com.vmware.jvsl.util;

import java.net.URI;
import java.net.URISyntaxException;

public class ExtURI {

   public static final String PROXY_SEPARATOR = "|";

   private URI proxy;
   private final URI uri;

   public ExtURI(String value) throws URISyntaxException {
      if (value == null) {
         throw new URISyntaxException("null", "no URI given");
      }
      final int sep = value.indexOf(PROXY_SEPARATOR);
      if (sep >= 0) {
         proxy = new URI(value.substring(0, sep).trim());
         uri = new URI(value.substring(sep + 1).trim());
      } else {
         proxy = null;
         uri = new URI(value.trim());
      }
   }

   /** The target. */
   public URI getUri() {
      return uri;
   }

   /** The proxy to go through, or null for a direct connection. */
   public URI getProxy() {
      return proxy;
   }

   public void setProxy(URI proxy) {
      this.proxy = proxy;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ExtURI)) {
         return false;
      }
      final ExtURI other = (ExtURI) o;
      return uri.equals(other.uri) && (proxy == null ? other.proxy == null : proxy.equals(other.proxy));
   }

   @Override
   public int hashCode() {
      return uri.hashCode() * 31 + (proxy == null ? 0 : proxy.hashCode());
   }

   @Override
   public String toString() {
      return proxy == null ? uri.toString() : proxy + PROXY_SEPARATOR + uri;
   }
}
