/* Stand-in for the session library's base of a view whose server has a property collector: holds the
 * persistent connection, and a property collector manager that keeps its subscriptions while the
 * connection is not made (before the first, or lost) and makes their filters again once it is. */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPropertyCollectibleView implements PropertyCollectibleView {

   /** Watches the connection: the property collector manager waits while it is lost. */
   protected final class PcmConnectionMonitor implements ConnectionMonitor {
      private String registrationId;

      public synchronized void start() {
         if (registrationId == null) {
            registrationId = connection.addMonitor(this);
         }
      }

      public synchronized void stop() {
         if (registrationId != null) {
            connection.removeMonitor(registrationId);
            registrationId = null;
         }
         closePcm();
      }

      @Override
      public void onConnect(String id) {
         synchronized (AbstractPropertyCollectibleView.this) {
            if (pcm != null) {
               pcm.reconnected();
            }
         }
      }

      @Override
      public void onDisconnect(String id) {
         synchronized (AbstractPropertyCollectibleView.this) {
            if (pcm != null) {
               pcm.awaitConnection();
            }
         }
      }

      @Override
      public void onCertificateChange(String id) {
      }
   }

   protected final PersistentConnection connection;
   protected final PcmConnectionMonitor connectionMonitor;
   private final ScheduledExecutorService pcmPollerExecutor;
   private final Executor pcmUpdateHandlerExecutor;
   private final String monitorName;
   private final Logger log;
   private PropertyCollectorManager pcm;

   protected AbstractPropertyCollectibleView(PersistentConnection connection,
         ScheduledExecutorService pcmPollerExecutor, Executor pcmUpdateHandlerExecutor, String monitorName) {
      this.connection = connection;
      this.pcmPollerExecutor = pcmPollerExecutor;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
      this.monitorName = monitorName;
      this.log = LoggerFactory.getLogger(monitorName != null ? monitorName : getClass().getName());
      this.connectionMonitor = new PcmConnectionMonitor();
   }

   /** The managed object id of the server's property collector. */
   protected abstract String getPropertyCollectorMoid();

   @Override
   public synchronized PropertyCollectorManager getPropertyCollectorManager() {
      if (pcm == null) {
         // subclasses are server views; each call goes through the stub of the current connection,
         // and one that fails while the connection is lost (its client closed, or none yet made
         // again) fails with that loss
         PropertyCollector pc = (PropertyCollector) Proxy.newProxyInstance(getClass().getClassLoader(),
               new Class<?>[] { PropertyCollector.class }, (proxy, method, args) -> {
                  try {
                     return method.invoke(((ServerView<?>) this).createStub(PropertyCollector.class,
                           new MoRef(PropertyCollector.class, getPropertyCollectorMoid())), args);
                  } catch (InvocationTargetException | RuntimeException e) {
                     Throwable failure = e instanceof InvocationTargetException ? e.getCause() : e;
                     if (!connection.isConnected() && !(failure instanceof ConnectionException)) {
                        throw new ConnectionException("Connection lost: " + failure, failure);
                     }
                     throw failure;
                  }
               });
         pcm = new PropertyCollectorManager(pc, pcmPollerExecutor, pcmUpdateHandlerExecutor, monitorName);
         if (!connection.isConnected()) {
            pcm.awaitConnection();
         }
         log.debug("Property collector manager {} created", monitorName);
      }
      return pcm;
   }

   private synchronized void closePcm() {
      if (pcm != null) {
         pcm.shutdown();
         pcm = null;
      }
   }
}
