/* Stand-in for the remote-call runtime's managed object browser (MOB) step: a read-only HTML view
 * of the server's managed objects. The browser logs in with HTTP basic authentication through the
 * Authenticator (once per MOB session, kept by a cookie); the page of an object (?moid=..., the
 * service instance by default) lists its properties, read through the in-process client in that
 * session, and its methods. */
package com.vmware.vim.vmomi.server.mob.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.JsonCodec;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.LocalClient;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobProcessingStep {
   private static final Logger log = LoggerFactory.getLogger(MobProcessingStep.class);
   static final String MOB_COOKIE = "vmware_mob_session";
   private static final String AUTH_KEY = "mob-auth";

   private final ExecutorService executor;
   private final AdapterServer adapterServer;
   private final LocalClient localClient;
   private final SessionManagerImpl sessionManager;
   private final Authenticator authenticator;
   private final VmodlVersion version;
   private final VmodlContext context;
   private final ManagedObject serviceInstance;
   private final AsyncCompleteResponder responder;
   private final String prefix;

   public MobProcessingStep(ExecutorService executor, AdapterServer adapterServer, LocalClient localClient,
         SessionManagerImpl sessionManager, Authenticator authenticator, VmodlVersion version,
         VmodlContext context, ManagedObject serviceInstance, AsyncCompleteResponder responder, String prefix) {
      this.executor = executor;
      this.adapterServer = adapterServer;
      this.localClient = localClient;
      this.sessionManager = sessionManager;
      this.authenticator = authenticator;
      this.version = version;
      this.context = context;
      this.serviceInstance = serviceInstance;
      this.responder = responder;
      this.prefix = prefix;
   }

   /** Serves one browser request; the page is built on the executor. */
   public void process(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
      final CountDownLatch done = new CountDownLatch(1);
      final AtomicReference<Exception> error = new AtomicReference<>();
      executor.execute(() -> {
         try {
            serve(request, response);
         } catch (Exception e) {
            error.set(e);
         } finally {
            done.countDown();
         }
      });
      try {
         done.await();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IOException("Interrupted", e);
      }
      if (error.get() != null) {
         log.warn("MOB request failed", error.get());
         responder.respond(response, 500, page("Error", escape(String.valueOf(error.get().getMessage()))));
      }
   }

   private void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
      String sessionId = null;
      if (request.getCookies() != null) {
         for (Cookie c : request.getCookies()) {
            if (MOB_COOKIE.equals(c.getName())) {
               sessionId = c.getValue();
            }
         }
      }
      final Session session = sessionManager.getOrCreateSession(sessionId);
      Cookie cookie = new Cookie(MOB_COOKIE, session.getId());
      cookie.setPath(prefix);
      cookie.setHttpOnly(true);
      response.addCookie(cookie);
      if (session.getSessionObject(AUTH_KEY) == null && !login(request, session)) {
         response.setHeader("WWW-Authenticate", "Basic realm=\"MOB\"");
         responder.respond(response, 401, page("Login required", "Log in to browse managed objects."));
         return;
      }
      String moid = request.getParameter("moid");
      ManagedObject mo = moid == null ? serviceInstance : adapterServer.lookupManagedObject(moid);
      if (mo == null) {
         responder.respond(response, 404, page("Not found", "No managed object " + escape(moid)));
         return;
      }
      responder.respond(response, 200, describe(mo, session));
   }

   private boolean login(HttpServletRequest request, final Session session) {
      String header = request.getHeader("Authorization");
      if (header == null || !header.startsWith("Basic ")) {
         return false;
      }
      String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      if (colon < 0) {
         return false;
      }
      final AtomicReference<SessionAuthData> result = new AtomicReference<>();
      authenticator.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1), new Authenticator.Future() {
         @Override
         public Session getSession() {
            return session;
         }

         @Override
         public void setSessionAuthData(SessionAuthData data) {
            result.set(data);
         }
      });
      if (result.get() == null) {
         return false;
      }
      session.putSessionObject(AUTH_KEY, result.get());
      return true;
   }

   private String describe(ManagedObject mo, Session session) {
      ManagedObjectReference ref = mo._getRef();
      StringBuilder body = new StringBuilder();
      body.append("<p>").append(escape(ref.getType())).append(" <b>").append(escape(ref.getValue())).append("</b></p>");
      for (Class<?> iface : mo.getClass().getInterfaces()) {
         VmodlType t = context.getVmodlTypeMap().getVmodlType(iface);
         if (!(t instanceof ManagedObjectType)) {
            continue;
         }
         ManagedObjectType type = (ManagedObjectType) t;
         body.append("<h3>").append(escape(type.getWsdlName())).append("</h3><table border=1>");
         @SuppressWarnings("unchecked")
         Object stub = localClient.createStub((Class<ManagedObject>) iface, ref, version, session);
         for (ManagedProperty p : type.getManagedProperties()) {
            String value;
            try {
               Method getter = p.getAccessor().getSyncMethod();
               value = getter == null ? "(async only)"
                     : JsonCodec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(getter.invoke(stub));
            } catch (Exception e) {
               Throwable cause = e.getCause() != null ? e.getCause() : e;
               value = "(" + cause.getClass().getSimpleName() + ": " + cause.getMessage() + ")";
            }
            body.append("<tr><td>").append(escape(p.getName())).append("</td><td><pre>")
                  .append(escape(value)).append("</pre></td></tr>");
         }
         body.append("</table><p>Methods:");
         for (ManagedMethod m : type.getMethods()) {
            body.append(' ').append(escape(m.getWsdlName()));
         }
         body.append("</p>");
      }
      return page("Managed object " + ref.getValue(), body.toString());
   }

   private static String page(String title, String body) {
      return "<html><head><title>" + escape(title) + "</title></head><body><h2>" + escape(title) + "</h2>"
            + body + "</body></html>";
   }

   static String escape(String s) {
      if (s == null) {
         return "";
      }
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
}
