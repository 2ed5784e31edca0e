/* Stand-in for the replication server's generated API (hms): HbrServer, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.InternallyManagedHbrFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface HbrServer extends ManagedObject {
   HbrServer.ExtendedInfo getInfo();
   void setConnectionParams(String managementUri, String thumbprint, Future<ManagedObjectReference> f);
   void setConnectionParams(String managementUri, String thumbprint, String taskTag, String hostPemCertificate, String hostId, Future<ManagedObjectReference> f);
   ManagedObjectReference setConnectionParams(String managementUri, String thumbprint) throws ConnectionFault, InternallyManagedHbrFault;
   HbrServerStats getStats();
   String[] getUserTags();
   void enableOrDisableNewReplications(boolean enabled);
   /**
    * In this stub the future is filled at once, on the calling thread, from the blocking
    * getInfo(). Only a RuntimeException is passed to setException; any other throwable escapes to
    * the caller. An override of getInfo() in a test double also changes what this overload
    * delivers. The generated binding instead sends the call asynchronously and completes the
    * future when the server replies.
    */
   default void getInfo(Future<HbrServer.ExtendedInfo> f) {
      try {
         f.set(getInfo());
      } catch (RuntimeException e) {
         f.setException(e);
      }
   }

   public static class ExtendedInfo extends HbrServer.Info {
      public ReplicaManager.HbrBrokerEndpoint[] hbrBrokerEndpoints;
      public int numGroups;

      public ExtendedInfo() {
      }

      public ExtendedInfo(String name, String uuid, ConnectionParams connectionParams, boolean connected, String configurationUrl, ManagedObjectReference vm, String hostName, String replicationTrafficAddress, Integer replicationTrafficPort, boolean usingTunnel, String tunnelId, boolean internallyManaged, Boolean isHostBased, int numGroups, ReplicaManager.HbrBrokerEndpoint[] hbrBrokerEndpoints) {
         this.name = name;
         this.uuid = uuid;
         this.connectionParams = connectionParams;
         this.connected = connected;
         this.configurationUrl = configurationUrl;
         this.vm = vm;
         this.hostName = hostName;
         this.replicationTrafficAddress = replicationTrafficAddress;
         this.replicationTrafficPort = replicationTrafficPort;
         this.usingTunnel = usingTunnel;
         this.tunnelId = tunnelId;
         this.internallyManaged = internallyManaged;
         this.isHostBased = isHostBased;
         this.numGroups = numGroups;
         this.hbrBrokerEndpoints = hbrBrokerEndpoints;
      }

      public ReplicaManager.HbrBrokerEndpoint[] getHbrBrokerEndpoints() {
         return hbrBrokerEndpoints;
      }
      public void setHbrBrokerEndpoints(ReplicaManager.HbrBrokerEndpoint[] hbrBrokerEndpoints) {
         this.hbrBrokerEndpoints = hbrBrokerEndpoints;
      }
      public int getNumGroups() {
         return numGroups;
      }
      public void setNumGroups(int numGroups) {
         this.numGroups = numGroups;
      }
   }

   public static class Info extends ServerInfo {
      public String configurationUrl;
      public ConnectionParams connectionParams;
      public String hostName;
      public boolean internallyManaged;
      public Boolean isHostBased;
      public String name;
      public String replicationTrafficAddress;
      public Integer replicationTrafficPort;
      public String settings;
      public String tunnelId;
      public boolean usingTunnel;
      public ManagedObjectReference vm;

      public Info() {
      }

      public Info(String name, String uuid, ConnectionParams connectionParams, boolean connected, String configurationUrl, ManagedObjectReference vm, String hostName, String replicationTrafficAddress, Integer replicationTrafficPort, boolean usingTunnel, String tunnelId, boolean internallyManaged, Boolean isHostBased) {
         this.name = name;
         this.uuid = uuid;
         this.connectionParams = connectionParams;
         this.connected = connected;
         this.configurationUrl = configurationUrl;
         this.vm = vm;
         this.hostName = hostName;
         this.replicationTrafficAddress = replicationTrafficAddress;
         this.replicationTrafficPort = replicationTrafficPort;
         this.usingTunnel = usingTunnel;
         this.tunnelId = tunnelId;
         this.internallyManaged = internallyManaged;
         this.isHostBased = isHostBased;
      }

      public String getConfigurationUrl() {
         return configurationUrl;
      }
      public void setConfigurationUrl(String configurationUrl) {
         this.configurationUrl = configurationUrl;
      }
      public ConnectionParams getConnectionParams() {
         return connectionParams;
      }
      public void setConnectionParams(ConnectionParams connectionParams) {
         this.connectionParams = connectionParams;
      }
      public String getHostName() {
         return hostName;
      }
      public void setHostName(String hostName) {
         this.hostName = hostName;
      }
      public boolean isInternallyManaged() {
         return internallyManaged;
      }
      public void setInternallyManaged(boolean internallyManaged) {
         this.internallyManaged = internallyManaged;
      }
      public Boolean getIsHostBased() {
         return isHostBased;
      }
      public Boolean isIsHostBased() {
         return isHostBased;
      }
      public void setIsHostBased(Boolean isHostBased) {
         this.isHostBased = isHostBased;
      }
      public String getName() {
         return name;
      }
      public void setName(String name) {
         this.name = name;
      }
      public String getReplicationTrafficAddress() {
         return replicationTrafficAddress;
      }
      public void setReplicationTrafficAddress(String replicationTrafficAddress) {
         this.replicationTrafficAddress = replicationTrafficAddress;
      }
      public Integer getReplicationTrafficPort() {
         return replicationTrafficPort;
      }
      public void setReplicationTrafficPort(Integer replicationTrafficPort) {
         this.replicationTrafficPort = replicationTrafficPort;
      }
      public String getSettings() {
         return settings;
      }
      public void setSettings(String settings) {
         this.settings = settings;
      }
      public String getTunnelId() {
         return tunnelId;
      }
      public void setTunnelId(String tunnelId) {
         this.tunnelId = tunnelId;
      }
      public boolean isUsingTunnel() {
         return usingTunnel;
      }
      public void setUsingTunnel(boolean usingTunnel) {
         this.usingTunnel = usingTunnel;
      }
      public ManagedObjectReference getVm() {
         return vm;
      }
      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }
   }
}
