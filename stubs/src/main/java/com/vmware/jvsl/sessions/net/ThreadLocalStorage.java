/* Stand-in for the session library's per-thread call state: the user session, the remote-call request
 * context and the audit context of the call the current thread serves. */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.util.AuditDiagnosticContext;
import com.vmware.vim.vmomi.core.RequestContext;

public final class ThreadLocalStorage {

   /** Saved content of one thread's storage, used to restore it later. */
   public static final class Data {
      private UserSession session;
      private RequestContext requestContext;
      private AuditDiagnosticContext auditContext;

      private Data copy() {
         Data d = new Data();
         d.session = session;
         d.requestContext = requestContext;
         d.auditContext = auditContext;
         return d;
      }
   }

   private static final ThreadLocal<Data> DATA = ThreadLocal.withInitial(Data::new);

   private ThreadLocalStorage() {
   }

   public static UserSession getSession() {
      return DATA.get().session;
   }

   public static void setSession(UserSession session) {
      DATA.get().session = session;
   }

   public static RequestContext getRequestContext() {
      return DATA.get().requestContext;
   }

   public static void setRequestContext(RequestContext requestContext) {
      DATA.get().requestContext = requestContext;
   }

   public static AuditDiagnosticContext getAuditDiagnosticContext() {
      return DATA.get().auditContext;
   }

   public static void setAuditDiagnosticContext(AuditDiagnosticContext auditContext) {
      DATA.get().auditContext = auditContext;
   }

   /** @return a snapshot of this thread's content */
   public static Data getData() {
      return DATA.get().copy();
   }

   /** Replaces this thread's content by a snapshot taken with getData (null clears it). */
   public static void setData(Data data) {
      if (data == null) {
         clear();
      } else {
         DATA.set(data.copy());
      }
   }

   public static void clear() {
      DATA.remove();
   }
}
