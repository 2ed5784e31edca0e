/* Stand-in for the replication server's generated API (hms): SiteManager, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.fault.ConnectionFault;
import com.vmware.vim.binding.hms.remote.fault.HbrServerFault;
import com.vmware.vim.binding.hms.remote.fault.InternallyManagedHbrFault;
import com.vmware.vim.binding.hms.remote.fault.ModifySelfPairFault;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface SiteManager extends ManagedObject {
   void getHbrServers(Future<ManagedObjectReference[]> f);
   void getHmsServers(Future<ManagedObjectReference[]> f);
   void registerHbrServer(ManagedObjectReference vm, String managementUri, String[] userTags, Future<ManagedObjectReference> result);
   void registerHbrsrvuw(String managementUri, String thumbprint, String[] userTags, String hostId, String hostUuid,
         String hostPemCertificate, String taskTag, Future<ManagedObjectReference> result);
   ManagedObjectReference[] getHmsServers();
   ManagedObjectReference[] getHbrServers();
   ManagedObjectReference[] getHmsServersInternal();
   ManagedObjectReference[] getHbrServersInternal();
   SiteManager.HmsServerKeyedValue[] findHmsServers(String[] addrs) throws HmsMethodFault;
   ManagedObjectReference findHmsServer(String addr) throws HmsMethodFault;
   SiteManager.HmsServerKeyedValue[] findHmsServersByUuid(String[] uuids) throws HmsMethodFault;
   SiteManager.HbrServerKeyedValue[] findHbrServers(String[] addrs) throws HmsMethodFault;
   ManagedObjectReference findHbrServer(String addr) throws HmsMethodFault;
   SiteManager.ServerInfoKeyedValue[] getHmsInfo(ManagedObjectReference[] hmsServers) throws HmsMethodFault;
   SiteManager.ServerInfoKeyedValue[] getHbrInfo(ManagedObjectReference[] hbrServers) throws HmsMethodFault;
   ManagedObjectReference breakPairing(ManagedObjectReference hmsRemoteSide, boolean isForced) throws ConnectionFault, ModifySelfPairFault, SitePairingFault;
   ManagedObjectReference registerHbrServer(ManagedObjectReference hbrHost, String label, String[] groups) throws ConnectionFault, HbrServerFault;
   ManagedObjectReference registerOutOfInventoryHbrServer(String uri, String target, String[] groups) throws ConnectionFault, HbrServerFault;
   ManagedObjectReference unregisterHbrServer(ManagedObjectReference hbrHostManager) throws ConnectionFault, HbrServerFault, InternallyManagedHbrFault;
   ManagedObjectReference findHbrServerByUuid(String hostUuid) throws HmsMethodFault;
   ManagedObjectReference[] getSites();
   ManagedObjectReference addPeer(ForeignSiteParams siteParams) throws ConnectionFault, SitePairingFault;
   ForeignSiteParams[] getKnownForeignSites();
   boolean isPeerConnected(String uri) throws HmsMethodFault;
   SiteManager.HostInfo[] getHostsInfo(String uuid);
   Issue[] getIssues(ManagedObjectReference site);
   ManagedObjectReference registerHbrServerUW(ManagedObjectReference hbrHost, String label, String[] groups) throws ConnectionFault, HbrServerFault;
   ManagedObjectReference findHmsServerByUuid(String uuid) throws HmsMethodFault;
   ManagedObjectReference findRemoteSiteByUuid(String siteUuid) throws HmsMethodFault;

   public static class HbrServerKeyedValue {
      public Exception fault;
      public String key;
      public ManagedObjectReference value;

      public Exception getFault() {
         return fault;
      }
      public void setFault(Exception fault) {
         this.fault = fault;
      }
      public String getKey() {
         return key;
      }
      public void setKey(String key) {
         this.key = key;
      }
      public ManagedObjectReference getValue() {
         return value;
      }
      public void setValue(ManagedObjectReference value) {
         this.value = value;
      }
   }

   public static class HmsServerKeyedValue {
      public Exception fault;
      public String key;
      public ManagedObjectReference value;

      public Exception getFault() {
         return fault;
      }
      public void setFault(Exception fault) {
         this.fault = fault;
      }
      public String getKey() {
         return key;
      }
      public void setKey(String key) {
         this.key = key;
      }
      public ManagedObjectReference getValue() {
         return value;
      }
      public void setValue(ManagedObjectReference value) {
         this.value = value;
      }
   }

   public static class HostInfo {
      public String certificate;
      public String id;
      public long infoVersion;
      public String thumbprint;

      public HostInfo() {
      }

      public HostInfo(String id, String certificate, String thumbprint, long infoVersion) {
         this.id = id;
         this.certificate = certificate;
         this.thumbprint = thumbprint;
         this.infoVersion = infoVersion;
      }

      public String getCertificate() {
         return certificate;
      }
      public void setCertificate(String certificate) {
         this.certificate = certificate;
      }
      public String getId() {
         return id;
      }
      public void setId(String id) {
         this.id = id;
      }
      public long getInfoVersion() {
         return infoVersion;
      }
      public void setInfoVersion(long infoVersion) {
         this.infoVersion = infoVersion;
      }
      public String getThumbprint() {
         return thumbprint;
      }
      public void setThumbprint(String thumbprint) {
         this.thumbprint = thumbprint;
      }
   }

   public static class ServerInfoKeyedValue {
      public Exception fault;
      public ManagedObjectReference key;
      public ServerInfo value;

      public Exception getFault() {
         return fault;
      }
      public void setFault(Exception fault) {
         this.fault = fault;
      }
      public ManagedObjectReference getKey() {
         return key;
      }
      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }
      public ServerInfo getValue() {
         return value;
      }
      public void setValue(ServerInfo value) {
         this.value = value;
      }
   }
}
