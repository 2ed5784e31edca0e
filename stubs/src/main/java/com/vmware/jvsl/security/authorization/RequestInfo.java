/* Stand-in for the security library's information about the call an activation serves: the remote-call
 * session and a hash of its id (never the id itself, which is a credential). */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.session.Session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RequestInfo {
   public final String sessionIdHash;
   public final Session vlsiSession;

   public RequestInfo(String sessionIdHash, Session vlsiSession) {
      this.sessionIdHash = sessionIdHash;
      this.vlsiSession = vlsiSession;
   }

   public static RequestInfo get(Activation activation) {
      Session session = activation == null ? null : activation.getSession();
      return new RequestInfo(session == null ? null : hash(session.getId()), session);
   }

   /** A log description of the call: target, method and session hash. */
   public static String getInfo(Activation activation) {
      if (activation == null) {
         return "[no activation]";
      }
      StringBuilder sb = new StringBuilder("[");
      if (activation.getTarget() != null && activation.getTarget()._getRef() != null) {
         sb.append(activation.getTarget()._getRef().getType()).append(':')
               .append(activation.getTarget()._getRef().getValue());
      }
      if (activation.getMethod() != null) {
         sb.append('.').append(activation.getMethod().getName());
      }
      Session session = activation.getSession();
      if (session != null) {
         sb.append(" session=").append(StringUtil.obfuscate(hash(session.getId())));
      }
      return sb.append(']').toString();
   }

   static String hash(String id) {
      if (id == null) {
         return null;
      }
      try {
         byte[] d = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder();
         for (byte b : d) {
            sb.append(String.format("%02x", b));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
