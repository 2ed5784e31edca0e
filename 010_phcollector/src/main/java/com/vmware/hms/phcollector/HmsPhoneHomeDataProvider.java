/*
 * Declares what the phone-home collector needs from its host. This covers SSO credentials (key
 * store, SAML token, private key), identity and build data for HMS and VC, and inventory handles.
 * It also covers VM, datastore and network lookups, with small immutable holder classes for the
 * richer results. The collector reads getHmsUuid at start and isOfficialBuild when choosing an
 * environment, and HmsCeipConfigProviderImpl calls the credential methods. A Snapshot is built
 * from the whole provider on each run.
 */
package com.vmware.hms.phcollector;

import com.vmware.hms.phcollector.model.HmsServerDbType;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

public interface HmsPhoneHomeDataProvider {
   KeyStore getKeyStore();
   /**
    * Fetched again for every request context by HmsCeipConfigProviderImpl, not cached there.
    */
   SamlToken getToken();
   String getKeystoreAlias();
   char[] getKeystorePassword();
   /**
    * HmsCeipConfigProviderImpl wraps these checked exceptions in RuntimeException.
    */
   PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

   /**
    * Becomes the collector instance id that marks every upload from this server.
    */
   String getHmsUuid();
   HmsServerDbType getHmsDbType();
   String getHmsBuildNumber();
   String getHmsVersion();
   /**
    * Consulted only when the requested environment name is not a valid enum constant.
    */
   boolean isOfficialBuild();
   
   String getVcUuid();
   String getVcVersion();
   String getVcBuildNumber();

   HmsServer[] getAllPeerVcSites();
   HbrServerInfo[] getAllHbrServers();
   ReplicationManager getReplicationManager();
   ReplicaManager getReplicaManager();
   
   String getDatastoreType(ManagedObjectReference datastoreMor);
   
   VirtualMachineInfo getVirtualMachineInfo(ManagedObjectReference vmMor);

   NetworkTrafficIsolationInfo getVrNetworkTrafficIsolationInfo();

   /**
    * A value holder: all fields are public final and set once by the constructor.
    */
   public static class HbrServerInfo {
      public final HbrServer server;
      public final HbrServer.ExtendedInfo info;
      public final String vmodlVersion;
      public final int buildNumber;
      public final String version;
      public HbrServerInfo(
         HbrServer server,
         HbrServer.ExtendedInfo info,
         String vmodlVersion,
         int buildNumber,
         String version) {
         this.server = server;
         this.info = info;
         this.vmodlVersion = vmodlVersion;
         this.buildNumber = buildNumber;
         this.version = version;
      }
   }
   
   public static class VirtualMachineInfo {
      public final String instanceUuid;
      public final String uuid;
      public final String datastoreType;
      /**
       * The array is stored as passed, so later changes to its elements by the caller are visible
       * through this holder.
       */
      public final DiskInfo[] diskInfo;
      public VirtualMachineInfo(
         String instanceUuid,
         String uuid,
         String datastoreType,
         DiskInfo[] diskInfo
         ) {
         this.instanceUuid = instanceUuid;
         this.uuid = uuid;
         this.datastoreType = datastoreType;
         this.diskInfo = diskInfo;
      }
      
      public static class DiskInfo {
         public final int key;
         public final String uuid;
         public final long capacityInBytes;
         public DiskInfo(
            int  key,
            String uuid,
            long capacityInBytes
            ) {
            this.uuid = uuid;
            this.capacityInBytes = capacityInBytes;
            this.key = key;
         }
      }
   }
   
   public static class NetworkTrafficIsolationInfo {
      /**
       * Boxed Integer fields, so each count may be null, which an int could not hold.
       */
      public final Integer esxVirtualNics;
      public final Integer esxVirtualNicsForLwd;
      public final Integer esxVirtualNicsForNfc;
      
      public NetworkTrafficIsolationInfo(
         Integer esxVirtualNics,
         Integer esxVirtualNicsForLwd,
         Integer esxVirtualNicsForNfc) {
         this.esxVirtualNics = esxVirtualNics;
         this.esxVirtualNicsForLwd = esxVirtualNicsForLwd;
         this.esxVirtualNicsForNfc = esxVirtualNicsForNfc;
      }
   }   
}
