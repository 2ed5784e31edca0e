/* Stand-in for the session library's persistent connection: connects and logs in through a connection
 * handler, pings the session at a fixed interval on a thread of its own (a ping waiting on a server
 * that does not answer holds back no other connection's), reconnects after a failed ping and tells
 * the registered monitors about connects and disconnects. */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentConnection {
   private final Logger log;
   private final VmomiPingConnectionHandler<? extends ConnectionContext> pingHandler;
   /** The monitors in the order they were added, which is the order they are told in. */
   private final Map<String, ConnectionMonitor> monitors = new LinkedHashMap<>();
   private volatile SoapStubAdapterFactory adapterFactory;
   private volatile boolean connected;
   private volatile boolean started;
   private int pingIntervalMillis;
   private ScheduledExecutorService pinger;

   public <C extends ConnectionContext> PersistentConnection(SoapStubAdapterFactory adapterFactory,
         ConnectionHandler<C> connectionHandler, Logger log) {
      this.adapterFactory = adapterFactory;
      this.pingHandler = new VmomiPingConnectionHandler<C>(connectionHandler);
      this.log = log != null ? log : LoggerFactory.getLogger(PersistentConnection.class);
   }

   public VmomiPingConnectionHandler<?> getPingConnectionHandler() {
      return pingHandler;
   }

   public SoapStubAdapterFactory getAdapterFactory() {
      return adapterFactory;
   }

   /**
    * Connects and logs in now, then pings every pingIntervalMillis.
    *
    * @param failOnError when true a failed first connect is thrown, otherwise it is logged; either
    *           way it is retried at the next ping until stop().
    */
   public synchronized void start(int pingIntervalMillis, boolean failOnError)
         throws InterruptedException, ExecutionException {
      if (started) {
         return;
      }
      this.pingIntervalMillis = pingIntervalMillis;
      // The connection keeps retrying in the background even when the first attempt fails; callers
      // that give up on it call stop().
      started = true;
      pinger = Executors.newSingleThreadScheduledExecutor(r -> {
         Thread t = new Thread(r, "jvsl-connection-ping");
         t.setDaemon(true);
         return t;
      });
      pinger.scheduleWithFixedDelay(this::pingOnce, pingIntervalMillis, pingIntervalMillis, TimeUnit.MILLISECONDS);
      try {
         connectNow();
      } catch (InterruptedException | ExecutionException | RuntimeException e) {
         if (failOnError) {
            throw e;
         }
         log.warn("Connection to {}:{} failed, will retry: {}", adapterFactory.getAddress(),
               adapterFactory.getPort(), e.toString());
      }
   }

   public synchronized void stop() throws InterruptedException, ExecutionException {
      started = false;
      if (pinger != null) {
         pinger.shutdown();
         pinger = null;
      }
      disconnectNow();
   }

   /** Points the connection at another endpoint; a started connection reconnects at once. */
   public synchronized void reset(SoapStubAdapterFactory newAdapterFactory)
         throws InterruptedException, ExecutionException {
      boolean wasStarted = started;
      stop();
      this.adapterFactory = newAdapterFactory;
      if (wasStarted) {
         start(pingIntervalMillis, true);
      }
   }

   /** Pings the session and reconnects when it is gone. @return whether connected afterwards */
   public synchronized boolean ensureConnected() throws Exception {
      if (connected) {
         try {
            pingHandler.ping();
            return true;
         } catch (Exception e) {
            log.info("Connection to {}:{} lost: {}", adapterFactory.getAddress(), adapterFactory.getPort(),
                  e.toString());
            disconnectNow();
         }
      }
      connectNow();
      return connected;
   }

   public boolean isConnected() {
      return connected;
   }

   public String addMonitor(ConnectionMonitor monitor) {
      String id = UUID.randomUUID().toString();
      synchronized (monitors) {
         monitors.put(id, monitor);
      }
      return id;
   }

   public ConnectionMonitor removeMonitor(String registrationID) {
      if (registrationID == null) {
         return null;
      }
      synchronized (monitors) {
         return monitors.remove(registrationID);
      }
   }

   private List<Map.Entry<String, ConnectionMonitor>> monitorsInOrder() {
      synchronized (monitors) {
         return new ArrayList<>(monitors.entrySet());
      }
   }

   private synchronized void pingOnce() {
      if (!started) {
         return;
      }
      try {
         ensureConnected();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (Exception e) {
         log.debug("Reconnect to {}:{} failed: {}", adapterFactory.getAddress(), adapterFactory.getPort(),
               e.toString());
      }
   }

   private void connectNow() throws InterruptedException, ExecutionException {
      pingHandler.connect(adapterFactory);
      connected = true;
      for (Map.Entry<String, ConnectionMonitor> e : monitorsInOrder()) {
         try {
            e.getValue().onConnect(e.getKey());
         } catch (RuntimeException ex) {
            log.warn("Connection monitor failed on connect", ex);
         }
      }
   }

   private void disconnectNow() {
      boolean wasConnected = connected;
      connected = false;
      pingHandler.disconnect();
      if (wasConnected) {
         for (Map.Entry<String, ConnectionMonitor> e : monitorsInOrder()) {
            try {
               e.getValue().onDisconnect(e.getKey());
            } catch (RuntimeException ex) {
               log.warn("Connection monitor failed on disconnect", ex);
            }
         }
      }
   }
}
