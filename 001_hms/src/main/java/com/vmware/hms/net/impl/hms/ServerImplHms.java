/*
 * Represents one remote HMS server through an always-present administrative view plus per-user
 * views that are created on demand. start registers a connect monitor on the admin view and then
 * starts it. On each connect, the site name and UUID are read from the service instance content,
 * and stop clears them again, so both are null before the first connect and after stop.
 * getUserView chooses the view for the calling thread's session: system sessions share the admin
 * view, and other sessions get a cached view or a new one logged in with their remote session for
 * this server's UUID. Replication capabilities are fetched through a peer stub on the admin view
 * and converted to local form.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.security.authentication.HmsUserSession;
import com.vmware.hms.security.authentication.HmsUserSessionLookup;
import com.vmware.hms.security.authentication.RemoteUserSession;
import com.vmware.hms.security.authentication.SsoRemoteUserSession;
import com.vmware.hms.util.IdGenerator;
import com.vmware.jvsl.security.authentication.ServerViewRegistry;
import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.sessions.net.VcSessionProvider;
import com.vmware.jvsl.sessions.net.impl.AbstractServer;
import com.vmware.jvsl.sessions.net.impl.ConnectionHandler;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/**
 * A server class that references an HMS server.
 */

public class ServerImplHms extends AbstractServer<HmsServerView> implements
      HmsServer {
   /**
    * Caches user views by session key and server, so getUserView builds at most one view per
    * session and server.
    */
   private final ServerViewRegistry viewRegistry;

   //we will use it to find the HmsUserSession and respectively the user credentials
   private final HmsUserSessionLookup sessionLookup;

   /**
    * Serves system sessions and server-wide calls. The constructor picks its login handler.
    */
   private final HmsServerView adminView;

   /**
    * name and uuid are written by onConnect and reset to null by stop.
    */
   private volatile String name;
   private volatile UUID uuid;
   /**
    * Holds the admin monitor's registration id. It stops a repeated start from adding a second
    * monitor and lets stop remove the monitor.
    */
   private String monitorId;
   /**
    * Guards the find-then-create sequence in getUserView, so two threads with the same session
    * cannot both build and register a view.
    */
   private final Object userViewMonitor = new Object();

   /** UUID of the HMS on which this server instance resides (locally installed) */
   private final String localHmsUuid;

   /**
    * Converts the virtual machine replication capabilities retrieved from the peer HMS to local ones
    */
   private final VmodlCapabilitiesAdapter replicationCapabilitiesConverter;

   public ServerImplHms(boolean isInitial,
         ServerViewRegistry viewRegistry,
         HmsUserSessionLookup sessionLookup,
         Logger log, HmsSoapStubAdapterFactory adapterFactory,
         VcSessionProvider vcSession,
         LoginHandler loginHandler,
         String localHmsUuid,
         HmsSoapStubAdapterFactory adminAdapterFactory,
         VmodlCapabilitiesAdapter replicationCapabilitiesConverter) {
      super(adapterFactory, log);

      this.localHmsUuid = localHmsUuid;
      this.replicationCapabilitiesConverter = replicationCapabilitiesConverter;

      // Only viewRegistry is checked for null; every other argument is stored as given.
      ArgumentChecker ac = new ArgumentChecker();
      ac.addCheckNotNull(viewRegistry, "viewRegistry");
      ac.checkLogErrorAndThrow(log);

      this.viewRegistry = viewRegistry;
      this.sessionLookup = sessionLookup;

      ConnectionHandlerImpl connectionHandler = null;
      if (loginHandler == null) {
         // no login handler given: log in as the site, or with the vc session if there is one
         if (vcSession == null) {
            loginHandler = new SiteLoginHandler(localHmsUuid, log);
         } else {
            loginHandler = new UserLoginHandler(vcSession, log);
         }
      } else if (loginHandler instanceof AnonymousLoginHandler) {
         connectionHandler = new AnonymousConnectionHandler(loginHandler);
      }
      // connectionHandler is still null here in every case except the anonymous one, so a given
      // non-anonymous handler, or one chosen above, ends up in ConnectionHandlerImpl.
      if (connectionHandler == null) {
         connectionHandler = new ConnectionHandlerImpl(loginHandler);
      }

      // The admin view uses adminAdapterFactory, while user views built in getUserView use the
      // adapterFactory passed to the superclass.
      this.adminView = new ServerViewImpl(adminAdapterFactory,
            connectionHandler, log);
   }

   public String getName() {
      return name;
   }

   public UUID getUuid() {
      return uuid;
   }

   public HmsServerView getAdminView() {
      return adminView;
   }

   /**
    * Synchronized with stop, so monitorId and the view's running state change together. The
    * monitor is added before the view starts, so it is in place for the first connection.
    */
   public synchronized void start() throws InterruptedException,
         ExecutionException {
      log.info(String.format("Starting the administrative connection to HMS server %1$s:%2$s ...",
            getAddress(), getPort()));
      if (monitorId == null) {
         monitorId = adminView.addMonitor(new ConnectionMonitor() {

            public void onConnect(String s) {
               ServerImplHms.this.onConnect();
            }

            // A disconnect leaves name and uuid at their last values; only stop clears them.
            public void onDisconnect(String s) {
            }

            public void onCertificateChange(String s) {
            }
         });
      }

      adminView.start();
   }

   /**
    * Runs on every connect and overwrites name and uuid each time. UUID.fromString throws
    * IllegalArgumentException if siteUuid is not a valid UUID string.
    */
   private void onConnect() {
      log.info(String.format("Administrative connection to HMS server %1$s:%2$s established.",
            getAddress(), getPort()));
      HmsConnectionContext hmsContext = adminView.getConnectionContext();
      ServiceInstanceContent sic = hmsContext.getSic();
      name = sic.siteName;
      uuid = UUID.fromString(sic.siteUuid);
      log.info(String.format("Retrieved name and uuid of HMS server %1$s:%2$s are '%3$s' and '%4$s'",
            getAddress(), getPort(), name, uuid));
   }

   public synchronized void stop() throws InterruptedException,
         ExecutionException {
      log.info(String.format("Stopping the administrative connection to HMS server %1$s:%2$s ...",
            getAddress(), getPort()));
      adminView.stop();
      log.info(String.format("Administrative connection to HMS server %1$s:%2$s with name '%3$s' and uuid '%4$s' is stopped.",
            getAddress(), getPort(), name, uuid));
      // The monitor is removed after the view has stopped. Resetting monitorId to null lets a
      // later start register a fresh monitor.
      if (monitorId != null) {
         adminView.removeMonitor(monitorId);
         monitorId = null;
      }
      name = null;
      uuid = null;
   }

   /**
    * Returns the view for the session stored in this thread's ThreadLocalStorage, creating,
    * starting and caching a user view when none is registered yet.
    */
   public HmsServerView getUserView() {
      UserSession userSession = ThreadLocalStorage.getSession();
      // With no session on this thread, a NotAuthenticated fault carrying this server's UUID is
      // logged and thrown.
      if (userSession == null) {
         final String message = "Ticket not found in the thread local storage.";
         final NotAuthenticated fault = new NotAuthenticated();
         fault.setServerUuid(getUuid().toString());
         fault.setMessage(message);
         Exceptions.logAsErrorAndThrow(log, message, fault);
      }

      // System sessions always reuse the admin view and never open per-user connections.
      if (userSession instanceof SystemSession) {
         return adminView;
      } else {
         ServerView<?> cachedView = null;
         HmsServer server = this;
         synchronized (userViewMonitor) {
            cachedView = this.viewRegistry.findView(userSession.getKey(), server);
            if (cachedView != null) {
               return (HmsServerView) cachedView;
            } else {
               HmsServerView userView = null;
               final UUID serverUuid = this.getUuid();
               if (serverUuid == null) {
                  String message = "HMS server " + this.getAddress() + ":" + this.getPort() + " is not connected";
                  NotAuthenticated fault = new NotAuthenticated();
                  fault.setMessage(message);
                  Exceptions.logAsErrorAndThrow(log, message, fault);
                  throw fault;
               }
               final String uuid = serverUuid.toString();
               // The HMS user session holds remote sessions keyed by peer UUID string. With no
               // entry for this server, the caller gets NotAuthenticated and no view is built.
               final HmsUserSession hmsUserSession = sessionLookup.findHmsUserSession(userSession.getKey());
               final RemoteUserSession remoteSession = hmsUserSession.getRemoteSessionsMap().get(uuid);
               if (remoteSession == null) {
                  String message = "You must be logged in to the remote server with UUID " + uuid;
                  NotAuthenticated fault = new NotAuthenticated();
                  fault.setServerUuid(uuid);
                  fault.setMessage(message);
                  Exceptions.logAsErrorAndThrow(log, message, fault);
                  throw fault;
               }
               final String sessionId = userSession.getKey();

               log.debug("Creating user view " +
                     "for HMS server " + this.getAddress() + ":" + this.getPort() +
                     "(uuid:" + StringUtil.obfuscate(uuid) + ") on behalf of user logged in " +
                     "with HMS sessionID:" + StringUtil.obfuscate(sessionId));

               LoginHandler userLoginHandler;
               // SSO remote sessions log in with their delegated token. All others reuse the
               // remote session's VC session id, user name and locale through an inline
               // VcSessionProvider whose cookie is null.
               if (remoteSession instanceof SsoRemoteUserSession) {
                  userLoginHandler = new PeerLoginByTokenHandler(((SsoRemoteUserSession)remoteSession).delegatedToken, remoteSession.locale);
               } else {
                  userLoginHandler = new UserLoginHandler(new VcSessionProvider() {
                     public String getSessionCookie() {
                        return null;
                     }
                     @Override
                     public String getLocaleId() {
                        return remoteSession.locale;
                     }

                     @Override
                     public String getSessionId() {
                        return remoteSession.vcSessionId;
                     }

                     @Override
                     public String getUsername() {
                        return remoteSession.user;
                     }
                  }, log);
               }

               ConnectionHandler<HmsConnectionContext> userConnectionHandler =
                     new ConnectionHandlerImpl(userLoginHandler);

               userView = new ServerViewImpl(this.adapterFactory, userConnectionHandler, log);

               // If start fails, the partly built view is stopped and the failure is rethrown
               // inside ExceptionAdapter. Nothing is registered, so the next call for this session
               // tries again.
               boolean started = false;
               Exception exception = null;

               try {
                  userView.start();
                  started = true;
               } catch (InterruptedException e) {
                  exception = e;
               } catch (ExecutionException e) {
                  exception = e;
               }
               if (!started) {
                  try {
                     userView.stop();
                  } catch (Exception e) {
                     log.warn("Attempt to cleanup partially initialized userView was unsuccessful", e);
                  }
                  String vcAddress = this.getAddress() + ":" + this.getPort();
                  log.error("Could not start user connection to VC " + vcAddress
                        + " on behalf of user " + userSession.getUserName(), exception);
                  throw new ExceptionAdapter(exception);
               } else {
                  // Registration happens while userViewMonitor is still held, so a concurrent
                  // caller with the same session key finds this view instead of building another.
                  this.viewRegistry.registerView(userSession.getKey(), server, userView);
                  return userView;
               }
            }
         }

      }
   }

   public void setX509Certificate(X509Certificate[] certchain) {
   }

   public X509Certificate[] getX509Certificate() {
      return null;
   }

   /**
    * Monitors attach to the admin view only, so they report its connects and disconnects, not
    * those of user views.
    */
   @Override
   public String addMonitor(ConnectionMonitor monitor) {
      return adminView.addMonitor(monitor);
   }

   @Override
   public ConnectionMonitor removeMonitor(String registrationID) {
      return adminView.removeMonitor(registrationID);
   }

   /**
    * Each call builds a new stub on the admin view. The object id is the HMS_SERVER prefix
    * followed by localHmsUuid, the local HMS's UUID, not this server's uuid.
    */
   private com.vmware.vim.binding.hms.remote.HmsServer getRemotePeer() {
      String remotePeerId = IdGenerator.ManagedObjectIdType.HMS_SERVER.getPrefix() + localHmsUuid;
      ManagedObjectReference remotePeerRef =
            new MoRef(com.vmware.vim.binding.hms.remote.HmsServer.class, remotePeerId);
      com.vmware.vim.binding.hms.remote.HmsServer remotePeer =
            (com.vmware.vim.binding.hms.remote.HmsServer) adminView.createStub(
                  com.vmware.vim.binding.hms.remote.HmsServer.class, remotePeerRef);
      return remotePeer;
   }

   /** replication code **/

   @Override
   public CompletableFuture<Map<ManagedObjectReference, VmReplicationCapabilitiesOrFault>> getVmReplicationCapabilities(
         ManagedObjectReference[] vms) {
      // The remote call completes this future later; thenApply then maps the raw result to local
      // capabilities per VM.
      VlsiCompletableFuture<ReplicationCapabilitiesKeyedValue[]> future = new VlsiCompletableFuture<>();
      try {
         getRemotePeer().getVmReplicationCapabilities(vms, future);
         return future.thenApply(vmodlCaps -> {
            // A null or empty answer yields Collections.emptyMap, which cannot be modified.
            if (vmodlCaps == null || vmodlCaps.length == 0 ) {
               return Collections.emptyMap();
            }
            Map<ManagedObjectReference, VmReplicationCapabilitiesOrFault> map = new HashMap<>();
            for(ReplicationCapabilitiesKeyedValue vmodlCap :vmodlCaps) {
               VmReplicationCapabilitiesOrFault value;
               // Each entry carries either a fault or capabilities. A server fault is passed
               // through, and a conversion failure becomes the fault for that VM alone, so one bad
               // entry does not fail the whole map.
               if (vmodlCap.getFault() == null) {
                  try {
                     ReplicationCapabilities cap = replicationCapabilitiesConverter.adaptForeignCapabilities(vmodlCap.getValue());
                     value = new VmReplicationCapabilitiesOrFault(null, cap);
                  } catch (Exception e) {
                     log.warn("failed to convert vmodl capabilities {} (will ignore them)",
                           vmodlCap.getValue(),
                           e);
                     value = new VmReplicationCapabilitiesOrFault(e, null);
                  }
               } else {
                  value = new VmReplicationCapabilitiesOrFault(vmodlCap.getFault(), null);
               }
               // If a key repeats in the answer, the later entry replaces the earlier one.
               map.put(vmodlCap.getKey(), value);
            }

            return map;
         });
      } catch (Throwable t) {
         // Errors while building the stub or issuing the call are returned as a failed future, so
         // callers see every failure through the future.
         return CompletableFuture.failedFuture(t);
      }
   }

   public String toString() {
      StringBuilder objString = new StringBuilder(360);
      objString.append(this.getClass().getName());
      objString.append(", address = ");
      objString.append(this.getAddress());
      objString.append(":");
      objString.append(this.getPort());
      objString.append(", uuid = ");
      // Prints null until the first connect and again after stop.
      objString.append(this.uuid);
      return objString.toString();
   }
}
