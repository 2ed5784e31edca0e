/*
 * Wraps another ConnectionInfoProvider with a cache of the last check result for each remote site
 * and each site/HbrServer pair, so callers get an answer without a remote call each time. The two
 * public check methods create an entry on first use, refresh its access time and rethrow its
 * stored error. A background task started by init re-runs the delegate every 30 seconds for live
 * entries and drops entries not accessed within a minute. Each map is guarded by synchronizing on
 * the map itself, and the delegate calls made by the task run outside those locks.
 */
package com.vmware.hms.replication.sync;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionInfoProviderCached implements ConnectionInfoProvider {

   protected final static Logger log = LoggerFactory
            .getLogger(ConnectionInfoProviderCached.class);

   /**
    * Keyed by remote site UUID; an entry is added on the first check and removed on expiry or by
    * clearCachedConnections.
    */
   private final Map<UUID, RemoteHmsToThisSiteConnectionInfo> remoteToThisHmsConnections =
            new HashMap<UUID, RemoteHmsToThisSiteConnectionInfo>();

   /**
    * Keyed by the string from getRemoteHbrServerId, that is the site UUID, a colon, then the
    * HbrServer UUID.
    */
   private final Map<String, RemoteHmsToHbrServerConnection> remoteHmsToHbrServerConnections =
            new HashMap<String, RemoteHmsToHbrServerConnection>();

   /**
    * Delegate that runs the real, uncached checks; the cache entries call it to refresh their
    * stored error.
    */
   @Resource(name = "remoteSiteConnectionInfo")
   private ConnectionInfoProvider connectionInfoProvider;

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService executor;

   @Override
   public void checkRemoteToThisSiteConnection(UUID remoteSite) throws Exception {
      RemoteHmsToThisSiteConnectionInfo connInfo = null;

      synchronized (remoteToThisHmsConnections) {
         connInfo = remoteToThisHmsConnections.get(remoteSite);

         // A new entry starts with no error and is not checked here, so the first call for a site
         // returns normally until the scheduled task has run a check on it.
         if (connInfo == null) {
            log.trace("Start checking remote to this site connectivity. " +
                     "Remote site: " + remoteSite);
            connInfo = new RemoteHmsToThisSiteConnectionInfo(remoteSite);
            remoteToThisHmsConnections.put(remoteSite, connInfo);
         }
      }
      checkConnection(connInfo);
   }

   @Override
   public void checkRemoteSiteToHbrServerConnection(UUID remoteSite, UUID hbrServer)
            throws Exception {
      String remoteHbrServerId = getRemoteHbrServerId(remoteSite, hbrServer);
      RemoteHmsToHbrServerConnection connInfo = null;

      synchronized (remoteHmsToHbrServerConnections) {
         connInfo = remoteHmsToHbrServerConnections.get(remoteHbrServerId);

         if (connInfo == null) {
            log.trace("Start checking remote HbrServer connectivity. " +
                     "Remote site: " + remoteSite + ", remote HbrServer: " + hbrServer);
            connInfo = new RemoteHmsToHbrServerConnection(remoteSite, hbrServer);
            remoteHmsToHbrServerConnections.put(remoteHbrServerId, connInfo);
            // Unlike the site entry, a new pair is checked at once while the map lock is held, so
            // the first call already reflects the delegate's result.
            connInfo.checkConnection();
         }
      }
      checkConnection(connInfo);
   }

   /**
    * Touching keeps the entry alive for the task, and the exception stored by the last check is
    * rethrown as is, so callers see the delegate's own exception type.
    */
   private void checkConnection(ConnectionInfo connInfo) throws Exception {
      connInfo.touch();
      Exception error = connInfo.getError();
      if (error != null) {
         throw error;
      }
  }

   private abstract class ConnectionInfo {

      /**
       * Entries not touched for this many minutes are dropped by the scheduled task.
       */
      private static final int CACHE_ENTRY_LIFETIME = 1; // in minutes

      protected Calendar lastAccessTime;
      protected UUID siteUuid;
      protected Exception error;

      ConnectionInfo(UUID siteUuid) {
         this.siteUuid = siteUuid;
         lastAccessTime = Calendar.getInstance();
      }

      public void touch() {
         lastAccessTime = Calendar.getInstance();
      }

      /**
       * Expired when now is past lastAccessTime plus CACHE_ENTRY_LIFETIME minutes; cloning leaves
       * lastAccessTime unchanged. E.g. an entry touched at t is expired for a run at t+61s but not
       * at t+59s.
       */
      public boolean expired() {
         Calendar expirationTime = (Calendar) lastAccessTime.clone();
         expirationTime.add(Calendar.MINUTE, CACHE_ENTRY_LIFETIME);
         Calendar now = Calendar.getInstance();
         return now.after(expirationTime);
      }

      public abstract void checkConnection();

      public Exception getError() {
         return error;
      }
   }

   private class RemoteHmsToThisSiteConnectionInfo extends ConnectionInfo {

      RemoteHmsToThisSiteConnectionInfo(UUID siteUuid) {
         super(siteUuid);
      }

      /**
       * Stores the result instead of throwing: null on success, the caught exception on failure,
       * for the outer checkConnection to rethrow.
       */
      @Override
      public void checkConnection() {
         try {
            connectionInfoProvider.checkRemoteToThisSiteConnection(siteUuid);
            this.error = null;
         } catch (Exception e) {
            log.error(
                     "Failed to check connectivity from remote to this site. " +
                              "Remote site: " + siteUuid, e);
            this.error = e;
         }
      }
   }

   private class RemoteHmsToHbrServerConnection extends ConnectionInfo {

      protected UUID hbrServerUuid;

      RemoteHmsToHbrServerConnection(UUID siteUuid, UUID hbrServerUuid) {
         super(siteUuid);
         this.hbrServerUuid = hbrServerUuid;
      }

      @Override
      public void checkConnection() {
         try {
            connectionInfoProvider.checkRemoteSiteToHbrServerConnection(siteUuid, hbrServerUuid);
            this.error = null;
         } catch (Exception e) {
            log.error(
                     "Failed to check HbrServer connectivity on remote site. " +
                            "Remote site: " + siteUuid + ", HbrServer: " + hbrServerUuid, e);
            this.error = e;
         }
      }
   }

   public void init() throws Exception {

      // Runs immediately and then every 30 seconds; nothing refreshes or expires entries until
      // init schedules this task.
      executor.scheduleAtFixedRate(new Runnable() {
         @Override
         public void run() {

            log.trace("Checking connectivity to the remote sites...");
            // Live entries are gathered under each map lock and checked only after both locks are
            // released, so slow delegate calls do not block callers using the maps.
            List<ConnectionInfo> connectionsToCheck = new LinkedList<ConnectionInfo>();
            synchronized (remoteToThisHmsConnections) {
               List<UUID> remoteSitesToRemove = new LinkedList<UUID>();

               Iterator<RemoteHmsToThisSiteConnectionInfo> iter =
                        remoteToThisHmsConnections.values().iterator();

               while (iter.hasNext()) {
                  ConnectionInfo connInfo = iter.next();
                  if (connInfo.expired()) {
                     remoteSitesToRemove.add(connInfo.siteUuid);
                  } else {
                     connectionsToCheck.add(connInfo);
                  }
               }

               // Removal waits until iteration ends so the map is not changed while its values
               // iterator is in use.
               for (UUID remoteSite : remoteSitesToRemove) {
                  log.trace("Stop checking remote to this site connectivity. " +
                           "Remote site: " + remoteSite);
                  remoteToThisHmsConnections.remove(remoteSite);
               }
            }

            synchronized (remoteHmsToHbrServerConnections) {
               List<RemoteHmsToHbrServerConnection> remoteHbrServersToRemove =
                        new LinkedList<RemoteHmsToHbrServerConnection>();
               Iterator<RemoteHmsToHbrServerConnection> iter =
                        remoteHmsToHbrServerConnections.values().iterator();

               while (iter.hasNext()) {
                  RemoteHmsToHbrServerConnection connInfo = iter.next();
                  if (connInfo.expired()) {
                     remoteHbrServersToRemove.add(connInfo);
                  } else {
                     connectionsToCheck.add(connInfo);
                  }
               }

               for (RemoteHmsToHbrServerConnection connInfo : remoteHbrServersToRemove) {
                  log.trace("Stop checking remote HbrServer connectivity. " +
                           "Remote site: " + connInfo.siteUuid +
                           ", Remote HbrServer: " + connInfo.hbrServerUuid);
                  // The key is rebuilt from the entry's UUIDs because the values do not hold their
                  // key.
                  remoteHmsToHbrServerConnections.remove(
                           getRemoteHbrServerId(connInfo.siteUuid, connInfo.hbrServerUuid));
               }
            }

            // An entry removed by clearCachedConnections after it was gathered is still checked in
            // this pass, but its result is no longer reachable through the maps.
            for (ConnectionInfo connInfo : connectionsToCheck) {
               connInfo.checkConnection();
            }
         }
      }, 0, 30, TimeUnit.SECONDS);
   }

   private String getRemoteHbrServerId(UUID remoteSiteUuid, UUID hbrServerUuid) {
      return remoteSiteUuid.toString() + ":" + hbrServerUuid.toString();
   }

   /**
    * Prefix match on the site UUID string, which begins every key built by getRemoteHbrServerId.
    */
   private boolean isRemoteHbrServerId(UUID remoteSiteUuid, String hbrServerId) {
      return hbrServerId.startsWith(remoteSiteUuid.toString());
   }

   /**
    * Drops all cached results for one site so the next check starts fresh entries; the iterator's
    * remove is used because the map changes while its keys are walked.
    */
   public void clearCachedConnections(UUID remoteSiteUuid) {
      synchronized(remoteToThisHmsConnections) {
         remoteToThisHmsConnections.remove(remoteSiteUuid);
      }

      synchronized(remoteHmsToHbrServerConnections) {
         Iterator<String> it = remoteHmsToHbrServerConnections.keySet().iterator();
         while (it.hasNext()) {
            String remoteHbrServerId = it.next();
            if (isRemoteHbrServerId(remoteSiteUuid, remoteHbrServerId)) {
               it.remove();
            }
         }
      }
   }
}
