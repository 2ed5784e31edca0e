/* Stand-in for the replication server's generated API (hms): HmsServer, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.hms.ReplicationCapabilitiesKeyedValue;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface HmsServer extends RemoteSite {
   HmsServer.Info getInfo();
   void getInfoInternal(Future<HmsServer.Info> f);
   ReplicationCapabilities getReplicationCapabilities();
   void updateSite(ForeignSiteParams siteParams, Future<ManagedObjectReference> f);
   ManagedObjectReference updateSite(ForeignSiteParams siteParams) throws SitePairingFault;
   void getVmReplicationCapabilities(ManagedObjectReference[] vms, Future<ReplicationCapabilitiesKeyedValue[]> f);
   ReplicationCapabilitiesKeyedValue[] getVmReplicationCapabilities(ManagedObjectReference[] vms);
   <T extends RemoteServerInfo> T getServerInfo();
   /**
    * In this stub the future is filled synchronously from getInfo() on the caller's thread, and
    * only RuntimeExceptions go to setException. The generated binding instead sends the request
    * asynchronously.
    */
   default void getInfo(Future<HmsServer.Info> f) {
      try {
         f.set(getInfo());
      } catch (RuntimeException e) {
         f.setException(e);
      }
   }

   public static class Info extends RemoteServerInfo {
      public String configurationUrl;
      public ConnectionParams connectionParams;
      public boolean enabled;
      public String name;
      public String pairedVcSiteName;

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
      public boolean isEnabled() {
         return enabled;
      }
      public void setEnabled(boolean enabled) {
         this.enabled = enabled;
      }
      public String getName() {
         return name;
      }
      public void setName(String name) {
         this.name = name;
      }
      public String getPairedVcSiteName() {
         return pairedVcSiteName;
      }
      public void setPairedVcSiteName(String pairedVcSiteName) {
         this.pairedVcSiteName = pairedVcSiteName;
      }
   }
}
