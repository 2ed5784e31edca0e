/* Stand-in for the remote-call runtime's dispatcher: picks the body handler for the API version a
 * request names (by namespace and version id, else the default handler), attaches the caller's
 * session (new on the first call) and builds the activation. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.BodyHandler;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class DispatcherImpl {
   private final SessionManagerImpl sessionManager;
   private List<BodyHandler> namespaceHandlers = new ArrayList<>();
   private List<BodyHandler> defaultVersionUriHandlers = new ArrayList<>();
   private List<BodyHandler> versionUriHandlers = new ArrayList<>();

   public DispatcherImpl(SessionManagerImpl sessionManager) {
      this.sessionManager = sessionManager;
   }

   /** A dispatcher with one handler for every call, on the given adapter server. */
   public DispatcherImpl(SessionManagerImpl sessionManager, AdapterServer adapterServer) {
      this(sessionManager);
      this.defaultVersionUriHandlers = new ArrayList<>();
      this.defaultVersionUriHandlers.add(new BodyHandlerImpl(null, adapterServer, adapterServer.getVmodlContext()));
   }

   public void setNamespaceHandlers(List<BodyHandler> handlers) {
      this.namespaceHandlers = handlers;
   }

   public void setDefaultVersionUriHandlers(List<BodyHandler> handlers) {
      this.defaultVersionUriHandlers = handlers;
   }

   public void setVersionUriHandlers(List<BodyHandler> handlers) {
      this.versionUriHandlers = handlers;
   }

   public BodyHandler selectHandler(Request request) {
      String ns = request.getNamespace();
      String id = request.getVersionId();
      if (ns != null) {
         for (BodyHandler h : versionUriHandlers) {
            if (h.getVersion() != null && ns.equals(h.getVersion().getNamespace())
                  && h.getVersion().getVersionId().equals(id)) {
               return h;
            }
         }
         for (BodyHandler h : namespaceHandlers) {
            if (h.getVersion() != null && ns.equals(h.getVersion().getNamespace())) {
               return h;
            }
         }
      }
      if (!defaultVersionUriHandlers.isEmpty()) {
         return defaultVersionUriHandlers.get(0);
      }
      if (!namespaceHandlers.isEmpty()) {
         return namespaceHandlers.get(0);
      }
      return versionUriHandlers.isEmpty() ? null : versionUriHandlers.get(0);
   }

   public Session getSession(Request request) {
      Session session = sessionManager.getOrCreateSession(request.getSessionId());
      request.setSessionId(session.getId());
      return session;
   }

   public Activation dispatch(Request request) throws Exception {
      BodyHandler handler = selectHandler(request);
      if (handler == null) {
         throw new IllegalStateException("No body handler configured");
      }
      return handler.createActivation(request, getSession(request));
   }
}
